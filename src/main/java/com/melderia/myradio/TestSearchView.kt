/*
 * Test screen whose swipe-to-refresh listener only logs and then stops the refresh spinner, so no
 * data is loaded.
 */
package com.melderia.myradio

import android.os.Bundle
import android.util.Log

import androidx.appcompat.app.AppCompatActivity
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

class TestSearchView : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_test_search_view)
        findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).setOnRefreshListener {
            Log.d("kid", "setOnRefreshListener")
            // Without this line the spinner would stay visible after each pull.
            findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing = false
        }
    }
}
