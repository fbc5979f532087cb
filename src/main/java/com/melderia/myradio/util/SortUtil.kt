/*
 * Sorts station lists in place, by name ascending or by votes, bitrate or click count descending;
 * each call reorders the caller's list and returns nothing.
 */
package com.melderia.myradio.util

import com.melderia.libs.data.DataRadioStation

class SortUtil {
    companion object {

       fun sortStationsByName(stations: ArrayList<DataRadioStation>) {
           stations.sortWith(compareBy { it.name })

       }

        /**
         * sortWith is stable, so stations with equal votes keep their earlier relative order.
         */
        fun sortStationsByVotes(stations: ArrayList<DataRadioStation>) {
            stations.sortWith(compareByDescending { it.votes })
        }

        fun sortStationsByBits(stations: ArrayList<DataRadioStation>) {
            stations.sortWith(compareByDescending { it.bitrate })
        }

        fun sortStationsByListeners(stations: ArrayList<DataRadioStation>) {
            stations.sortWith(compareByDescending { it.clickCount })
        }
    }
}
