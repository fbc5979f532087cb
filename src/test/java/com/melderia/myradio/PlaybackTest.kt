/*
 * Robolectric tests of playback. They cover choosing a station, resolving its stream link through
 * the mock server, the play/pause button colour, song titles from the stream, the history entry
 * and the media notification. Further tests cover screen rotation, losing the connection and the
 * service's broadcast actions. The UI tests start with fixture.launch and fixture.choose, then
 * read back views, AppBase.service, AppBase.radioClient, the notifications recorded by Robolectric
 * and the request paths the mock server received. The last two tests build their own MockWebServer
 * responses with icy, read them through the inner Reader, and check the events and stream info it
 * collected.
 */
package com.melderia.myradio

import android.app.NotificationManager
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.google.android.exoplayer2.upstream.DataSpec
import com.google.android.material.tabs.TabLayout
import com.melderia.libs.app.AppBase
import com.melderia.libs.data.IcyDataSource
import com.melderia.libs.data.ShoutcastInfo
import com.melderia.libs.data.StreamLiveInfo
import com.melderia.libs.service.RadioService

import okio.Buffer

import com.squareup.okhttp.mockwebserver.MockResponse

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

import java.io.IOException
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class PlaybackTest {
    @get:Rule
    val fixture = Fixture()

    /**
     * Colours of the pixel that buttonColor samples. play is expected while the button offers to
     * start playback, and pause while a stream is playing.
     */
    private val play = 0xFF1B5E20.toInt()
    private val pause = 0xFF7F0000.toInt()

    private fun content() = fixture.content()
    private fun text(id: Int) = fixture.text(id)
    private fun button() = content().findViewById<View>(R.id.play_pause_btn)
    /**
     * Samples the pixel at (24, 24) of the button image. This throws if the drawable is not a
     * BitmapDrawable.
     */
    private fun buttonColor() = ((button() as ImageView).drawable as BitmapDrawable).bitmap.getPixel(24, 24)
    /**
     * Every notification posted through the NotificationManager, as recorded by Robolectric.
     */
    private fun notifications() = shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java)).allNotifications

    /**
     * Shared setup for tests that need playback already running: launch, choose the first station
     * and play it.
     */
    private fun playFirst() {
        fixture.launch()
        fixture.choose(1)
        fixture.play()
        assertEquals("Playing - Blue Note Cafe - Germany, MP3, 320 kbps", text(R.id.textView_station))
    }

    @Test
    fun tappingARowShowsTheStationWithItsIconAndAccentColour() {
        val activity = fixture.launch()
        fixture.choose(1)
        assertEquals(0, activity.findViewById<TabLayout>(R.id.tabLayout_stations).selectedTabPosition)
        assertEquals("Blue Note Cafe - Germany, MP3, 320 kbps", text(R.id.textView_station))
        val icon = content().findViewById<ImageView>(R.id.imageView_icon)
        // The container background only takes the icon's colour after the icon has loaded, so the
        // test waits for it. The icon's corner pixel must show the same colour.
        fixture.idleUntil { (content().findViewById<View>(R.id.container).background as? ColorDrawable)?.color == fixture.iconColor("s1") }
        assertEquals(fixture.iconColor("s1"), (icon.drawable as BitmapDrawable).bitmap.getPixel(0, 0))
    }

    @Test
    fun playResolvesAndPlaysTheStreamWithItsTitlesHistoryAndNotification() {
        fixture.launch()
        fixture.choose(1)
        // Waits until the service exists and is idle before the button is pressed.
        fixture.idleUntil { AppBase.service?.isPlaying == false }
        // A second tap while the link resolves starts no second load.
        button().performClick()
        button().performClick()
        fixture.idleUntil { text(R.id.textView_station) == "Playing - Blue Note Cafe - Germany, MP3, 320 kbps" }
        assertEquals(pause, buttonColor())
        // Both the link-resolving request and the stream request reached the mock server.
        assertTrue(fixture.requests.containsAll(listOf("/json/url/s1", "/stream/s1")))
        // The stream sends two titles in turn, and the title view must show each one.
        fixture.idleUntil { text(R.id.textView_title) == "Blue Moon - Ella Fitz" }
        fixture.idleUntil { text(R.id.textView_title) == "Summertime - Ella Fitz" }
        assertEquals(View.GONE, content().findViewById<View>(R.id.loading_bar).visibility)
        assertTrue(AppBase.radioClient!!.isPlaying)
        // Exactly one resolve request, even though the button was tapped twice.
        assertEquals(1, fixture.requests.count { it == "/json/url/s1" })
        // Playing puts the station into the history, as its only entry, and saves it as the last
        // station.
        assertEquals("s1", AppBase.INSTANCE.historyManager!!.stations.single().ID)
        assertEquals("s1", AppBase.INSTANCE.getLastStation()!!.ID)
        val notification = notifications().single()
        assertEquals("Blue Note Cafe", notification.extras.getString("android.title"))
        // While the stream plays, the single notification action is Pause.
        assertEquals("Pause", notification.actions.single().title)
    }

    @Test
    fun theButtonAndTheNotificationActionPauseAndResume() {
        playFirst()
        // Tapping during playback stops the stream. The station text, the button colour and the
        // notification action all switch to their stopped form.
        button().performClick()
        fixture.idleUntil { text(R.id.textView_station) == "Stopped - Blue Note Cafe - Germany, MP3, 320 kbps" }
        assertEquals(play, buttonColor())
        assertFalse(AppBase.service!!.isPlaying)
        assertEquals("Play", notifications().single().actions.single().title)
        button().performClick()
        fixture.idleUntil { AppBase.service!!.isPlaying && buttonColor() == pause }
        // The notification action toggles playback in the same way the button does: the first send
        // stops, the second plays again.
        notifications().single().actions.single().actionIntent.send()
        fixture.idleUntil { text(R.id.textView_station).startsWith("Stopped - ") }
        notifications().single().actions.single().actionIntent.send()
        fixture.idleUntil { text(R.id.textView_station).startsWith("Playing - ") }
    }

    @Test
    fun turningTheScreenWhileTheLinkResolvesOrWhilePlayingLeavesTheNewScreenWorking() {
        // The second title has no artist part, so it needs to be handled differently from the
        // first.
        fixture.titles = listOf("Ella Fitz - Blue Moon", "Solo")
        fixture.launch()
        fixture.choose(1)
        fixture.idleUntil { AppBase.service?.isPlaying == false }
        button().performClick()
        // The screen is recreated while the link is still resolving.
        fixture.controllers.last().recreate()
        fixture.idleUntil { fixture.requests.contains("/json/url/s1") }
        // Lets pending work settle before the new screen is used.
        fixture.idleUntil(1) { true }
        fixture.choose(2)
        assertEquals("Alpha Swing - France, MP3, 128 kbps", text(R.id.textView_station))
        fixture.play()
        // The stream's listener is now the turned-away screen; a title with no artist still arrives.
        fixture.controllers.last().recreate()
        // For the title without an artist, the artist field is expected to hold the station's info
        // line.
        fixture.idleUntil { AppBase.radioClient!!.songInfo?.artist == "France, MP3, 128 kbps" }
    }

    @Test
    fun choosingAnotherStationWhilePlayingStopsAndShowsIt() {
        playFirst()
        fixture.choose(2)
        // Choosing a different station stops the stream and resets the button. It also removes the
        // notification.
        fixture.idleUntil { !AppBase.service!!.isPlaying && buttonColor() == play }
        assertTrue(text(R.id.textView_station).contains("Alpha Swing - France, MP3, 128 kbps"))
        assertTrue(notifications().isEmpty())
    }

    @Test
    fun offlinePlayingSaysNoConnectionAndAFailingStreamEndsInTheFailureState() {
        fixture.launch()
        fixture.setOnline(false)
        fixture.choose(1)
        // While offline, the station view shows the no-connection message instead of the station.
        assertEquals("Connection not present", text(R.id.textView_station))
        button().performClick()
        fixture.idleUntil(1) { true }
        // A tap while offline sends no resolve request.
        assertFalse(fixture.requests.any { it.startsWith("/json/url") })

        fixture.setOnline(true)
        fixture.choose(1)
        button().performClick()
        fixture.idleUntil { AppBase.service!!.isPlaying }
        fixture.setOnline(false)
        // Losing the connection during playback must end in the ERROR state. The wait limit is
        // larger here.
        fixture.idleUntil(20) { AppBase.service!!.state == RadioService.State.ERROR }
        assertEquals("Connection not present", text(R.id.textView_station))
        assertEquals(play, buttonColor())
    }

    @Test
    fun theServiceTellsItsListenersEachChangeUntilUnregistered() {
        fixture.launch()
        fixture.idleUntil { AppBase.service != null }
        val states = ArrayList<RadioService.State>()
        val listener = object : RadioService.OnStateChangedListener {
            override fun onStateChanged(state: RadioService.State) { states.add(state) }
        }
        val service = AppBase.service!!
        service.registerListener(listener)
        // Play/pause twice and then stop. Each broadcast should reach the listener as exactly one
        // state change.
        for (action in listOf(RadioService.ACTION_PLAY_PAUSE, RadioService.ACTION_PLAY_PAUSE, RadioService.ACTION_STOP)) {
            RuntimeEnvironment.getApplication().sendBroadcast(Intent(action))
            fixture.idleUntil(1) { true }
        }
        assertEquals(listOf(RadioService.State.PLAY, RadioService.State.PAUSE, RadioService.State.STOP), states)
        assertFalse(AppBase.radioClient!!.isPlaying)
        // Stopping also removes the notification.
        assertTrue(notifications().isEmpty())
        service.unregisterListener(listener)
        RuntimeEnvironment.getApplication().sendBroadcast(Intent(RadioService.ACTION_PLAY_PAUSE))
        fixture.idleUntil(1) { true }
        // After unregistering, a further broadcast adds no state.
        assertEquals(3, states.size)
    }

    /** Reads a stream through IcyDataSource a few bytes at a time and keeps what it reports. */
    private inner class Reader(retryTimeout: Long = 10, retryDelay: Long = 4) : IcyDataSource.IcyDataSourceListener {
        val events = ArrayList<String>()
        val infos = ArrayList<StreamLiveInfo>()
        val audio = Buffer()
        val source = IcyDataSource(AppBase.httpClient, null, this, retryTimeout, retryDelay)

        /**
         * Reads at most 7 bytes per call, so the 20-byte audio runs and the metadata blocks are
         * split across reads. The loop runs until at least the given number of audio bytes has
         * arrived. An IOException from source.read ends it instead, and the retry test relies on
         * that.
         */
        fun read(bytes: Int) {
            val buffer = ByteArray(7)
            while (audio.size() < bytes) {
                audio.write(buffer, 0, source.read(buffer, 0, buffer.size))
            }
        }

        override fun onDataSourceConnected() { events.add("connected") }
        override fun onDataSourceConnectionLost() { events.add("lost") }
        override fun onDataSourceConnectionLostIrrecoverably() { events.add("irrecoverable") }
        override fun onDataSourceShoutcastInfo(shoutcastInfo: ShoutcastInfo) { events.add("info ${shoutcastInfo.metadataOffset}") }
        override fun onDataSourceStreamLiveInfo(streamLiveInfo: StreamLiveInfo) { infos.add(streamLiveInfo) }
        override fun onDataSourceBytesRead(buffer: ByteArray, offset: Int, length: Int) {}
    }

    /**
     * Builds an ICY body. Each metadata text is preceded by 20 audio bytes and a length byte
     * counting 16-byte blocks, and the text is padded with zeros to that many blocks. For example,
     * "StreamTitle='Solo';" has 19 characters, so (19 + 15) / 16 = 2 blocks, 32 bytes in total. An
     * empty text gives length byte 0 and no text.
     */
    private fun icy(vararg metadata: String): MockResponse {
        val body = Buffer()
        for (text in metadata) {
            val blocks = (text.length + 15) / 16
            body.write(ByteArray(20) { 'a'.code.toByte() }).writeByte(blocks).write(text.toByteArray().copyOf(blocks * 16))
        }
        // A final audio run follows the last block. The icy-metaint header of 20 matches the
        // length of these runs.
        body.write(ByteArray(20) { 'a'.code.toByte() })
        // Sends 5 bytes every 5 ms so that reads arrive in small pieces.
        return MockResponse().setHeader("icy-metaint", 20).setBody(body).throttleBody(5, 5, TimeUnit.MILLISECONDS)
    }

    @Test
    fun icyMetadataIsTakenOutOfTheAudioEvenWhenSplitAcrossReads() {
        val server = com.squareup.okhttp.mockwebserver.MockWebServer()
        // Four metadata texts make 5 runs of 20 audio bytes, which is exactly the 100 bytes read
        // below.
        server.enqueue(icy("StreamTitle='A - B - C';StreamUrl='http://art/1.png';", "StreamTitle='';", "", "StreamTitle='Solo';"))
        val reader = Reader()
        reader.source.open(DataSpec(Uri.parse(server.url("/").toString())))
        reader.read(100)
        assertEquals(listOf("connected", "info 20"), reader.events)
        assertEquals("a".repeat(100), reader.audio.readUtf8())
        // The empty block produces no info, so four texts give three infos. "A - B - C" is split
        // at the first " - " into artist A and track "B - C".
        assertEquals(listOf("A", "", "Solo"), reader.infos.map { it.artist })
        assertEquals(listOf("B - C", "", ""), reader.infos.map { it.track })
        assertEquals(listOf("http://art/1.png", null, null), reader.infos.map { it.cover })
        // A map that holds only StreamUrl gives no cover.
        assertNull(StreamLiveInfo(mapOf("StreamUrl" to "http://art/2.png")).cover)
        server.shutdown()
    }

    @Test
    fun aLostStreamIsTriedAgainThenReportedIrrecoverable() {
        val server = com.squareup.okhttp.mockwebserver.MockWebServer()
        server.enqueue(icy("StreamTitle='One';"))
        server.enqueue(icy("StreamTitle='Two';"))
        // After the two streams, three 404 responses exhaust the retries.
        repeat(3) { server.enqueue(MockResponse().setResponseCode(404)) }
        val reader = Reader(2, 1)
        reader.source.open(DataSpec(Uri.parse(server.url("/").toString())))
        try {
            // 1000 bytes can never arrive, so the read has to end in an IOException; fail catches
            // the case where it doesn't.
            reader.read(1000)
            fail()
        } catch (e: IOException) {
            assertEquals(listOf("One", "Two"), reader.infos.map { it.title })
            // Each stream delivers 2 runs of 20 audio bytes, 80 bytes in total.
            assertEquals(80, reader.audio.size())
            assertEquals(listOf("connected", "info 20", "lost", "connected", "info 20", "lost", "irrecoverable"), reader.events)
        }
        server.shutdown()
    }
}
