package com.melderia.myradio

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.google.android.gms.ads.AdView
import com.google.android.material.tabs.TabLayout
import com.melderia.libs.app.AppBase

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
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
        assertEquals(1, tabs.selectedTabPosition)
        fixture.idleUntil { AppBase.service != null }
        assertFalse(AppBase.service!!.isPlaying)
    }

    @Test
    fun bannerHidesWhenTheAdFails() {
        val banner = fixture.launch().findViewById<AdView>(R.id.adView)
        fixture.idleUntil { banner.visibility == View.GONE }
    }

    @Test
    fun refreshGestureOnTestSearchViewStopsTheSpinner() {
        val activity = Robolectric.buildActivity(TestSearchView::class.java).setup().get()
        val swipe = activity.findViewById<SwipeRefreshLayout>(R.id.swipeRefresh)
        val now = SystemClock.uptimeMillis()
        for ((action, y) in listOf(MotionEvent.ACTION_DOWN to 10f, MotionEvent.ACTION_MOVE to 200f,
                MotionEvent.ACTION_MOVE to 400f, MotionEvent.ACTION_UP to 400f)) {
            swipe.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 100f, y, 0))
        }
        assertTrue(swipe.isRefreshing)
        // The spinner's animation advances only as the window draws, by a clock the host doesn't
        // move: start it long ago and draw, so it ends and calls the refresh listener.
        val canvas = Canvas(Bitmap.createBitmap(swipe.width, swipe.height, Bitmap.Config.ARGB_8888))
        fixture.idleUntil {
            (0 until swipe.childCount).mapNotNull { swipe.getChildAt(it).animation }.forEach { it.startTime = -60000 }
            swipe.draw(canvas)
            !swipe.isRefreshing
        }
    }
}
