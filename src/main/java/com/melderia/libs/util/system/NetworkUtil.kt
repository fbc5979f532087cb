/*
 * Reports whether an active network is connected and whether it is Wi-Fi, and keeps listeners that
 * hear about connectivity changes. Changes are found only when checkForNetworkAvaiable is called,
 * which compares the current state with the last one it saw and notifies listeners when they
 * differ, so callers must poll it.
 */
package com.melderia.libs.util.system

import android.content.Context
import android.net.ConnectivityManager
import android.os.Build

import java.util.ArrayList

object NetworkUtil {

    /**
     * Rebuilt on each read from fixed strings plus the device name, brand and SDK level.
     */
    val userAgent: String
        get() = String.format("%s/%s (%s; %s; Android %s)", "com.example.player", "1.1", Build.DEVICE, Build.BRAND, Build.VERSION.SDK_INT)

    /**
     * Null until the first check, so the first call to checkForNetworkAvaiable always notifies
     * listeners, whatever state it finds.
     */
    private var lastState: Boolean? = null
    private var listeners: ArrayList<OnNetworkListener> = ArrayList()

    fun isNetworkAvailable(context: Context?): Boolean {
        if (context != null) {
            val networkInfo = context.getConnectivityManager().activeNetworkInfo
            return networkInfo != null && networkInfo.isConnected
        }
        return false
    }

    fun checkForNetworkAvaiable(context: Context?): Boolean {
        if (context != null) {
            val networkInfo = context.getConnectivityManager().activeNetworkInfo
            val connected = networkInfo != null && networkInfo.isConnected
            // States seen as true, true, false notify onConnected once and then onDisconnected
            // once.
            if (lastState != connected) {
                lastState = connected
                updateListeners(connected)
            }
            return connected
        }
        // A null context returns false without touching lastState or the listeners.
        return false
    }

    fun isWifi(context: Context?): Boolean {
        if (context != null && isNetworkAvailable(context)) {
            val networkInfo = context.getConnectivityManager().activeNetworkInfo
            // The active network must be of Wi-Fi type; a connected network of any other type
            // gives false.
            return networkInfo != null && networkInfo.type == ConnectivityManager.TYPE_WIFI && networkInfo.isConnectedOrConnecting
        }
        return false
    }

    private fun updateListeners(connected: Boolean) {
        if (connected) {
            listeners.forEach { it.onConnected() }
        } else
            listeners.forEach { it.onDisconnected() }
    }

    /**
     * A listener added twice receives each event twice; unregisterListener removes only one
     * occurrence.
     */
    fun registerListener(listener: OnNetworkListener) {
        listeners.add(listener)
    }

    fun unregisterListener(listener: OnNetworkListener) {
        listeners.remove(listener)
    }

    interface OnNetworkListener {
        fun onConnected()
        fun onDisconnected()
    }
}
