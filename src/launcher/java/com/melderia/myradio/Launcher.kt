/*
 * Stores the server from the "server" system property and commits it before building the activity,
 * because the activity reads that setting when it first loads its list. It then runs the main
 * looper until rows exist and reads the views that were laid out. Finally it renders the decor
 * view into a bitmap.
 */
package com.melderia.myradio

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.preference.PreferenceManager
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView
import org.robolectric.RuntimeEnvironment

import com.google.android.material.tabs.TabLayout
import com.melderia.libs.manager.RadioBrowserServerManager

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

import java.io.File
import java.time.Duration

/**
 * The host's part of starting the app here (not a test): points the server setting at the
 * radio-browser stand-in, starts RadioStationsActivity, waits for the station list, prints the
 * tabs and the visible rows and saves a screenshot of the window to target/screenshot.png.
 */
@RunWith(RobolectricTestRunner::class)
class Launcher {

    @Test
    fun start() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putString(RadioBrowserServerManager.SERVER, System.getProperty("server", "http://127.0.0.1:8642/")).commit()
        // setup() takes the activity through create, start and resume, so the views exist and the
        // first load is already under way.
        val activity = Robolectric.buildActivity(RadioStationsActivity::class.java).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.recyclerView_stations)
        val end = System.currentTimeMillis() + 20000
        // Both the laid-out children and the adapter count must be non-zero; after 20 s the loop
        // gives up and the output covers whatever rows exist.
        while ((list.childCount == 0 || list.adapter!!.itemCount == 0) && System.currentTimeMillis() < end) {
            // idleFor runs the work posted to the main thread, and the sleep gives the network
            // threads real time to answer.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(50)
        }
        val tabs = activity.findViewById<TabLayout>(R.id.tabLayout_stations)
        println("Tabs: " + (0 until tabs.tabCount).joinToString(" | ") {
            tabs.getTabAt(it)!!.text.toString() + if (tabs.selectedTabPosition == it) " (selected)" else ""
        })
        for (i in 0 until list.childCount) {
            val row = list.getChildAt(i)
            println(listOf(R.id.textView_title, R.id.textView_info, R.id.textView_listeners)
                    .joinToString("  |  ") { row.findViewById<TextView>(it).text })
        }
        val window = activity.window.decorView
        // The bitmap takes the decor view's laid-out size, so draw paints the whole window, tabs
        // and list included.
        val bitmap = Bitmap.createBitmap(window.width, window.height, Bitmap.Config.ARGB_8888)
        window.draw(Canvas(bitmap))
        // PNG is lossless, so the quality argument of 100 has no effect.
        File("target/screenshot.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: target/screenshot.png")
    }
}
