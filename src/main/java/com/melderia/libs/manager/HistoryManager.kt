package com.melderia.libs.manager

import android.content.Context

import com.squareup.okhttp.OkHttpClient

/**
 * The stations played, newest first.
 */
class HistoryManager(context: Context, val httpClient: OkHttpClient) : StationSaveManager(context, "HISTORY")
