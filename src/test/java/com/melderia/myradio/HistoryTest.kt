/*
 * Robolectric tests of the listening history and several system helpers. They drive the stations
 * activity through the shared Fixture rule to play stations, open the third tab, search the
 * history and delete it, and they also call HistoryManager, LocaleUtil, NetworkUtil, image loading
 * and the country lookups directly. The history manager, service, radio client and station data
 * are global fields on AppBase, so the restart test replaces and restores them by hand. Some tests
 * change the default preferences, Locale.getDefault or the NetworkUtil listeners, and the locale
 * and network tests put these back in finally blocks.
 */
package com.melderia.myradio

import android.content.DialogInterface
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.preference.PreferenceManager
import android.widget.ImageView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.tabs.TabLayout
import com.melderia.libs.app.AppBase
import com.melderia.libs.data.DataRadioStation
import com.melderia.libs.manager.HistoryManager
import com.melderia.libs.manager.StationSaveManager
import com.melderia.libs.util.system.LocaleUtil
import com.melderia.libs.util.system.NetworkUtil
import com.melderia.libs.util.system.ThemeUtil
import com.melderia.libs.util.system.country.CountryCodeDictionary
import com.melderia.libs.util.system.country.CountryFlagsLoader
import com.melderia.libs.util.system.getConnectivityManager
import com.melderia.libs.util.system.isCarUiMode
import com.melderia.libs.util.system.loadImage
import com.melderia.libs.util.system.toast

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowToast

