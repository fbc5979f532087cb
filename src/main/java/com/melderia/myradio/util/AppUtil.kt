/*
 * Holds one shared request path that only this class can reassign.
 */
package com.melderia.myradio.util

class AppUtil {

    companion object {

        var COMMAND: String = "json/stations/bytag/jazz"
            private set
    }
}
