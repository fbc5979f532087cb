/*
 * Builds web service URLs from the server saved under SERVER, or from DEFAULT_SERVER when that
 * setting is unset.
 */
package com.melderia.libs.manager

import android.preference.PreferenceManager

import com.melderia.libs.app.AppBase

object RadioBrowserServerManager {
    /**
     * The setting that holds the server's base URL.
     */
    const val SERVER = "RADIO_BROWSER_SERVER"
    const val DEFAULT_SERVER = "https://all.api.radio-browser.info/"

    fun getWebserviceEndpoint(command: String): String {
        val server = PreferenceManager.getDefaultSharedPreferences(AppBase.context)
                .getString(SERVER, DEFAULT_SERVER)!!
        // A trailing slash on the saved server is dropped before one is added, so a base with or
        // without it gives the same URL.
        return server.trimEnd('/') + "/" + command
    }
}