import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class HistoryTest {
    @get:Rule
    val fixture = Fixture()

    /**
     * Read fresh on each access instead of being kept, so it always returns the application of the
     * running test.
     */
    private val context get() = RuntimeEnvironment.getApplication()

    /**
     * Returns the titles of the visible history rows. The assertions show each title as a 1-based
     * position and the name, as in "1 - Alpha Swing".
     */
    private fun historyRows(activity: RadioStationsActivity): List<String> {
        return fixture.titles(activity.findViewById(R.id.recyclerView_history))
    }

    @Test
    fun playedStationsStayNewestFirstAcrossARestartAndPlayAgainFromHistory() {
        val activity = fixture.launch()
        // Plays station 1, then 2, then 1 again. The history should then list station 1 once and
        // first, because it was played last, and station 2 second.
        for (index in listOf(1, 2, 1)) {
            fixture.choose(index)
            fixture.play()
        }
        // The third tab is the one these tests read the history from.
        activity.findViewById<TabLayout>(R.id.tabLayout_stations).getTabAt(2)!!.select()
        fixture.idleUntil { historyRows(activity) == listOf("1 - Blue Note Cafe", "2 - Alpha Swing") }
        assertTrue(activity.findViewById<Toolbar>(R.id.my_awesome_toolbar).menu.findItem(R.id.action_search_history).isVisible)
        // The filter keeps only Alpha Swing and numbers the rows again, so the only row becomes "1
        // - Alpha Swing".
        activity.searchView_history!!.setQuery("alpha", false)
        fixture.idleUntil { historyRows(activity) == listOf("1 - Alpha Swing") }
        // Pauses playback so the simulated restart starts with nothing playing.
        fixture.content().findViewById<ImageView>(R.id.play_pause_btn).performClick()
        fixture.idleUntil { !AppBase.radioClient!!.isPlaying }

        // A restart: the history is loaded anew, and no station or service is there yet.
        val service = AppBase.service
        // A new manager that calls Load, so the restarted screen sees only what the history saved
        // to storage.
        AppBase.INSTANCE.historyManager = HistoryManager(context, AppBase.httpClient).apply { Load() }
        AppBase.data = null
        AppBase.clearService()
        AppBase.service = null
        val next = fixture.launch()
        // Puts back the service captured before the restart, so playing from the history has a
        // service again.
        AppBase.clearService()
        AppBase.service = service
        // The new screen opens on the first tab but already shows Blue Note Cafe, the most recent
        // history entry.
        assertEquals(0, next.findViewById<TabLayout>(R.id.tabLayout_stations).selectedTabPosition)
        assertEquals("Blue Note Cafe - Germany, MP3, 320 kbps", fixture.text(R.id.textView_station))
        fixture.idleUntil { historyRows(next).size == 2 }
        // Row 1 is Alpha Swing, the older entry, and tapping it makes that the shown station.
        next.findViewById<RecyclerView>(R.id.recyclerView_history).getChildAt(1).performClick()
        assertEquals("Alpha Swing - France, MP3, 128 kbps", fixture.text(R.id.textView_station))
    }

    @Test
    fun deleteAsksThenEmptiesTheHistoryButKeepsThePlayingStation() {
        val activity = fixture.launch()
        val delete = activity.findViewById<Toolbar>(R.id.my_awesome_toolbar).menu.findItem(R.id.action_delete)
        val tabs = activity.findViewById<TabLayout>(R.id.tabLayout_stations)
        tabs.getTabAt(2)!!.select()
        // With an empty history the delete item stays hidden, even on the history tab.
        assertFalse(delete.isVisible)
        for (index in listOf(1, 2)) {
            fixture.choose(index)
            fixture.play()
        }
        tabs.getTabAt(2)!!.select()
        assertTrue(delete.isVisible)
        // Cancels first, which must delete nothing, and then confirms.
        for (button in listOf(DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE)) {
            activity.findViewById<Toolbar>(R.id.my_awesome_toolbar).menu.performIdentifierAction(R.id.action_delete, 0)
            (ShadowDialog.getLatestDialog() as AlertDialog).getButton(button).performClick()
            // Lets the work queued by the dialog button run before the next step.
            fixture.idleUntil { true }
        }
        // After the delete only s2 is left. s2 was played last and is still playing, so it
        // survives.
        assertEquals(listOf("s2"), AppBase.INSTANCE.historyManager!!.stations.map { it.ID })
        assertEquals("History deleted", ShadowToast.getTextOfLatestToast())
        // The remaining entry keeps the delete item visible.
        assertTrue(delete.isVisible)

        // Once playback is paused, deleting again empties the history completely and the delete
        // item is hidden.
        fixture.content().findViewById<ImageView>(R.id.play_pause_btn).performClick()
        fixture.idleUntil { !AppBase.radioClient!!.isPlaying }
        activity.showDeleteHistoryDialog()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        fixture.idleUntil { historyRows(activity).isEmpty() }
        assertFalse(delete.isVisible)
    }

    @Test
    fun historyKeepsEachStationOnceNewestFirstAndTellsItsListener() {
        val stations = DataRadioStation.DecodeJsonArrayList(fixture.stations)
        val manager = HistoryManager(context, AppBase.httpClient)
        val changes = ArrayList<String?>()
        manager.setListener(object : StationSaveManager.OnChangedListener {
            override fun onChanged(data: DataRadioStation?) { changes.add(data?.ID) }
        })
        // Adds s1, s2 and s1. The duplicate moves s1 to the front instead of adding a second
        // entry, but the listener still hears all three adds.
        listOf(0, 1, 0).forEach { manager.add(stations[it]) }
        assertEquals(listOf("s1", "s2"), manager.stations.map { it.ID })
        assertEquals(listOf("s1", "s2", "s1"), changes)
        assertEquals("Alpha Swing", manager.getById("s2")!!.name)
        assertNull(manager.getById("s9"))
        // A second manager loads what the first one saved. The click counts 100 and 900 come from
        // the fixture's station data.
        val loaded = HistoryManager(context, AppBase.httpClient).apply { Load() }
        assertEquals(listOf("Blue Note Cafe", "Alpha Swing"), loaded.stations.map { it.name })
        assertEquals(listOf(100, 900), loaded.stations.map { it.clickCount })
        // The listener hears clear as a change with a null station.
        manager.clear()
        assertEquals(null, changes.last())
        manager.setListener(null)
        manager.add(stations[2])
        manager.clear()
        // Four changes: three adds and the first clear. After setListener(null), neither the later
        // add nor the second clear is reported.
        assertEquals(4, changes.size)
        // The clear also reaches storage, so a fresh load finds nothing.
        assertTrue(HistoryManager(context, AppBase.httpClient).apply { Load() }.isEmpty())
    }

    @Test
    fun setLocaleSplitsTheRegionAndDefaultKeepsTheCurrentLocale() {
        val current = context.resources.configuration.locales[0]
        try {
            assertEquals(Locale("de"), LocaleUtil.setLocale(context, "de").resources.configuration.locales[0])
            // The "-r" form is split into language and region, here pt and BR. As the next line
            // checks, setLocale also changes the JVM default locale.
            assertEquals(Locale("pt", "BR"), LocaleUtil.setLocale(context, "pt-rBR").resources.configuration.locales[0])
            assertEquals(Locale("pt", "BR"), Locale.getDefault())
            // DEFAULT leaves the context on the locale it already had.
            assertEquals(current, LocaleUtil.setLocale(context, LocaleUtil.DEFAULT).resources.configuration.locales[0])
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString("language", "de").commit()
            // Without a language argument, setLocale reads the "language" preference.
            assertEquals(Locale("de"), LocaleUtil.setLocale(context).resources.configuration.locales[0])
        } finally {
            // Restores the JVM default that setLocale changed, so later tests are not affected.
            Locale.setDefault(current)
        }
    }

    @Test
    fun imagesLoadOnlyWhileTheSettingAllowsIt() {
        val url = fixture.server.url("/icon/s1.png").toString()
        // First with image downloads turned off, then with them on, using the same icon URL each
        // time.
        for (allowed in listOf(false, true)) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("download_images", allowed).commit()
            val image = ImageView(context)
            // Gives the view an 8 by 8 size before the image is loaded into it.
            image.layout(0, 0, 8, 8)
            image.loadImage(url)
            // When images are not allowed, the condition is that the drawable stays null. When
            // they are allowed, the drawable must appear, and the wait gets a larger limit.
            fixture.idleUntil(if (allowed) 10 else 1) { (image.drawable != null) == allowed }
        }
    }

    @Test
    fun networkListenersHearEachChangeOnce() {
        val heard = ArrayList<String>()
        val listener = object : NetworkUtil.OnNetworkListener {
            override fun onConnected() { heard.add("connected") }
            override fun onDisconnected() { heard.add("disconnected") }
        }
        NetworkUtil.registerListener(listener)
        try {
            fixture.setOnline(false)
            // The first check after going offline is not asserted. The second one must report
            // offline.
            NetworkUtil.checkForNetworkAvaiable(context)
            assertFalse(NetworkUtil.checkForNetworkAvaiable(context))
            fixture.setOnline(true)
            assertTrue(NetworkUtil.checkForNetworkAvaiable(context))
            NetworkUtil.checkForNetworkAvaiable(context)
            // Repeated checks in the same state add nothing, so the two newest events are exactly
            // one disconnect and one connect.
            assertEquals(listOf("disconnected", "connected"), heard.takeLast(2))
            assertFalse(NetworkUtil.isWifi(context))
            // Makes the active network a connected Wi-Fi network, so isWifi turns true.
            shadowOf(context.getConnectivityManager()).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
            assertTrue(NetworkUtil.isWifi(context))
        } finally {
            // Unregisters the listener, because NetworkUtil keeps it beyond this test.
            NetworkUtil.unregisterListener(listener)
        }
    }

    @Test
    fun countriesGiveTheirCodeAndFlagAndUnknownOnesNone() {
        // Country lookup by lowercase name returns the two-letter code. An unknown country gives
        // null.
        assertEquals("DE", CountryCodeDictionary.instance.getCodeByCountry("germany"))
        assertEquals("US", CountryCodeDictionary.instance.getCodeByCountry("united states"))
        assertNull(CountryCodeDictionary.instance.getCodeByCountry("atlantis"))
        // Flags are looked up by the capitalised country name. Atlantis has none, so it gets null.
        assertNotNull(CountryFlagsLoader.instance.getFlag(context, "France"))
        assertNull(CountryFlagsLoader.instance.getFlag(context, "Atlantis"))
    }

    @Test
    fun theOtherSystemCallsDoWhatTheirCommentsSay() {
        val activity = fixture.launch()
        activity.title = "Kept"
        // setTitle must keep a title that has already been set.
        LocaleUtil.setTitle(activity)
        assertEquals("Kept", activity.title)
        // The user agent must match the pattern com.example.player/1.1 (<anything>; <anything>;
        // Android 35).
        assertTrue(NetworkUtil.userAgent.matches(Regex("com\\.example\\.player/1\\.1 \\(.*; .*; Android 35\\)")))
        // A null message still shows a toast, and its text is empty.
        activity.toast(null)
        assertEquals("", ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isCarUiMode())
        assertEquals(Color.BLACK, ThemeUtil.getBackgroundColor(activity))
    }
}
