/*
 * Runs a three-tab screen (playing, stations, history) on a ViewPager. Its adapter creates or
 * restores the fragments and stores them in this activity's fields, so menu actions, search text
 * and station picks can be routed to them. The options menu is inflated once and its items are
 * cached. The show*Menu methods then switch item visibility per tab, and every item reference is
 * null-checked, so they can run before the menu exists. A station picked in either list arrives
 * through onSelect, goes to the content fragment and switches to the playing tab. Banner and
 * native ads are wired to the shared AppBase ads object at creation, and again on reconnect when
 * no native ads are held.
 */
package com.melderia.myradio

import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.SearchView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter

import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.formats.UnifiedNativeAd
import com.google.android.material.tabs.TabLayout
import com.melderia.libs.Ad.AdsUtil
import com.melderia.libs.app.AppBase
import com.melderia.libs.data.DataRadioStation
import com.melderia.libs.dialog.SleepTimerDialog
import com.melderia.libs.util.system.NetworkUtil
import com.melderia.myradio.view.FragmentHistory
import com.melderia.myradio.view.FragmentRadioStations
import com.melderia.myradio.view.FragmentRadioStationsBase
import com.melderia.myradio.view.FragmentStationContent

import kotlinx.android.synthetic.main.activity_radio_stations.*

