/*
 * Loads the radio station list from a web service into a RecyclerView, inserts native ads into it,
 * and switches between loading, list and no-connection panels. onResume, onConnected and a
 * pull-to-refresh call loadMore, which starts downloadData only when no download is running. The
 * download clears the shared stations list, then onFinished sorts the new stations by the last
 * saved sort, appends them, reapplies the query and inserts ads. isDownloadStationsDone gates both
 * showing the list and inserting ads that arrive later through the nativeAdList setter.
 */
package com.melderia.myradio.view

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.google.android.gms.ads.formats.UnifiedNativeAd
import com.squareup.okhttp.OkHttpClient
import com.melderia.libs.app.AppBase
import com.melderia.libs.data.DataRadioStation
import com.melderia.libs.manager.RadioBrowserServerManager
import com.melderia.libs.manager.RadioStationManager
import com.melderia.libs.util.system.NetworkUtil
import com.melderia.myradio.R
import com.melderia.myradio.recyclerview.RadioStationsAdapter
import com.melderia.myradio.util.AppUtil
import com.melderia.myradio.util.SortUtil

class FragmentRadioStations : FragmentRadioStationsBase() {

    /**
     * Set true when downloadData starts and false in onFinished or on refresh, so loadMore never
     * starts a second download while one is running.
     */
    private var downloadingData = false
    private var endOfList = false
    private var limitDownload = false
    var swipeRefreshStations: SwipeRefreshLayout? = null

    // These are use for pagination.
    private val pageLimit = 30
    private val limitBuffer = true
    private var absOffset = 0
    private var absSize = 0

    // our pages limit.
    private var pages = 5
    /**
     * 30 per page times 5 pages gives 150, the limit passed to every loadMore call in this class.
     */
    private var limit = pageLimit * pages
    private val deltaPage = (pages / 2)
    private var page = 0     // current page.
    private var prePage = 0     // previous page.

    /**
     * Stays false from onStarted until onFinished, so showFinalList leaves the list hidden while a
     * download is running.
     */
    var isDownloadStationsDone = false

    /**
     * Ads often arrive after the stations do, so a finished download triggers ad insertion here
     * from the current index and a full adapter refresh.
     */
    override var nativeAdList: ArrayList<UnifiedNativeAd> = ArrayList()
        set(value) {
            field = value

            if (isDownloadStationsDone) {
                updateStations(false)
                safeUpdateStations()
            }
        }

