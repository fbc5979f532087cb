package com.melderia.libs.manager

import android.content.Context
import android.preference.PreferenceManager

import com.melderia.libs.data.DataRadioStation

import org.json.JSONArray

/**
 * A list of stations, newest first and each once, kept in the app's preferences under saveId.
 */
open class StationSaveManager(val context: Context, private val saveId: String) {

    interface OnChangedListener {
        /**
         * Called with the station added, or with null when the list was cleared.
         */
        fun onChanged(data: DataRadioStation?)
    }

    val stations = ArrayList<DataRadioStation>()
    private var listener: OnChangedListener? = null

    fun setListener(listener: OnChangedListener?) {
        this.listener = listener
    }

    fun Load() {
        val preferences = PreferenceManager.getDefaultSharedPreferences(context)
        stations.clear()
        stations.addAll(DataRadioStation.DecodeJsonArrayList(preferences.getString(saveId, null)))
    }

    fun add(station: DataRadioStation) {
        stations.removeAll { it.ID == station.ID }
        stations.add(0, station)
        save()
        listener?.onChanged(station)
    }

    fun clear() {
        stations.clear()
        save()
        listener?.onChanged(null)
    }

    fun isEmpty() = stations.isEmpty()

    fun getById(id: String) = stations.firstOrNull { it.ID == id }

    private fun save() {
        val preferences = PreferenceManager.getDefaultSharedPreferences(context)
        preferences.edit().putString(saveId, JSONArray(stations.map { it.toJson() }).toString()).apply()
    }
}
