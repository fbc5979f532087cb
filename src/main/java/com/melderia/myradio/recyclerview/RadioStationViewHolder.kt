/*
 * Binds one radio station to a recycled list row: a numbered title, short details, a listener
 * count, a flag and an icon. The icon is first reset to a cover image, and then Glide loads the
 * station's icon URL as a bitmap in the background. The station field records the latest bound
 * station. The Glide callback shows the bitmap only while that same object, compared by identity,
 * is still bound.
 */
package com.melderia.myradio.recyclerview

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.melderia.libs.data.DataRadioStation
import com.melderia.libs.util.system.country.CountryFlagsLoader
import com.melderia.myradio.R

class RadioStationViewHolder(val context: Context, val view: View) : RecyclerView.ViewHolder(view) {
    /**
     * Read once per holder, and reused on every bind.
     */
    private val listenersLabel = context.resources.getString(R.string.ic_action_listeners)
    // The station shown now; an icon that arrives for a station shown before is dropped.
    private var station: DataRadioStation? = null

    @SuppressLint("SetTextI18n")
    fun updateUI(data: DataRadioStation) {
        station = data
        view.findViewById<TextView>(R.id.textView_title).apply {
            // adapterPosition starts at 0, so the first row reads "1 - name".
            text = "${adapterPosition + 1} - ${data.name}"
        }
        view.findViewById<TextView>(R.id.textView_info).apply {
            text = data.getShortDetails(this@RadioStationViewHolder.context)
        }
        view.findViewById<TextView>(R.id.textView_listeners).apply {
            text = "${data.clickCount} $listenersLabel"
        }
        view.findViewById<ImageView>(R.id.imageView_flag).apply {
            // Throws if country is null. An unknown country gives a null drawable, which clears
            // the image.
            setImageDrawable(CountryFlagsLoader.instance.getFlag(this@RadioStationViewHolder.context, data.country!!))
        }
        view.findViewById<ImageView>(R.id.imageView_icon).apply {
            // This reset comes first, so a reused row does not keep the previous station's icon
            // while the new one loads.
            setImageResource(R.drawable.cover)
        }
        Glide.with(context)
            .asBitmap()
            .load(data.iconUrl)
            .listener(object : RequestListener<Bitmap> {
                override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Bitmap>?, isFirstResource: Boolean): Boolean {
                    // Returning false leaves failure handling to Glide, and the cover image stays
                    // in place.
                    return false
                }

                override fun onResourceReady(resource: Bitmap?, model: Any?, target: Target<Bitmap>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
                    // Glide may answer on its own thread, so the view is set on the main thread.
                    view.post {
                        if (station === data) view.findViewById<ImageView>(R.id.imageView_icon).apply {
                            setImageBitmap(resource)
                        }
                    }
                    return true
                }
            })
            .submit()
    }
}
