/*
 * Holds one station and converts it to and from radio-browser JSON. toJson writes the same keys
 * that DecodeJsonArrayList reads, so a list saved as JSON decodes back to the same fields.
 */
package com.melderia.libs.data

import android.content.Context

import com.melderia.myradio.R

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * One station in the radio-browser JSON format.
 */
class DataRadioStation {
    var ID: String? = null
    var name: String? = null
    var country: String? = null
    var iconUrl: String? = null
    var codec: String? = null
    var votes = 0
    var bitrate = 0
    var clickCount = 0

    /**
     * R.string.station_details receives country, codec and bitrate, in that order.
     */
    fun getShortDetails(context: Context): String =
        context.getString(R.string.station_details, country, codec, bitrate)

    fun toJson(): JSONObject = JSONObject()
        .put("stationuuid", ID)
        .put("name", name)
        .put("country", country)
        .put("favicon", iconUrl)
        .put("codec", codec)
        .put("votes", votes)
        .put("bitrate", bitrate)
        .put("clickcount", clickCount)

    companion object {
        /**
         * Null or undecodable text gives an empty list; missing fields read as empty or 0.
         */
        fun DecodeJsonArrayList(json: String?): ArrayList<DataRadioStation> {
            val stations = ArrayList<DataRadioStation>()
            if (json == null) {
                return stations
            }
            try {
                val array = JSONArray(json)
                for (i in 0 until array.length()) {
                    val item = array.getJSONObject(i)
                    stations.add(DataRadioStation().apply {
                        // The stationuuid becomes the ID, which StationSaveManager compares to
                        // keep each station once.
                        ID = item.optString("stationuuid")
                        name = item.optString("name")
                        country = item.optString("country")
                        iconUrl = item.optString("favicon")
                        codec = item.optString("codec")
                        // Missing or non-numeric counts read as 0.
                        votes = item.optInt("votes")
                        bitrate = item.optInt("bitrate")
                        clickCount = item.optInt("clickcount")
                    })
                }
            } catch (e: JSONException) {
                // One bad element drops the whole list rather than keeping the stations already
                // read; for example, if the third of three elements is a number, getJSONObject
                // throws and the result is empty.
                stations.clear()
            }
            return stations
        }
    }
}
