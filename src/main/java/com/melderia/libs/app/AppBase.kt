/*
 * Application subclass that sets up shared app state when the process starts and keeps it
 * reachable through its companion object. onCreate records the instance, stores icons, labels and
 * the target activity, creates the preference helper, radio client and history manager (loading
 * its history), loads country codes, binds RadioService and starts ads. The companion keeps the
 * bound service, current station data and connection flag for the whole process. Last station ID
 * and last sort choice are saved in default shared preferences under the two key fields.
 */
package com.melderia.libs.app

import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import android.preference.PreferenceManager

import com.google.android.gms.ads.MobileAds
import com.squareup.okhttp.OkHttpClient
import com.melderia.libs.Ad.AdsUtil
import com.melderia.libs.PreferenceUtil
import com.melderia.libs.client.RadioClient
import com.melderia.libs.data.DataRadioStation
import com.melderia.libs.manager.HistoryManager
import com.melderia.libs.service.RadioService
import com.melderia.libs.util.system.country.CountryCodeDictionary
import com.melderia.myradio.RadioStationsActivity
import com.melderia.myradio.R

class AppBase : Application(), ServiceConnection {

    val LAST_STATION = "LAST_STATION"
    val LAST_SORT = "LAST_SORT"

    var appIcon: Int? = null
    var playIcon: Int? = null
    var pauseIcon: Int? = null
    var playStr: String? = null
    var pauseStr: String? = null

    var historyManager: HistoryManager? = null

    var targetCls: Class<RadioStationsActivity>? = null
        private set

    lateinit var ads: AdsUtil
        private set

    enum class SortBy {
        NONE,
        NAME,
        VOTES,
        BITRATES,
        LISTENERS
    }

    companion object {
        val httpClient = OkHttpClient()

        /**
         * Assigned in onCreate; reading it, or context, before then throws because the property is
         * lateinit.
         */
        lateinit var INSTANCE: AppBase

        val context: Context
            get() {
                return INSTANCE
            }

        // Holds data for radio
        // ID to play is stored here
        var data : DataRadioStation? = null

        // Handles the services which play audio
        var service : RadioService? = null
            set(value)
            {
                // Assignments are ignored while the flag is set, so only the first value after
                // binding (or after clearService) is kept. Any assignment while unbound, null
                // included, sets the flag.
                if(!isServiceBound) {
                    // Service only needs to be saved once
                    field = value
                    isServiceBound = true
                }
            }

        // Tracks if service has been bound or not
        var isServiceBound = false
            private set

        // Clears the bound flag so the service can be set again
        fun clearService() {
            // Only resets the flag; the old service reference stays in place until the next
            // assignment.
            isServiceBound = false
        }

        // Tracks the current client so we can always access it
        var radioClient : RadioClient? = null
            private set

        // handles preferences
        var preferenceUtil : PreferenceUtil? = null
            private set

        // True means the player is connected
        var connected = false
    }

    override fun onCreate() {
        super.onCreate()
        // Must come first so that context, which getLastStation and saveLastSort use, resolves to
        // this instance.
        INSTANCE = this

        val play_title = this.getString(R.string.action_play)
        val pause_title = this.getString(R.string.action_pause)
        setupData(R.drawable.ic_action_radio, R.drawable.ic_play_arrow_24dp, R.drawable.ic_pause_24dp, play_title, pause_title, RadioStationsActivity::class.java)

        preferenceUtil = PreferenceUtil(this)

        radioClient = RadioClient(this)

        historyManager = HistoryManager(this, httpClient)
        // History is loaded here so that getLastStation can look up stations by ID later.
        historyManager!!.Load()

        CountryCodeDictionary.instance.load(this)

        // Binding is asynchronous: service stays null until onServiceConnected runs.
        initService()

        MobileAds.initialize(this, AdsUtil.admob_app_id)
        ads = AdsUtil(this)
    }

    private fun initService()
    {
        val intent = Intent(this, RadioService::class.java)
        // BIND_AUTO_CREATE starts RadioService if it is not already running.
        bindService(intent, this, Context.BIND_IMPORTANT or Context.BIND_AUTO_CREATE)
    }

    fun setupData(appIcon: Int, playIcon : Int, pauseIcon: Int, playStr: String, pauseStr: String, targetCls: Class<RadioStationsActivity>) {
        this.appIcon = appIcon
        this.playIcon = playIcon
        this.pauseIcon = pauseIcon

        this.playStr = playStr
        this.pauseStr = pauseStr
        this.targetCls = targetCls
    }

    override fun onServiceConnected(className: ComponentName, service: IBinder) {
        // We've bound to RadioService, cast the IBinder and get the RadioService instance
        val binder = service as RadioService.ServiceBinder
        // Goes through the companion setter, so a binder arriving while the flag is set is
        // dropped.
        AppBase.service = binder.getService()
    }

    override fun onServiceDisconnected(arg0: ComponentName) {
        // Lets the next onServiceConnected store a fresh service instance.
        clearService()
    }

    fun saveLastStation(data : DataRadioStation)
    {
        val preferences = PreferenceManager.getDefaultSharedPreferences(context)
        val editor = preferences.edit()

        editor.putString(LAST_STATION, data.ID)
        editor.apply()
    }

    fun getLastStation(): DataRadioStation? {
        val preferences = PreferenceManager.getDefaultSharedPreferences(context)
        // With no saved station the default "0" is returned. It passes the empty check below and
        // is looked up in history. The result is null when historyManager is null.
        val id = preferences.getString(LAST_STATION, "0")
        if(id != "")
        {
            return historyManager?.getById(id!!)
        }
        return null
    }

    fun saveLastSort(sortBy: AppBase.SortBy) {
        val preferences = PreferenceManager.getDefaultSharedPreferences(context)
        val editor = preferences.edit()

        // These codes must match the ones getLastSort reads back, e.g. VOTES is saved as 2; NONE
        // falls to 0.
        val value = when (sortBy) {
            AppBase.SortBy.NAME -> 1
            AppBase.SortBy.VOTES -> 2
            AppBase.SortBy.BITRATES -> 3
            AppBase.SortBy.LISTENERS -> 4
            else -> 0
        }

        editor.putInt(LAST_SORT, value)
        editor.apply()
    }

    fun getLastSort(): AppBase.SortBy {
        val preferences = PreferenceManager.getDefaultSharedPreferences(context)
        val value = preferences.getInt(LAST_SORT, 0)

        // A missing key gives 0, and any unknown code maps to NONE; a stored 3 returns BITRATES.
        return when (value) {
            1 -> AppBase.SortBy.NAME
            2 -> AppBase.SortBy.VOTES
            3 -> AppBase.SortBy.BITRATES
            4 -> AppBase.SortBy.LISTENERS
            else -> AppBase.SortBy.NONE
        }
    }
}