    /**
     * The base call registers this fragment for network callbacks before the layout is inflated.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        val view: View = inflater.inflate(R.layout.layout_fragment_stations, container, false)
        initViews(view)
        return view
    }

    override fun initViews(view: View) {

        view.findViewById<RecyclerView>(R.id.recyclerView_stations)?.apply {
            val layoutManager = LinearLayoutManager(this@FragmentRadioStations.context, RecyclerView.VERTICAL, false)
            this.layoutManager = layoutManager
        }

        // Initialize our adapter and hook it to the RecyclerView.
        adapter = RadioStationsAdapter(context!!, stations)

        view.findViewById<RecyclerView>(R.id.recyclerView_stations).adapter = adapter
        adapter?.listener = object : RadioStationsAdapter.OnItemClickListener {

            override fun onClick(position: Int, dataRadioStation: DataRadioStation) {
                selectedListener?.onSelect(dataRadioStation)
            }
        }

        val divider_height = 2
        var color = context!!.resources.getColor(R.color.colorDivider)

        val dividerItemDecoration = DividerItemDecoration(divider_height, color)

        view.findViewById<RecyclerView>(R.id.recyclerView_stations)
            .addItemDecoration(dividerItemDecoration)

        // Hidden until the first download finishes; showFinalList makes it visible.
        view.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshStations).visibility = View.GONE
        // Pagination.
        absOffset = 0

        view.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshStations)
            .setOnRefreshListener(object: SwipeRefreshLayout.OnRefreshListener {

                override fun onRefresh() {
                    if (!NetworkUtil.checkForNetworkAvaiable(context)) {
                        showUINetworkNotPresent(true)
                    } else {
                        // Cleared so that loadMore goes ahead even if an earlier download is still
                        // flagged as running.
                        downloadingData = false
                        absOffset = stations.size // Set offset to tail of list.
                        absSize = limit
                        page = 0
                        prePage = 0
                        // Ad placement restarts at row 0 because the list is replaced, not
                        // extended.
                        resetForNativeAd()
                        // Both flags are true here, unlike the calls from onResume and
                        // onConnected, which leave them false.
                        loadMore(0, limit, true, true)
                    }
                }
            })

        view.findViewById<Button>(R.id.button_network_retry)
            .setOnClickListener(object : View.OnClickListener {

                override fun onClick(view: View) {
                    networkRetry()
                }
            })

        recyclerView_stations = view.findViewById(R.id.recyclerView_stations)
        swipeRefreshStations = view.findViewById(R.id.swipeRefreshStations)
    }

    override fun onResume() {
        super.onResume()

        // Needs initViews to have run, since adapter is only assigned there; onCreateView always
        // runs before onResume.
        if (adapter!!.isEmpty()) {
            loadMore(0, limit)
        }
    }

    private fun loadMore(offset: Int, limit: Int, forceUpdate: Boolean = false, forceSave: Boolean = false) {
        if (!endOfList && !downloadingData) {
            downloadData(offset, limit, forceUpdate, forceSave)
        }
    }

    private fun downloadData(offset: Int, limit: Int, forceUpdate: Boolean, forceSave: Boolean) {
        val okHttpClient = OkHttpClient()
        val radioStationManager = RadioStationManager(context!!, okHttpClient)
        downloadingData = true
        // The old stations are dropped before the request is sent, so the result replaces the list
        // rather than adding to it.
        stations.clear()

        radioStationManager.listener = object : RadioStationManager.OnStationsDownloadListener {

            override  fun onStarted() {
                isDownloadStationsDone = false
                requireView().findViewById<FrameLayout>(R.id.container_loading).visibility = View.VISIBLE
            }

            override fun onDownloading(progress: Int) {}

            // An empty or undecodable result returns early, after the refresh spinner is stopped.
            // Online, the list is shown so the user can pull to try again; offline, the
            // no-connection panel stays on top.
            override fun onFinished(result: String?) {
                // Reset first, so even an empty result lets the next loadMore start a new
                // download.
                downloadingData = false
                val stationsNew: ArrayList<DataRadioStation> = DataRadioStation.DecodeJsonArrayList(result)
                if (stationsNew.isEmpty()) {
                    swipeRefreshStations?.isRefreshing = false
                    isDownloadStationsDone = true
                    if (checkForNetwork()) showFinalList()
                    return
                }
                when (AppBase.INSTANCE.getLastSort()) {
                    // With no saved sort, stations are still ordered by votes, the same as VOTES.
                    AppBase.SortBy.NONE -> SortUtil.sortStationsByVotes(stationsNew)
                    AppBase.SortBy.NAME -> SortUtil.sortStationsByName(stationsNew)
                    AppBase.SortBy.VOTES -> SortUtil.sortStationsByVotes(stationsNew)
                    AppBase.SortBy.BITRATES -> SortUtil.sortStationsByBits(stationsNew)
                    AppBase.SortBy.LISTENERS -> SortUtil.sortStationsByListeners(stationsNew)
                }
                stations.addAll(stationsNew)
                absOffset = stations.size // Set offset to tail of list.
                // The current search query is handed to the adapter before ads are inserted.
                adapter?.search(query)
                updateStations()
                safeUpdateStations()

                swipeRefreshStations?.isRefreshing = false
                // Set before showFinalList, which checks it, so the list becomes visible.
                isDownloadStationsDone = true
                showFinalList()
            }
        }

        val command = RadioBrowserServerManager.getWebserviceEndpoint(AppUtil.COMMAND)
        // limitDownload starts false and this class never sets it, so the request carries no limit
        // or offset arguments.
        if (limitDownload) {
            val args: HashMap<String, String> = HashMap()
            args["limit"] = "$limit"
            args["offset"] = "$offset"
            radioStationManager.downloadRadioStations(command, forceUpdate, forceSave, args)
        } else {
            radioStationManager.downloadRadioStations(command, forceUpdate, forceSave, null)
        }
    }

    /**
     * Callers such as onConnected can call this at any time; it does nothing until a download has
     * finished.
     */
    override fun showFinalList() {
        if (isDownloadStationsDone) {
            swipeRefreshStations?.visibility = View.VISIBLE
        }
    }

    /**
     * Hiding the panel does not bring the list back; that is left to showFinalList.
     */
    override fun showUINetworkNotPresent(show: Boolean) {
        if (show) {
            swipeRefreshStations?.visibility = View.GONE
            requireView().findViewById<FrameLayout>(R.id.container_loading)?.visibility = View.GONE
            requireView().findViewById<FrameLayout>(R.id.container_network_info)?.visibility = View.VISIBLE
        } else {
            requireView().findViewById<FrameLayout>(R.id.container_network_info)?.visibility = View.GONE
        }
    }

    private fun networkRetry() {
        NetworkUtil.checkForNetworkAvaiable(context)
    }

    /**
     * The base call hides the no-connection panel; a download starts only if nothing has been
     * loaded yet.
     */
    override fun onConnected() {
        super.onConnected()
        if (stations.isEmpty()) {
            loadMore(0, limit)
        } else {
            showFinalList()
        }
    }

    override fun onDisconnected() {
        super.onDisconnected()
    }
}