class RadioStationsActivity : AppCompatActivity()
    , FragmentRadioStationsBase.OnStationSelectedListener
    , NetworkUtil.OnNetworkListener {

    // Set in onCreate; dismissKeyboard throws through its !! if called while this is still null.
    var inputMethodManager: InputMethodManager? = null

    // All menu item fields stay null until onCreateOptionsMenu runs, which is why every use goes
    // through ?. or an explicit null check.
    private var menuItemAlarm: MenuItem? = null
    private var menuItemDelete: MenuItem? = null

    private var menuItemSearch_history: MenuItem? = null
    private var menuItemSearch_stations: MenuItem? = null
    private var menuItemSort: MenuItem? = null
    // The sort sub-items are matched by reference in onOptionsItemSelected, so they must be the
    // objects found in the inflated menu.
    private var menuItemSortName: MenuItem? = null
    private var menuItemSortVotes: MenuItem? = null
    private var menuItemSortBitrates: MenuItem? = null
    private var menuItemSortListeners: MenuItem? = null

    var searchView_history: SearchView? = null
    var searchView_stations: SearchView? = null

    // Filled by ViewPagerStationsManager when a page is created or restored, and null before that;
    // callers reach the fragments only through ?. for this reason.
    var fragmentStationContent: FragmentStationContent? = null
    var fragmentRadioStations: FragmentRadioStationsBase? = null
    var fragmentHistory: FragmentHistory? = null

    // Starts as an empty list, not null, and is replaced by whatever list the native ad listener
    // delivers; onConnected reloads ads while it is still empty.
    var nativeAdList: ArrayList<UnifiedNativeAd>? = ArrayList()
    var sort : AppBase.SortBy = AppBase.SortBy.NONE

    // Hides the soft keyboard for the window of the currently focused view, and only when the
    // input method reports itself active.
    fun dismissKeyboard() {
        if (inputMethodManager?.isActive!!) {
            inputMethodManager?.hideSoftInputFromWindow(
                currentFocus?.windowToken, 0
            )
        }
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_radio_stations)

        inputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

        // With three pages and an offscreen limit of 2, every page stays alive while the user
        // switches tabs, so the fragment fields keep pointing at live fragments.
        viewPager_stations.adapter = ViewPagerStationsManager(getSupportFragmentManager())
        viewPager_stations.offscreenPageLimit = 2
        tabLayout_stations.setupWithViewPager(viewPager_stations)
        // Icons are set after setupWithViewPager because that call builds the tabs from the
        // adapter's titles, replacing any earlier tabs.
        tabLayout_stations.getTabAt(1)?.setIcon(R.drawable.ic_action_radio)
        tabLayout_stations.getTabAt(0)?.setIcon(R.drawable.ic_action_playing)
        tabLayout_stations.getTabAt(2)?.setIcon(R.drawable.ic_action_history)
        // This selection happens before the listener below is added, so it does not switch the
        // menu; the first menu state comes from onCreateOptionsMenu.
        tabLayout_stations.getTabAt(1)?.select()

        tabLayout_stations!!.addOnTabSelectedListener(object: TabLayout.OnTabSelectedListener {
            override fun onTabReselected(tab: TabLayout.Tab?) {}

            override fun onTabUnselected(tab: TabLayout.Tab?) {}

            // Positions follow the adapter's page order: 0 playing, 1 stations, 2 history. The
            // keyboard is dismissed so a search left open on one tab does not stay up on the next.
            override fun onTabSelected(tab: TabLayout.Tab?) {
                dismissKeyboard()
                when (tab?.position) {
                    0 -> showPlayingMenu()
                    1 -> showStationsMenu()
                    2 -> showHistoryMenu()
                }
            }

        })
        // Makes the layout's toolbar the action bar, so the options menu built in
        // onCreateOptionsMenu appears on it.
        setSupportActionBar(my_awesome_toolbar)

        initAds()

        initNativeAd()

        NetworkUtil.registerListener(this)
    }

    // Hands the layout's banner view to the shared ads object; also called again from onConnected.
    fun initAds() {
        val banner = this.findViewById<AdView>(R.id.adView)
        AppBase.INSTANCE.ads.mBanner = banner
    }

    // Does nothing while native ads are disabled. Otherwise, each loaded list is stored here and
    // pushed to whichever list fragments already exist.
    protected fun initNativeAd() {
        if (AdsUtil.enableNativeAds) {
            AppBase.INSTANCE.ads.nativeAdsListener = object: AdsUtil.OnNativeAdListener {
                override fun onLoaded(adList: ArrayList<UnifiedNativeAd>) {
                    nativeAdList = adList
                    fragmentHistory?.nativeAdList = adList
                    fragmentRadioStations?.nativeAdList = adList

                }
            }
        }
    }

    public fun showPlayingMenu() {
        menuItemSearch_stations?.isVisible = false
        menuItemSearch_history?.isVisible = false
        menuItemDelete?.isVisible = false
        menuItemSort?.isVisible = false
    }

    public fun showStationsMenu() {
        menuItemSearch_stations?.isVisible = true
        menuItemSearch_history?.isVisible = false
        menuItemDelete?.isVisible = false
        menuItemSort?.isVisible = true
    }

    // The delete item is shown only when history has entries; historyManager must be non-null here
    // or the !! throws.
    public fun showHistoryMenu() {
        menuItemSearch_history?.isVisible = true
        menuItemSearch_stations?.isVisible = false
        menuItemSort?.isVisible = false
        if (menuItemDelete != null) {
            menuItemDelete!!.isVisible = !AppBase.INSTANCE.historyManager!!.isEmpty()
        }
    }

    // Called by the stations and history fragments. Selecting tab 0 fires onTabSelected, which
    // dismisses the keyboard and shows the playing menu before the ad is shown.
    override fun onSelect(data: DataRadioStation) {
        fragmentStationContent?.dataRadioStation = data
        tabLayout_stations.getTabAt(0)?.select()
        AppBase.INSTANCE.ads.showAds()
    }

    // Opens the playing tab when history has entries or a station is already loaded, and the
    // stations tab otherwise. If that tab is already selected, only onTabReselected fires, which
    // does nothing, so the menu is left as it was.
    override fun onResume() {
        super.onResume()
        if (!AppBase.INSTANCE.historyManager!!.isEmpty() || fragmentStationContent?.dataRadioStation != null) {
            tabLayout_stations.getTabAt(0)?.select()
            Log.d("kid", "onResume")
            AppBase.INSTANCE.ads.showAds()
        } else {
            tabLayout_stations.getTabAt(1)?.select()
            Log.d("kid", "onResume")
            AppBase.INSTANCE.ads.showAds()
        }
    }

    override fun onDestroy() {
        super.onDestroy()

        NetworkUtil.unregisterListener(this)
    }

    // Both search items must exist in menu_main with SearchView action views; if either is
    // missing, the non-null cast throws.
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        super.onCreateOptionsMenu(menu)
        getMenuInflater().inflate(R.menu.menu_main, menu)

        menuItemSearch_history = menu!!.findItem(R.id.action_search_history)
        menuItemSearch_stations = menu.findItem(R.id.action_search_stations)
        menuItemAlarm = menu.findItem(R.id.action_set_alarm)
        menuItemDelete = menu.findItem(R.id.action_delete)

        menuItemSort = menu.findItem(R.id.action_sort)
        menuItemSortName = menu.findItem(R.id.action_sort_by_name)
        menuItemSortVotes = menu.findItem(R.id.action_sort_by_votes)
        menuItemSortBitrates = menu.findItem(R.id.action_sort_by_bits)
        menuItemSortListeners = menu.findItem(R.id.action_sort_by_listeners)

        searchView_history = menuItemSearch_history?.actionView as SearchView
        searchView_history?.queryHint = resources.getString(R.string.hint_search)

        searchView_stations = menuItemSearch_stations?.actionView as SearchView
        searchView_stations?.queryHint = resources.getString(R.string.hint_search)

        initSearchViewHistory()
        initSearchViewStations()

        // The starting menu depends only on history: with no entries it is the stations menu,
        // otherwise the playing menu.
        if (AppBase.INSTANCE.historyManager!!.isEmpty()) {
            showStationsMenu()
        } else {
            showPlayingMenu()
        }
        return true
    }

    // Items are compared by reference with the cached fields. Unmatched items do nothing here, and
    // the result is always whatever super returns.
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        if (item == menuItemAlarm) {
            SleepTimerDialog(this)
        } else if (item == menuItemDelete) {
            showDeleteHistoryDialog()
        } else if (item == menuItemSortName) {
            fragmentRadioStations?.sortStations(AppBase.SortBy.NAME)
        } else if (item == menuItemSortVotes) {
            fragmentRadioStations?.sortStations(AppBase.SortBy.VOTES)
        } else if (item == menuItemSortBitrates) {
            fragmentRadioStations?.sortStations(AppBase.SortBy.BITRATES)
        } else if (item == menuItemSortListeners) {
            fragmentRadioStations?.sortStations(AppBase.SortBy.LISTENERS)
        }
        return super.onOptionsItemSelected(item)
    }

    private fun initSearchViewHistory() {
        if (searchView_history != null) {
            searchView_history?.setOnQueryTextListener(object: SearchView.OnQueryTextListener {
                // Returning false leaves submit to the SearchView's default handling; filtering
                // already happened on each text change.
                override fun onQueryTextSubmit(query: String?): Boolean {
                    Log.d("kid", "onQueryTextSubmit - " + query)
                    return false
                }

                // Every keystroke filters the history list at once; query!! relies on the
                // SearchView passing non-null text.
                override fun onQueryTextChange(query: String?): Boolean {
                    fragmentHistory?.search(query!!)
                    Log.d("kid", "onQueryTextChange - " + query)
                    return true
                }
            })
        }
    }

    private fun initSearchViewStations() {
        if (searchView_stations != null) {
            searchView_stations?.setOnQueryTextListener(object: SearchView.OnQueryTextListener {
                override fun onQueryTextSubmit(query: String?): Boolean {
                    Log.d("kid", "onQueryTextSubmit - " + query)
                    return false
                }

                // Same per-keystroke filtering as the history search, but sent to the stations
                // fragment.
                override fun onQueryTextChange(query: String?): Boolean {
                    fragmentRadioStations?.search(query!!)
                    Log.d("kid", "onQueryTextChange - " + query)
                    return true
                }
            })
        }
    }

    // The history is cleared only after the user taps yes; choosing no or cancelling leaves it
    // untouched.
    fun showDeleteHistoryDialog() {
        androidx.appcompat.app.AlertDialog.Builder(this)
            .setMessage(getString(R.string.alert_delete_history))
            .setCancelable(true)
            .setPositiveButton(getString(R.string.yes)
                , DialogInterface.OnClickListener { di, i ->
                AppBase.INSTANCE.historyManager?.clear()
                Toast.makeText(
                    getApplicationContext(),
                    getString(R.string.notify_deleted_history),
                    Toast.LENGTH_SHORT
                ).show()
                // If a station is playing, it is put back after the clear. For example, with five
                // entries while playing, history ends with one entry and the delete item stays
                // visible; when nothing is playing it ends empty and the item is hidden.
                if (AppBase.radioClient?.isPlaying!!) {
                    AppBase.INSTANCE.historyManager?.add(AppBase.data!!)
                }
                if (menuItemDelete != null) {
                    menuItemDelete!!.setVisible(!AppBase.INSTANCE.historyManager!!.isEmpty())
                }
            })
            .setNegativeButton(getString(R.string.no), null)
            .show()
    }

    // Reloads ads only while no native ads are held. Since the list starts empty, a reconnect
    // before the first native ad load triggers a reload.
    override fun onConnected() {
        if (nativeAdList == null || nativeAdList!!.isEmpty()) {
            // Initialize the Ads again
            initAds()
            initNativeAd()
        }

    }

    override fun onDisconnected() {
    }

    // Fixed three-page adapter; the page order must match the tab positions used in onCreate and
    // onTabSelected.
    inner class ViewPagerStationsManager(fm: FragmentManager): FragmentStatePagerAdapter(fm) {

        public override fun getCount(): Int {
            return 3
        }

        /**
         * Any position outside 0..2 gets an empty title.
         */
        public override fun getPageTitle(position: Int): CharSequence? {
            when (position) {
                0 -> return getResources().getString(R.string.playing)
                1 -> return getResources().getString(R.string.stations)
                2 -> return getResources().getString(R.string.history)
                else -> {
                    return ""
                }
            }
        }

        /**
         * The activity's fragment fields are assigned here, when the adapter creates a page, and in
         * instantiateItem for pages restored after the activity is recreated; the list fragments
         * get this activity as their selection listener.
         */
        public override fun getItem(position: Int): Fragment {
            when (position) {
                0 -> {
                    fragmentStationContent = FragmentStationContent()
                    return fragmentStationContent!!
                }
                1 -> {
                    fragmentRadioStations = FragmentRadioStations()
                    fragmentRadioStations!!.selectedListener = this@RadioStationsActivity
                    return fragmentRadioStations!!
                }
                2 -> {
                    fragmentHistory = FragmentHistory()
                    fragmentHistory!!.selectedListener = this@RadioStationsActivity
                    return fragmentHistory!!
                }
                else -> return FragmentStationContent()
            }
        }

        /**
         * Returns exactly the object super produced, so the pager's own bookkeeping is unchanged;
         * only the activity's fields and listeners are updated.
         */
        public override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val fragment = super.instantiateItem(container, position)
            when (fragment) {
                is FragmentStationContent -> fragmentStationContent = fragment
                is FragmentRadioStations -> fragmentRadioStations = fragment.apply { selectedListener = this@RadioStationsActivity }
                is FragmentHistory -> fragmentHistory = fragment.apply { selectedListener = this@RadioStationsActivity }
            }
            return fragment
        }
    }
}
