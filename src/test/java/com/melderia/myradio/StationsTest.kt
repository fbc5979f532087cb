/*
 * Robolectric tests of the station list. They cover the download by tag from the mock server, the
 * rows with their flags and icons, pull to refresh, search, sorting, the offline panel, JSON
 * decoding, the download cache and the saved sort order. Most tests launch RadioStationsActivity
 * through Fixture, wait until the RecyclerView has filled, and then read station names from
 * RadioStationsAdapter or texts from row views. Others call DataRadioStation, RadioStationManager,
 * DataDownloader, the adapter and AppBase directly. The refresh and cache tests change
 * fixture.stations between downloads and check which text comes back.
 */
package com.melderia.myradio

import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.melderia.libs.app.AppBase
import com.melderia.libs.data.DataDownloader
import com.melderia.libs.data.DataRadioStation
import com.melderia.libs.manager.RadioBrowserServerManager
import com.melderia.libs.manager.RadioStationManager
import com.melderia.myradio.recyclerview.RadioStationsAdapter
import com.melderia.myradio.view.FragmentRadioStations
import com.squareup.okhttp.mockwebserver.Dispatcher
import com.squareup.okhttp.mockwebserver.RecordedRequest

import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class StationsTest {
    @get:Rule
    val fixture = Fixture()

    private fun list(activity: RadioStationsActivity) = activity.findViewById<RecyclerView>(R.id.recyclerView_stations)

    /**
     * Station names in the adapter's current order. This throws if an element is not a
     * DataRadioStation.
     */
    private fun names(activity: RadioStationsActivity): List<String?> {
        val adapter = list(activity).adapter as RadioStationsAdapter
        return (0 until adapter.itemCount).map { (adapter.getElementAt(it) as DataRadioStation).name }
    }

    private fun text(row: View, id: Int) = row.findViewById<TextView>(id).text.toString()

    @Test
    fun listsTheJazzStationsByVotesWithTheirDetailsFlagAndIcon() {
        val list = list(fixture.launch())
        fixture.idleUntil { list.childCount == 3 }
        // By default the list is ordered by votes.
        assertEquals(listOf("Cool Bop", "Blue Note Cafe", "Alpha Swing"), names(fixture.activity))
        val row = list.getChildAt(1)
        // Row titles are numbered from 1, so the second row reads "2 - ".
        assertEquals("2 - Blue Note Cafe", text(row, R.id.textView_title))
        assertEquals("Germany, MP3, 320 kbps", text(row, R.id.textView_info))
        assertEquals("100 listeners", text(row, R.id.textView_listeners))
        assertNotNull(row.findViewById<ImageView>(R.id.imageView_flag).drawable)
        // The first row is expected to show no flag.
        assertNull(list.getChildAt(0).findViewById<ImageView>(R.id.imageView_flag).drawable)
        val icon = row.findViewById<ImageView>(R.id.imageView_icon)
        // The icon loads after the row is bound, so the test waits for its corner pixel to take
        // s1's colour.
        fixture.idleUntil { (icon.drawable as BitmapDrawable).bitmap.getPixel(0, 0) == fixture.iconColor("s1") }
    }

    @Test
    fun pullToRefreshShowsTheNewRowsAndSavesThemForTheNextStart() {
        val activity = fixture.launch()
        fixture.idleUntil { names(activity).size == 3 }
        fixture.stations = JSONArray(listOf(fixture.station("s1", "Blue Note Cafe", "Germany", 320, 50, 100),
            fixture.station("s4", "Delta Jazz", "France", 96, 500, 5))).toString()
        fixture.pullToRefresh(activity.findViewById(R.id.swipeRefreshStations))
        fixture.idleUntil { fixture.titles(list(activity)) == listOf("1 - Delta Jazz", "2 - Blue Note Cafe") }
        // The number of downloads so far. The next assertion uses it to show that a new launch
        // downloads nothing.
        val downloads = fixture.requests.count { it.contains("bytag") }
        // A new launch shows the refreshed list, read from saved data.
        assertEquals(listOf("Delta Jazz", "Blue Note Cafe"), names(fixture.launch()))
        assertEquals(downloads, fixture.requests.count { it.contains("bytag") })

        // A pull that brings no stations still stops the spinner.
        fixture.stations = "[]"
        val swipe = fixture.activity.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshStations)
        fixture.pullToRefresh(swipe)
        fixture.idleUntil { !swipe.isRefreshing && swipe.visibility == View.VISIBLE }
    }

    @Test
    fun searchShowsTheRowsWhoseNamesHoldAnyWord() {
        val activity = fixture.launch()
        fixture.idleUntil { names(activity).size == 3 }
        // A row matches if its name contains any word of the query, ignoring case. An empty query
        // shows every station again.
        for ((query, expected) in listOf("cool" to listOf("Cool Bop"), "COOL alpha" to listOf("Cool Bop", "Alpha Swing"),
                "" to listOf("Cool Bop", "Blue Note Cafe", "Alpha Swing"))) {
            activity.searchView_stations!!.setQuery(query, false)
            fixture.idleUntil { names(activity) == expected }
        }
    }

    @Test
    fun eachSortReordersTheListAndTheLastOneAppliesAtTheNextStart() {
        // Cool Bop's icon comes late, after its row shows another station.
        fixture.server.setDispatcher(object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = fixture.respond(request)
                .apply { if (request.path == "/icon/s3.png") setBodyDelay(2, TimeUnit.SECONDS) }
        })
        val activity = fixture.launch()
        fixture.idleUntil { names(activity).size == 3 }
        val menu = activity.findViewById<Toolbar>(R.id.my_awesome_toolbar).menu
        for ((item, expected) in listOf(R.id.action_sort_by_name to listOf("Alpha Swing", "Blue Note Cafe", "Cool Bop"),
                R.id.action_sort_by_bits to listOf("Blue Note Cafe", "Cool Bop", "Alpha Swing"),
                R.id.action_sort_by_votes to listOf("Cool Bop", "Blue Note Cafe", "Alpha Swing"),
                R.id.action_sort_by_listeners to listOf("Alpha Swing", "Cool Bop", "Blue Note Cafe"))) {
            menu.performIdentifierAction(item, 0)
            fixture.idleUntil { names(activity) == expected }
        }
        // The corner pixel of a row's icon. It is null while the icon is not yet a bitmap.
        val icon = { row: Int -> (list(activity).getChildAt(row).findViewById<ImageView>(R.id.imageView_icon).drawable as? BitmapDrawable)?.bitmap?.getPixel(0, 0) }
        // In the listeners order, row 1 is Cool Bop, which gets its late icon.
        fixture.idleUntil { icon(1) == fixture.iconColor("s3") }
        fixture.idleUntil(1) { true }
        // Row 0 keeps s2's colour, so the late s3 icon was not drawn into the wrong row.
        assertEquals(fixture.iconColor("s2"), icon(0))
        val next = fixture.launch()
        // The listeners sort, used last, is restored at the next launch.
        fixture.idleUntil { names(next) == listOf("Alpha Swing", "Cool Bop", "Blue Note Cafe") }
    }

    @Test
    fun offlineShowsTheNoConnectionPanelAndRetryLoadsOnceOnline() {
        fixture.setOnline(false)
        val activity = fixture.launch()
        val panel = activity.findViewById<View>(R.id.container_network_info)
        fixture.idleUntil { panel.visibility == View.VISIBLE }
        // The offline download ends empty and leaves the panel on top of the list.
        fixture.idleUntil { (activity.fragmentRadioStations as FragmentRadioStations).isDownloadStationsDone }
        // While offline, the pull-to-refresh list is hidden behind the panel.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.swipeRefreshStations).visibility)
        val retry = activity.findViewById<View>(R.id.button_network_retry)
        retry.performClick()
        // Retrying while still offline leaves the panel visible.
        assertEquals(View.VISIBLE, panel.visibility)
        fixture.setOnline(true)
        retry.performClick()
        fixture.idleUntil { names(activity).size == 3 }
        // Once a retry succeeds, the panel is hidden and the list is shown.
        assertEquals(View.GONE, panel.visibility)
        assertEquals(View.VISIBLE, activity.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshStations).visibility)
    }

    @Test
    fun decodingGivesAnEmptyListForBadTextAndDefaultsForMissingFields() {
        assertEquals(0, DataRadioStation.DecodeJsonArrayList(null).size)
        assertEquals(0, DataRadioStation.DecodeJsonArrayList("{not json").size)
        // An array that contains a non-object element is rejected as a whole.
        assertEquals(0, DataRadioStation.DecodeJsonArrayList("[{\"name\": \"A\"}, 3]").size)
        val station = DataRadioStation.DecodeJsonArrayList("[{\"name\": \"A\"}]").single()
        // Missing text fields decode as empty strings and missing numbers as 0.
        assertEquals(listOf("A", "", "", 0, 0, 0), listOf(station.name, station.ID, station.country, station.votes, station.bitrate, station.clickCount))
    }

    @Test
    fun theCacheIsReadUnlessAnUpdateIsForcedAndWrittenOnlyWhenSaving() {
        val context = RuntimeEnvironment.getApplication()
        val url = RadioBrowserServerManager.getWebserviceEndpoint("json/stations/bytag/jazz")
        val results = ArrayList<String?>()
        val manager = RadioStationManager(context, AppBase.httpClient)
        manager.listener = object : RadioStationManager.OnStationsDownloadListener {
            override fun onStarted() {}
            override fun onDownloading(progress: Int) {}
            override fun onFinished(result: String?) { results.add(result) }
        }
        // As the calls below show, the second argument forces a download and the third saves the
        // result to the cache. With neither set and no cache yet, this call downloads and saves
        // nothing.
        manager.downloadRadioStations(url, false, false, null)
        fixture.idleUntil { results.size == 1 }
        assertNull(DataDownloader.getCacheFile(context, url))

        // Forced and saved, so the cache now holds the downloaded text.
        manager.downloadRadioStations(url, true, true, hashMapOf("limit" to "10"))
        fixture.idleUntil { results.size == 2 }
        assertEquals(fixture.stations, DataDownloader.getCacheFile(context, url))

        fixture.stations = "[]"
        // No longer forced, so the answer comes from the cache and still has three stations, even
        // though the server now returns "[]". It is there without waiting.
        manager.downloadRadioStations(url, false, false, null)
        assertEquals(3, DataRadioStation.DecodeJsonArrayList(results[2]).size)
        // Forcing downloads again and gets the empty list. Only this call and the first two hit
        // the server.
        manager.downloadRadioStations(url, true, false, null)
        fixture.idleUntil { results.size == 4 }
        assertEquals("[]", results[3])
        assertEquals(3, fixture.requests.count { it.contains("bytag") })
    }

    @Test
    fun searchWordsMatchAnyWordOnceAndIgnoreRepeatedSpaces() {
        val stations = DataRadioStation.DecodeJsonArrayList(fixture.stations)
        val adapter = RadioStationsAdapter(RuntimeEnvironment.getApplication(), stations)
        // The double and trailing spaces add no empty word. Blue Note Cafe and Cool Bop each match
        // one word, which gives 2 rows.
        adapter.search("blue  cool ")
        assertEquals(2, adapter.itemCount)
        adapter.search("note cafe")
        // Both words match the same station, and it is counted once.
        assertEquals(1, adapter.itemCount)
        adapter.search("jazz")
        assertEquals(0, adapter.itemCount)
    }

    @Test
    fun theLastSortIsSavedAndUnknownValuesReadAsNone() {
        for (sort in AppBase.SortBy.values()) {
            AppBase.INSTANCE.saveLastSort(sort)
            assertEquals(sort, AppBase.INSTANCE.getLastSort())
        }
        // An int with no matching SortBy value reads back as NONE.
        android.preference.PreferenceManager.getDefaultSharedPreferences(AppBase.context).edit().putInt("LAST_SORT", 9).commit()
        assertEquals(AppBase.SortBy.NONE, AppBase.INSTANCE.getLastSort())
    }
}
