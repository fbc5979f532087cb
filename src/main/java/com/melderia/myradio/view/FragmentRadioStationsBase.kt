package com.melderia.myradio.view

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView

import com.google.android.gms.ads.formats.UnifiedNativeAd
import com.melderia.libs.Ad.AdsUtil
import com.melderia.libs.app.AppBase
import com.melderia.libs.data.DataRadioStation
import com.melderia.libs.util.system.NetworkUtil
import com.melderia.myradio.recyclerview.RadioStationsAdapter
import com.melderia.myradio.util.SortUtil

abstract class FragmentRadioStationsBase : Fragment(), NetworkUtil.OnNetworkListener {

    // Spacing between native ads inserted into the list.
    protected var offset = 11

    // These values are used for features like Ads in lists.
    protected var index = 0
    /**
     * Counter for the ads already inserted. insertedAds % adList.size picks the next ad, so ads
     * repeat in rotation when there are fewer ads than slots.
     */
    protected var insertedAds = 0

    // Our local vars.
    var stations: ArrayList<DataRadioStation> = ArrayList(100)
    open var nativeAdList: ArrayList<UnifiedNativeAd> = ArrayList()
    var forceSearch = false

    // View related objects.
    var recyclerView_stations: RecyclerView? = null
    protected var adapter: RadioStationsAdapter? = null
    var selectedListener: OnStationSelectedListener? = null

    // Current search query.
    protected var query = ""

    protected abstract fun initViews(view: View)

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // Registered when the view is created and unregistered when it is destroyed.
        NetworkUtil.registerListener(this)

        return super.onCreateView(inflater, container, savedInstanceState)
    }

    override fun onDestroyView() {
        super.onDestroyView()

        NetworkUtil.unregisterListener(this)
    }

    protected fun checkForNetwork(): Boolean {
        return NetworkUtil.isNetworkAvailable(context)
    }

    /**
     * Call this before inserting ads again from the top of a rebuilt list, otherwise insertion
     * resumes from the old index.
     */
    fun resetForNativeAd() {
        this.insertedAds = 0
        this.index = 0
        offset = 11
    }

    protected abstract fun showUINetworkNotPresent(show: Boolean)

    protected abstract fun showFinalList()

    override fun onConnected() {
        showUINetworkNotPresent(false)
    }

    override fun onDisconnected() {
        showUINetworkNotPresent(true)
    }

    protected fun insertNativeAd(adList: ArrayList<UnifiedNativeAd>, reset: Boolean = false) {

        if (adList.isEmpty()) {
            return
        }

        if (reset) {
            resetForNativeAd()
        }

        // Add native ads to list.
        val len = adList.size
        // index continues from earlier calls, so repeated calls only fill in slots past the last
        // inserted ad. Each insert makes the adapter larger, so the loop checks the current size
        // on every pass.
        while (index < adapter!!.size) {
            adapter?.add(index, adList[insertedAds % len])
            insertedAds += 1
            index += offset
        }

        showFinalList()
    }

    protected fun safeUpdateStations() {
        adapter?.updateAll()
    }

    fun search(query: String, forceSearch: Boolean = false) {

        this.forceSearch = forceSearch
        this.query = query

        // The filter publishes its list later, so the ads are inserted from the top once it has.
        adapter?.filter?.filter(query) {
            resetForNativeAd()
            // forceToTop is true here, so the list scrolls back to the start after filtering.
            updateStations(true)
        }
    }

    protected fun updateStations(forceToTop: Boolean = false) {
        insertNativeAd(adList = nativeAdList)
        if (forceToTop) {
            recyclerView_stations?.scrollToPosition(0)
            safeUpdateStations()
        }
    }

    fun sortStations(by: AppBase.SortBy) {

        when (by) {
            AppBase.SortBy.NAME -> SortUtil.sortStationsByName(stations)
            AppBase.SortBy.VOTES -> SortUtil.sortStationsByVotes(stations)
            AppBase.SortBy.BITRATES -> SortUtil.sortStationsByBits(stations)
            AppBase.SortBy.LISTENERS -> SortUtil.sortStationsByListeners(stations)
            // NONE keeps the current order and exits early, so the query is not re-run, ad
            // positions are not reset and the sort is not saved.
            AppBase.SortBy.NONE -> return
        }
        search(query)

        if(AdsUtil.enableNativeAds) {
            // The stations were reordered, so ad positions are recomputed from the top of the
            // list.
            resetForNativeAd()
        }
        updateStations(forceToTop = true)
        AppBase.INSTANCE.saveLastSort(by)
    }

    interface OnStationSelectedListener {

        fun onSelect(data: DataRadioStation)
    }
}
