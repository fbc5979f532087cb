/*
 * Shows the station history list held by the app-wide history manager, with native ads mixed in.
 * The fragment registers itself as the manager's listener when its view is created and unregisters
 * when the view is destroyed. onChanged then rebuilds the adapter from the stations list and
 * reinserts ads. A new ad list or a regained connection also triggers a rebuild, but only once
 * stations or ads exist.
 */
package com.melderia.myradio.view

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.ads.formats.UnifiedNativeAd
import com.melderia.libs.app.AppBase
import com.melderia.libs.data.DataRadioStation
import com.melderia.libs.manager.StationSaveManager
import com.melderia.libs.util.system.NetworkUtil
import com.melderia.myradio.R
import com.melderia.myradio.recyclerview.RadioStationsAdapter

class FragmentHistory : FragmentRadioStationsBase(), StationSaveManager.OnChangedListener {

    /**
     * Assigning new ads refreshes the list only when history already has stations; with an empty
     * history, updateStations and the redraw are skipped.
     */
    override var nativeAdList: ArrayList<UnifiedNativeAd> = ArrayList()
        set(value) {
            field = value
            if(stations.isNotEmpty()) {
                updateStations()
                adapter?.updateAll()
            }
        }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)

        AppBase.INSTANCE.historyManager?.setListener(this);

        // The !! throws when historyManager is null, even though the listener registration above
        // silently does nothing in that case.
        stations = AppBase.INSTANCE.historyManager?.stations!!

        var rootView = inflater.inflate(R.layout.layout_history, container, false)
        initViews(rootView)
        return rootView
    }

    override fun onChanged(data: DataRadioStation?) {
        // A null station clears the list instead of rebuilding it; otherwise the adapter is
        // emptied, refilled from stations, and ads are inserted again.
        if(data != null) {
            adapter?.clear()

            adapter?.addAll(stations)
            insertNativeAd(nativeAdList, true)

        } else {
            adapter?.clear()
        }
        adapter?.updateAll()
    }

    override fun showFinalList() {
        adapter?.updateAll()
    }

    override fun onConnected() {
        super.onConnected()
        // Without any ads the list is left as it is after reconnecting.
        if(nativeAdList.isNotEmpty()) {
            adapter?.clear()
            adapter?.addAll(stations)
            insertNativeAd(nativeAdList, true)

            adapter?.updateAll()
        }
    }

    override fun onDisconnected() {
        super.onDisconnected()
    }

    override fun showUINetworkNotPresent(show: Boolean) {
        //Do nothing for UI
    }

    override fun onResume() {
        super.onResume()
        Log.d("kid", "FragmentHistory - onResume" )
        NetworkUtil.checkForNetworkAvaiable(context)
    }
    override fun onDestroyView() {
        super.onDestroyView()
        // Unregistering stops onChanged from updating an adapter whose views are gone.
        AppBase.INSTANCE.historyManager?.setListener(null);
    }

    override fun initViews(view: View) {
        view.findViewById<RecyclerView>(R.id.recyclerView_history)?.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        // context!! throws if the fragment is not attached when the views are set up.
        adapter = RadioStationsAdapter(context!!, stations)
        adapter?.listener = object : RadioStationsAdapter.OnItemClickListener {
            override fun onClick(position: Int, dataRadioStation: DataRadioStation) {
                selectedListener?.onSelect(dataRadioStation)
            }
        }

        val recycler = view.findViewById<RecyclerView>(R.id.recyclerView_history)
        recycler.adapter = adapter

        val dividerDecoration = DividerItemDecoration(2, context!!.resources.getColor(R.color.colorDivider))

        view.findViewById<RecyclerView>(R.id.recyclerView_history).addItemDecoration(dividerDecoration)

        recyclerView_stations = view.findViewById<RecyclerView>(R.id.recyclerView_history)

        // The initial fill passes true as a second argument, unlike the refills in onChanged and
        // onConnected.
        adapter?.addAll(stations, true)
    }
}
