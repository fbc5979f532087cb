package com.melderia.myradio

import android.graphics.Bitmap
import android.graphics.Color
import android.os.Looper
import android.preference.PreferenceManager

import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.melderia.libs.app.AppBase
import com.melderia.libs.manager.RadioBrowserServerManager
import com.melderia.libs.util.system.getConnectivityManager
import com.squareup.okhttp.mockwebserver.Dispatcher
import com.squareup.okhttp.mockwebserver.MockResponse
import com.squareup.okhttp.mockwebserver.MockWebServer
import com.squareup.okhttp.mockwebserver.RecordedRequest
import com.squareup.okhttp.mockwebserver.SocketPolicy

import okio.Buffer

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertTrue
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

import java.io.ByteArrayOutputStream
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit

/**
 * Shared test setup: a radio-browser server on 127.0.0.1 with the app's server setting pointed at
 * it. It serves three jazz stations, their stream URLs, ICY streams and one-colour icons.
 */
class Fixture : ExternalResource() {
    val server = MockWebServer()
    val requests = CopyOnWriteArrayList<String>()
    val controllers = ArrayList<ActivityController<RadioStationsActivity>>()
    val activity get() = controllers.last().get()
    // While false, the device has no network and the server is not reached.
    private var online = true
    private val connectivity = RuntimeEnvironment.getApplication().getConnectivityManager()
    private val network = connectivity.activeNetworkInfo

    // Three orders: name Alpha, Blue, Cool; votes Cool, Blue, Alpha; bitrate Blue, Cool, Alpha;
    // listeners Alpha, Cool, Blue.
    var stations: String = JSONArray(listOf(
        station("s1", "Blue Note Cafe", "Germany", 320, 50, 100),
        station("s2", "Alpha Swing", "France", 128, 10, 900),
        station("s3", "Cool Bop", "Atlantis", 192, 90, 300))).toString()

    // What each stream's metadata names, in turn.
    var titles = listOf("Ella Fitz - Blue Moon", "Ella Fitz - Summertime")

    override fun before() {
        server.setDispatcher(object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = respond(request)
        })
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
            .putString(RadioBrowserServerManager.SERVER, server.url("/").toString()).commit()
    }

    override fun after() {
        controllers.forEach { it.pause().stop().destroy() }
        AppBase.radioClient?.stream?.stop()
        AppBase.clearService()
        AppBase.data = null
        server.shutdown()
    }

    fun station(id: String, name: String, country: String, bitrate: Int, votes: Int, clicks: Int) =
        JSONObject().put("stationuuid", id).put("name", name).put("country", country).put("codec", "MP3")
            .put("bitrate", bitrate).put("votes", votes).put("clickcount", clicks)
            .put("favicon", server.url("/icon/$id.png").toString())

    fun iconColor(id: String) = Color.rgb(40 * id.last().digitToInt(), 200, 60)

    fun respond(request: RecordedRequest): MockResponse {
        val path = request.path
        requests.add(path)
        val id = path.substringAfterLast('/').removeSuffix(".png")
        return when {
            !online -> MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST)
            path == "/json/stations/bytag/jazz" -> MockResponse().setBody(stations)
            path.startsWith("/json/url/") ->
                MockResponse().setBody(JSONObject().put("ok", true).put("url", server.url("/stream/$id").toString()).toString())
            path.startsWith("/icon/") -> {
                val png = ByteArrayOutputStream()
                Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).apply { eraseColor(iconColor(id)) }
                    .compress(Bitmap.CompressFormat.PNG, 100, png)
                MockResponse().setBody(Buffer().write(png.toByteArray()))
            }
            path.startsWith("/stream/") -> icy(titles)
            else -> MockResponse().setResponseCode(404)
        }
    }

    /** An ICY stream of 64-byte audio pieces, each followed by a metadata block: the title when it changes, else empty. */
    fun icy(titles: List<String>, repeat: Int = 40): MockResponse {
        val body = Buffer()
        for (title in titles) {
            val text = "StreamTitle='$title';StreamUrl='';".toByteArray()
            val blocks = (text.size + 15) / 16
            body.write(ByteArray(64)).writeByte(blocks).write(text.copyOf(blocks * 16))
            repeat(repeat) { body.write(ByteArray(64)).writeByte(0) }
        }
        return MockResponse().setHeader("icy-metaint", 64).setHeader("icy-name", "Stream").setBody(body)
            .throttleBody(512, 100, TimeUnit.MILLISECONDS)
    }

    fun launch(): RadioStationsActivity {
        controllers.add(Robolectric.buildActivity(RadioStationsActivity::class.java).setup())
        return activity
    }

    /** The Playing tab's view. */
    fun content() = activity.fragmentStationContent!!.requireView()

    fun text(id: Int) = content().findViewById<TextView>(id).text.toString()

    /** The titles of the rows shown in a list. */
    fun titles(list: RecyclerView) =
        (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.textView_title).text.toString() }

    /** Taps a row of the Stations tab. */
    fun choose(index: Int) {
        val list = activity.findViewById<RecyclerView>(R.id.recyclerView_stations)
        idleUntil { list.childCount == 3 }
        list.getChildAt(index).performClick()
    }

    /** Taps the play button and waits until the chosen station plays. */
    fun play() {
        idleUntil { AppBase.service?.isPlaying == false }
        content().findViewById<View>(R.id.play_pause_btn).performClick()
        idleUntil { text(R.id.textView_station).startsWith("Playing - ") }
    }

    fun setOnline(online: Boolean) {
        this.online = online
        shadowOf(connectivity).setActiveNetworkInfo(if (online) network else null)
    }

    /** What the layout does when a pull ends: it shows the spinner and calls its refresh listener. */
    fun pullToRefresh(swipe: SwipeRefreshLayout) {
        swipe.isRefreshing = true
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (listener.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
    }

    /** Runs the main looper (and the time of the host) at least once and until the condition holds. */
    fun idleUntil(seconds: Long = 10, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(10)
        } while (!condition() && System.currentTimeMillis() < end)
        assertTrue("condition not met in $seconds s", condition())
    }
}
