/*
 * Loads a bitmap or a URL into an ImageView through Glide, but only when the preference check
 * allows image downloads and the source is non-null. Every call first clears any earlier Glide
 * request on the view, so an older load cannot finish later and overwrite what this call decided.
 */
package com.melderia.libs.util.system

import android.graphics.Bitmap
import android.widget.ImageView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestOptions
import com.melderia.libs.app.AppBase

private const val TRANSITION_DURATION = 250

fun ImageView.loadImage(bitmap: Bitmap?) {
    clear(this)
    // AppBase.preferenceUtil must be set before this runs; the non-null assertion throws
    // otherwise.
    if (AppBase.preferenceUtil!!.shouldDownloadImage(context) && bitmap != null) {
        // The view's current drawable becomes the placeholder, and the view's width and height are
        // read at call time to size the decoded image.
        Glide.with(context).load(bitmap)
                .transition(DrawableTransitionOptions.withCrossFade(TRANSITION_DURATION))
                .apply(RequestOptions()
                        .placeholder(drawable)
                        .override(width, height)
                        .centerCrop()
                        .dontAnimate())
                .into(this)
    }
}

fun ImageView.loadImage(url: String?) {
    clear(this)
    if (AppBase.preferenceUtil!!.shouldDownloadImage(context) && url != null) {
        Glide.with(context).load(url)
                .transition(DrawableTransitionOptions.withCrossFade(TRANSITION_DURATION))
                .apply(RequestOptions()
                        .placeholder(drawable)
                        .override(width, height)
                        .centerCrop()
                        .dontAnimate())
                .into(this)
    }
}

/**
 * A null view is ignored.
 */
private fun clear(view: ImageView?) {
    view ?: return
    Glide.with(view.context).clear(view)
}
