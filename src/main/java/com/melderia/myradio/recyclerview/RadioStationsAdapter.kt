package com.melderia.myradio.recyclerview

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.Filter
import android.widget.Filterable
import android.widget.ImageView
import android.widget.RatingBar
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.google.android.gms.ads.formats.UnifiedNativeAd
import com.google.android.gms.ads.formats.UnifiedNativeAdView
import com.melderia.libs.data.DataRadioStation
import com.melderia.myradio.R

class RadioStationsAdapter(
    val context: Context,
    val stations: ArrayList<DataRadioStation>
) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), Filterable {

    val STATION_VIEW_TYPE = 0
    val UNIFIED_NATIVE_AD_VIEW_TYPE = 1

    var lastQuery = ""
    var forceSearch = true

    var listener: OnItemClickListener? = null
    private var filteredStations: ArrayList<Any> = arrayListOf()

    interface OnItemClickListener {
        fun onClick(position: Int, dataRadioStation: DataRadioStation)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {

        // Any view type other than STATION_VIEW_TYPE is inflated as an ad row.
        if (viewType == STATION_VIEW_TYPE) {
            val itemView =
                LayoutInflater.from(context)
                    .inflate(R.layout.layout_station_item, parent, false)

            val holder = RadioStationViewHolder(context, itemView)

            itemView.setOnClickListener {
                // The position is read when the click happens, not when the row is bound, so it
                // follows later inserts and removals. The cast assumes this holder only ever shows
                // DataRadioStation items.
                listener?.onClick(holder.adapterPosition, filteredStations[holder.adapterPosition] as DataRadioStation)
            }

            return holder
        } else {
            val itemView =
                LayoutInflater.from(context)
                    .inflate(R.layout.ad_unified, parent, false)
            return NativeAdViewHolder(itemView)
        }
    }

    private fun populateNativeAdView(nativeAd: UnifiedNativeAd, adView: UnifiedNativeAdView) {
        // Some assets are guaranteed to be in every UnifiedNativeAd.
        (adView.headlineView as TextView).text = nativeAd.headline
        (adView.bodyView as TextView).text = nativeAd.body
        (adView.callToActionView as Button).text = nativeAd.callToAction

        // These assets aren't guaranteed to be in every UnifiedNativeAd, so it's important to
        // check before trying to display them.
        val icon = nativeAd.icon
        if (icon == null) {
            // INVISIBLE rather than GONE keeps the asset's space, so the ad layout does not shift
            // between ads.
            adView.iconView.visibility = View.INVISIBLE
        } else {
            (adView.iconView as ImageView).setImageDrawable(icon.drawable)
            adView.iconView.visibility = View.VISIBLE
        }
        if (nativeAd.price == null) {
            adView.priceView.visibility = View.INVISIBLE
        } else {
            adView.priceView.visibility = View.VISIBLE
            (adView.priceView as TextView).text = nativeAd.price
        }
        if (nativeAd.store == null) {
            adView.storeView.visibility = View.INVISIBLE
        } else {
            adView.storeView.visibility = View.VISIBLE
            (adView.storeView as TextView).text = nativeAd.store
        }
        if (nativeAd.starRating == null) {
            adView.starRatingView.visibility = View.INVISIBLE
        } else {
            (adView.starRatingView as RatingBar).rating = nativeAd.starRating!!.toFloat()
            adView.starRatingView.visibility = View.VISIBLE
        }
        if (nativeAd.advertiser == null) {
            adView.advertiserView.visibility = View.INVISIBLE
        } else {
            (adView.advertiserView as TextView).text = nativeAd.advertiser
            adView.advertiserView.visibility = View.VISIBLE
        }

        // This method tells the Google Mobile Ads SDK that you have finished populating your
        // native ad view with this native ad.
        adView.setNativeAd(nativeAd)
    }

    override fun getFilter(): Filter {
        return object : Filter() {

            override fun performFiltering(constraint: CharSequence?): FilterResults {
                return FilterResults()
            }

            // The list is replaced here, on the main thread, where it is bound and counted.
            override fun publishResults(constraint: CharSequence?, results: FilterResults?) {

                val query = constraint.toString().toLowerCase()

                if (query.isEmpty()) {
                    // An empty query copies every station without going through search, so
                    // lastQuery keeps its previous value.
                    filteredStations = arrayListOf<Any>(*stations.toTypedArray())
                } else {
                    search(query)
                }
            }
        }
    }

    override fun getItemViewType(position: Int): Int {
        // The row type depends only on the element's class. Anything that is not a UnifiedNativeAd
        // gets the station layout.
        return if(filteredStations[position] is UnifiedNativeAd)
            UNIFIED_NATIVE_AD_VIEW_TYPE
        else
            STATION_VIEW_TYPE
    }

    /**
     * Replace the contents of a view (invoked by the layout manager)
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        if (getItemViewType(position) == UNIFIED_NATIVE_AD_VIEW_TYPE) {
            var ad = filteredStations[position] as UnifiedNativeAd
            val unifiedNativeAdView = (holder as NativeAdViewHolder).getAdView()
            populateNativeAdView(ad, unifiedNativeAdView)
        } else if (holder is RadioStationViewHolder && filteredStations[position] is DataRadioStation) {

            holder.updateUI(filteredStations[position] as DataRadioStation)
        }
    }

    /**
     * Return the size of the filtered list (invoked by the layout manager)
     */
    override fun getItemCount(): Int {
        return filteredStations.size
    }

    fun search(query: String) {

        // A repeated query is skipped only when forceSearch is false. While it stays true, every
        // call rebuilds the list.
        if (lastQuery == query && !forceSearch) {
            return
        }

        lastQuery = query

        // Filtered list should be fit for most cases.
        val tempStations = ArrayList<Any>(500)

        if (query.isEmpty()) {
            for (station in stations) {
                tempStations.add(station)
            }
        }
        else {

            // Splitting on single spaces turns runs of spaces into empty pieces. Those are dropped
            // below, because an empty piece would match every name.
            val queries = query.split(' ')
            val validQueries = ArrayList<String>()

            for (subQuery in queries) {
                if (subQuery.isNotEmpty()) {
                    validQueries.add(subQuery)
                }
            }

            for (station in stations) {

                // The match is OR across words, and the break adds each station at most once. For
                // example, "rock fm" adds "Classic Rock FM" once, not twice.
                for (subQuery in validQueries) {
                    // Station names are lowercased here but the query is not, so callers must pass
                    // a lowercase query. publishResults does this before calling.
                    if (station.name!!.toLowerCase().contains(subQuery)) {
                        tempStations.add(station)
                        break
                    }
                }
            }
        }

        // The list is replaced as a whole, so any ads added earlier through add() are gone until
        // they are added again.
        filteredStations = tempStations
    }

    /**
     * Each of these functions is provided for ease of use.
     * These provide a minimal subset of the functionality offered by Java Collections/.NET Lists.
     */
    fun add(element: Any, updateNow: Boolean = false) {
        // With updateNow false, nothing is notified. The caller must call updateAll or updateRange
        // before the list is drawn again.
        filteredStations.add(element)
        if (updateNow)
            // The new element is at the end, so its position is size - 1 after the add.
            notifyItemInserted(filteredStations.size - 1)
    }

    fun add(index: Int, element: Any, updateNow: Boolean = false) {
        filteredStations.add(index, element)
        if (updateNow)
            notifyItemInserted(index)
    }

    fun addAll(elements: List<Any>, updateNow: Boolean = false) {
        filteredStations.addAll(elements)
        if (updateNow)
            notifyDataSetChanged()
    }

    fun clear(updateNow: Boolean = false) {
        filteredStations.clear()
        if (updateNow)
            notifyDataSetChanged()
    }

    fun isEmpty(): Boolean {
        return filteredStations.isEmpty()
    }

    fun removeAt(index: Int, updateNow: Boolean = false) {
        filteredStations.removeAt(index)
        if (updateNow)
            notifyItemRemoved(index)
    }

    fun getElementAt(index: Int): Any? {
        // An out-of-range index returns null instead of throwing, including -1 for a holder with
        // no position.
        return if (index > -1 && index < filteredStations.size) filteredStations[index] else null
    }

    fun updateAll() {
        notifyDataSetChanged()
    }

    fun updateRange(position: Int, count: Int) {
        notifyItemRangeChanged(position, count)
    }

    val size: Int
        get() = filteredStations.size

}
