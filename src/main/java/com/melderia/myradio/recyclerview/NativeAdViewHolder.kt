/*
 * Holds one list row for a native ad. At construction it registers each asset view of the row with
 * the UnifiedNativeAdView, so the ads SDK can use those views to track clicks and impressions.
 * Callers then get the same ad view through getAdView to bind an ad to it.
 */
package com.melderia.myradio.recyclerview

import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.RatingBar
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.google.android.gms.ads.formats.MediaView
import com.google.android.gms.ads.formats.UnifiedNativeAdView
import com.melderia.myradio.R

class NativeAdViewHolder(val view: View) : RecyclerView.ViewHolder(view) {

    /**
     * Runs once per holder, so a recycled row keeps these registrations; they have to be in place
     * before an ad is set on the ad view.
     */
    init {
        view.findViewById<UnifiedNativeAdView>(R.id.ad_view).mediaView = view.findViewById<MediaView>(R.id.ad_media)
        view.findViewById<UnifiedNativeAdView>(R.id.ad_view).headlineView = view.findViewById<TextView>(R.id.ad_headline)
        view.findViewById<UnifiedNativeAdView>(R.id.ad_view).bodyView = view.findViewById<TextView>(R.id.ad_body)
        view.findViewById<UnifiedNativeAdView>(R.id.ad_view).callToActionView = view.findViewById<Button>(R.id.ad_call_to_action)
        view.findViewById<UnifiedNativeAdView>(R.id.ad_view).iconView = view.findViewById<ImageView>(R.id.ad_icon)
        view.findViewById<UnifiedNativeAdView>(R.id.ad_view).priceView = view.findViewById<TextView>(R.id.ad_price)
        view.findViewById<UnifiedNativeAdView>(R.id.ad_view).starRatingView = view.findViewById<RatingBar>(R.id.ad_stars)
        view.findViewById<UnifiedNativeAdView>(R.id.ad_view).storeView = view.findViewById<TextView>(R.id.ad_store)
        view.findViewById<UnifiedNativeAdView>(R.id.ad_view).advertiserView = view.findViewById<TextView>(R.id.ad_advertiser)
    }

    /**
     * This looks the view up again on every call instead of caching it; it returns the same view
     * that init configured.
     */
    fun getAdView(): UnifiedNativeAdView {
        return view.findViewById(R.id.ad_view)
    }
}
