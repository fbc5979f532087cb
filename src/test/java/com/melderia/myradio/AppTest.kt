/*
 * Robolectric tests that use Fixture as a rule. Before each test it points the server setting at
 * its local server, and after each test it tears down the activities and the service. The tests
 * check the tab labels and the selected tab, that the bound service is not playing, that the
 * banner hides, and that the refresh spinner stops.
 */
package com.melderia.myradio

import android.view.View

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.google.android.gms.ads.AdView
import com.google.android.material.tabs.TabLayout
import com.melderia.libs.app.AppBase

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppTest {
    @get:Rule
    val fixture = Fixture()

    @Test
    fun startsWithThreeTabsOnStationsAndTheServiceBound() {
        val tabs = fixture.launch().findViewById<TabLayout>(R.id.tabLayout_stations)
        assertEquals(listOf("Playing", "Stations", "History"), (0..2).map { tabs.getTabAt(it)!!.text.toString() })
        // Index 1 is Stations, the tab shown first.
        assertEquals(1, tabs.selectedTabPosition)
        // Binding to a service completes later, so the looper runs until AppBase holds the
        // service.
        fixture.idleUntil { AppBase.service != null }
        assertFalse(AppBase.service!!.isPlaying)
    }

    @Test
    fun bannerHidesWhenTheAdFails() {
        val banner = fixture.launch().findViewById<AdView>(R.id.adView)
        // idleUntil fails the test if the banner is not gone within 10 s.
        fixture.idleUntil { banner.visibility == View.GONE }
    }

    @Test
    fun refreshGestureOnTestSearchViewStopsTheSpinner() {
        val activity = Robolectric.buildActivity(TestSearchView::class.java).setup().get()
        val swipe = activity.findViewById<SwipeRefreshLayout>(R.id.swipeRefresh)
        // pullToRefresh starts the spinner and calls the layout's listener directly, which is the
        // same effect a finished pull gesture has.
        fixture.pullToRefresh(swipe)
        fixture.idleUntil { !swipe.isRefreshing }
    }
}
