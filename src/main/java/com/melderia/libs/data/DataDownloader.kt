package com.melderia.libs.data

import android.content.Context

import com.melderia.libs.manager.RadioBrowserServerManager
import com.melderia.libs.util.system.NetworkUtil
import com.squareup.okhttp.FormEncodingBuilder
import com.squareup.okhttp.OkHttpClient
import com.squareup.okhttp.Request

import org.json.JSONObject

import java.io.File
import java.net.URLEncoder

object DataDownloader {

    private fun cacheFile(context: Context, url: String) =
        File(context.cacheDir, "feed_" + URLEncoder.encode(url, "UTF-8"))

    /**
     * The text saved for this URL, or null when nothing was saved.
     */
    fun getCacheFile(context: Context, url: String): String? {
        val file = cacheFile(context, url)
        return if (file.exists()) file.readText() else null
    }

    /**
     * Fetches the URL, as a form POST when params are given, and returns the body, or null on any
     * failure. With forceSave the body is also written to the cache.
     */
    fun downloadFeed(httpClient: OkHttpClient, context: Context, url: String, forceUpdate: Boolean,
                     params: Map<String, String>?, forceSave: Boolean): String? {
        return try {
            val request = Request.Builder().url(url).header("User-Agent", NetworkUtil.userAgent)
            if (params != null) {
                val form = FormEncodingBuilder()
                params.forEach { (key, value) -> form.add(key, value) }
                request.post(form.build())
            }
            val response = httpClient.newCall(request.build()).execute()
            val body = response.body().string()
            if (!response.isSuccessful) {
                return null
            }
            if (forceSave) {
                cacheFile(context, url).writeText(body)
            }
            body
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Asks the server for the stream URL of a station, or null when it has none.
     */
    fun getRealStationLink(httpClient: OkHttpClient, context: Context, stationId: String): String? {
        val result = downloadFeed(httpClient, context,
                RadioBrowserServerManager.getWebserviceEndpoint("json/url/$stationId"), true, null, false)
        return try {
            JSONObject(result ?: return null).optString("url").ifEmpty { null }
        } catch (e: Exception) {
            null
        }
    }
}
