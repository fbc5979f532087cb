package com.melderia.libs.manager

import android.annotation.SuppressLint
import android.content.Context
import android.os.AsyncTask
import android.text.TextUtils
import com.squareup.okhttp.OkHttpClient
import com.melderia.libs.data.DataDownloader

/**
 * Each download task holds this manager, and through it the context, until the download finishes.
 */
class RadioStationManager(val context: Context,
                          val httpClient: OkHttpClient) {

    /**
     * The interface allows the app to listen when the downloading process
     * occurs.
     */
    interface OnStationsDownloadListener {

        /**
         * Called when the downloading process starts.
         */
        fun onStarted()

        /**
         * Called when the downloading progress changed.
         */
        fun onDownloading(progress: Int)

        /**
         * Called when the downloading process ends.
         */
        fun onFinished(result: String?)
    }

    /**
     * The instance of the object that implements the listener interface.
     */
    var listener: OnStationsDownloadListener? = null

    /**
     * Downloads the remote channel list, or reports the cached copy when one
     * exists and no update is forced.

     * @param url The url.
     * *
     * @param forceUpdate True to force updating the downloaded data, False otherwise.
     * *
     * @param forceSave   True to save the downloaded data to the cache, False otherwise.
     * *
     * @param params      Extra parameters passed to the download request.
     */
    fun downloadRadioStations(url: String?, forceUpdate: Boolean,
                              forceSave: Boolean, params: HashMap<String, String>?) {
        // A null URL, an empty one or one that is only whitespace ends the call silently, so no
        // listener callback fires at all.
        if (url == null || !TextUtils.isGraphic(url)) {
            return
        }

        val cacheFile = DataDownloader.getCacheFile(context, url)
        // A cached copy is reported straight away on the calling thread, with no onStarted call
        // before it; forceUpdate skips the cache even when it exists.
        if (cacheFile != null && !forceUpdate) {
            listener?.onFinished(cacheFile)
        } else {
            DownloadTask(url, forceUpdate, forceSave, params).execute()
        }
    }

    /**
     * The class that handles the downloading process in an asynchronous
     * way to avoid blocking the UI.
     */
    @SuppressLint("StaticFieldLeak")
    private inner class DownloadTask(val url: String, val forceUpdate: Boolean,
                                     val forceSave: Boolean, val p: HashMap<String, String>?)
        : AsyncTask<Void, Void, String>() {

        override fun onPreExecute() {
            super.onPreExecute()
            listener?.onStarted()
        }

        /**
         * Runs off the main thread; the listener is only called from onPreExecute and
         * onPostExecute, which run on the main thread.
         */
        override fun doInBackground(vararg params: Void): String? {
            return DataDownloader.downloadFeed(httpClient, context,
                    url, forceUpdate, p, forceSave)
        }

        /**
         * The result may be null, and the listener receives it as is.
         */
        override fun onPostExecute(result: String?) {
            listener?.onFinished(result)
        }
    }
}
