/*
 * Each request gets its own thread, which fetches and decodes the image through the shared HTTP
 * client. The result is posted to the main thread, so the accent colour and every callback are
 * handled there. Listeners live in one shared list for the whole process.
 */
package com.melderia.libs

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Handler
import android.os.Looper

import com.melderia.libs.app.AppBase
import com.melderia.libs.client.model.SongBase
import com.squareup.okhttp.Request

/**
 * Loads album art off the main thread and answers its listeners on it.
 */
object AlbumArtUtil {

    interface Callback {
        fun onAlbumArtReady(bitmap: Bitmap)
        fun onAlbumArtFailed()
    }

    private val listeners = ArrayList<Callback>()
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * The average colour of the last art loaded.
     */
    var currentAccentColor = Color.BLACK
        private set

    fun registerListener(listener: Callback) {
        listeners.add(listener)
    }

    fun unregisterListener(listener: Callback) {
        listeners.remove(listener)
    }

    /**
     * A null song passes a null URL on, and that ends in onAlbumArtFailed.
     */
    fun updateAlbumArt(context: Context, song: SongBase?) = updateAlbumArt(context, song?.albumArtUrl)

    fun updateAlbumArt(context: Context, url: String?) {
        Thread {
            val bitmap = try {
                AppBase.httpClient.newCall(Request.Builder().url(url!!).build()).execute()
                        .body().byteStream().use { BitmapFactory.decodeStream(it) }
            } catch (e: Exception) {
                // A null URL, a network error or a body error all give null here; decodeStream
                // also returns null for bytes it cannot decode, so every such case reaches the
                // failure branch.
                null
            }
            mainHandler.post {
                if (bitmap == null) {
                    // Callbacks run over a copy, so a callback may unregister itself while being
                    // told.
                    listeners.toList().forEach { it.onAlbumArtFailed() }
                } else {
                    // Filtered scaling to one pixel blends the whole image into a single colour;
                    // it is stored before the listeners run so they can read it.
                    currentAccentColor = Bitmap.createScaledBitmap(bitmap, 1, 1, true).getPixel(0, 0)
                    listeners.toList().forEach { it.onAlbumArtReady(bitmap) }
                }
            }
        }.start()
    }
}
