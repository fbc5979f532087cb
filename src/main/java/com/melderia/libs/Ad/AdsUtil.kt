/*
 * Wraps AdMob banner, interstitial and native ad loading for one Context, with the unit IDs and
 * on/off flags kept in the companion so every instance shares them. Construction runs initAdmob,
 * which loads an interstitial and starts a one-second countdown timer, then requests a batch of
 * native ads if they are enabled. Callers then use showAds or showRandomAds to display the
 * interstitial, assign mBanner to start a banner load, and set nativeAdsListener to receive the
 * native ad list. Closing an interstitial, or asking to show one that has not loaded, reloads it
 * and restarts the countdown.
 */
package com.melderia.libs.Ad

import android.content.Context
import android.util.Log
import android.view.View

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.formats.UnifiedNativeAd

import java.util.Random
import java.util.Timer
import java.util.TimerTask

public class AdsUtil(val context: Context) {

    companion object {
        var admob_app_id: String = "ca-app-pub-XXXXXXXXXXXXXXXX~XXXXXXXXXX"
            private set

        private var admob_inters_id: String = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX"
        private var admob_banner_id: String = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX"
        private var admob_native_id: String = "ca-app-pub-3940256099942544/2247696110"

        var enableBanner = true
            private set
        var enableInterstitial = true
            private set

        var enableNativeAds = false
            private set
    }

    /**
     * Overwrites the shared companion IDs, so it changes the units used by every instance for ads
     * created afterwards.
     */
    private fun useTestAds() {
        admob_app_id = "ca-app-pub-3940256099942544~3347511713"

        admob_banner_id = "ca-app-pub-3940256099942544/6300978111"
        admob_inters_id = "ca-app-pub-3940256099942544/1033173712"

        admob_native_id = "ca-app-pub-3940256099942544/2247696110"
    }

    /**
     * Timer period in seconds; the task below runs every delay * 1000 ms, so with 1 the counter
     * grows by one per second.
     */
    private var delay = 1
    private var timer: Timer? = null
    // Seconds to wait between interstitials
    private val timeForAds = 360

    /**
     * Ticks since the last createTimer; it stops at timeForAds, and from then on showAds(false) is
     * allowed to show.
     */
    private var counter = 0

    /**
     * Restarts the countdown from zero and draws a new random threshold for showRandomAds between
     * randomMin and randomMax.
     */
    private fun createTimer() {
        // Cancelling the old timer first keeps a single task incrementing counter, since two tasks
        // would double the rate.
        if (timer != null) {
            timer!!.cancel()
            timer!!.purge()
        }
        counter = 0
        timer = Timer()
        timer!!.schedule(object : TimerTask() {
            override fun run() {

                // Once counter reaches 360 the timer cancels itself and counter stays at 360, so
                // the show gate stays open until the next createTimer.
                if (counter < timeForAds) {
                    counter++
                    Log.d(ADS_TAG, counter.toString())
                } else {
                    timer!!.cancel()
                    timer!!.purge()
                    timer = null
                    Log.d(ADS_TAG, "Counter stopped")
                }

            }
        }, delay * 1000L, delay * 1000L)


        //random
        randomNumber = GenRandomNumber(randomMin, randomMax)
    }

    val ADS_TAG = "adsutil"
    /**
     * Assigned only when enableInterstitial is true; showAds and showRandomAds check that flag
     * before touching it.
     */
    private lateinit var mInterstitialAd: InterstitialAd

    private fun initAdmob() {
        Log.d(ADS_TAG, "AdsUtil - initAdmob")

        initInterstitial()
        initNativeAds()
    }

    private fun initInterstitial() {

        if (enableInterstitial == false) {
            Log.d(ADS_TAG, "Interstitial - disabled")
            return
        }

        // Every interstitial load or reload restarts the wait, so the new ad cannot be shown
        // through showAds(false) until the full period passes again.
        createTimer()

        mInterstitialAd = InterstitialAd(context)
        mInterstitialAd.setAdUnitId(admob_inters_id)
        mInterstitialAd.loadAd(AdRequest.Builder().build())

        mInterstitialAd.setAdListener(object : AdListener() {

            override fun onAdImpression() {
                super.onAdImpression()
                Log.d(ADS_TAG, "Interstitial - onAdImpression")
            }

            override fun onAdLeftApplication() {
                super.onAdLeftApplication()
                Log.d(ADS_TAG, "Interstitial - onAdLeftApplication")
            }

            override fun onAdClicked() {
                super.onAdClicked()
                Log.d(ADS_TAG, "Interstitial - onAdClicked")
            }

            override fun onAdFailedToLoad(errorCode: Int) {
                super.onAdFailedToLoad(errorCode)
                Log.d(ADS_TAG, "Interstitial - onAdFailedToLoad - " + errorCode)
            }

            override fun onAdClosed() {
                super.onAdClosed()
                Log.d(ADS_TAG, "Interstitial - onAdClosed")
                // Loads the next interstitial and restarts the countdown as soon as the current
                // one is dismissed.
                initInterstitial()
            }

            override fun onAdOpened() {
                super.onAdOpened()
                Log.d(ADS_TAG, "Interstitial - onAdOpened")
            }

            override fun onAdLoaded() {
                super.onAdLoaded()
                Log.d(ADS_TAG, "Interstitial - onAdLoaded")
            }
        })

    }

    /**
     * With now false the call is ignored until the countdown has finished; with now true the wait
     * is skipped.
     */
    fun showAds(now: Boolean = false) {

        if (enableInterstitial == false) {
            Log.d(ADS_TAG, "Interstitial - showAds disabled")
            return
        }

        Log.d(ADS_TAG, "Interstitial - showAds")

        if (!now) {
            if (counter < timeForAds) {
                Log.d(ADS_TAG, "Interstitial - Not now!")
                return
            }
        }

        if (mInterstitialAd.isLoaded) {
            mInterstitialAd.show()
        } else {
            // Nothing is shown here; a fresh load starts and, because createTimer runs again, the
            // countdown restarts from zero.
            initInterstitial()
        }
    }

    private var randomMin = 8
    private var randomMax = 12
    private var randomCounter = 0
    private var randomNumber = 0

    /**
     * Random.nextInt(bound) returns 0 to bound-1, so for 8 and 12 it returns 0 to 4 plus 8, giving
     * 8 to 12 inclusive.
     */
    private fun GenRandomNumber(min: Int, max: Int): Int {
        return Random().nextInt((max - min) + 1) + min
    }

    fun showRandomAds() {

        if (enableInterstitial == false) {
            Log.d(ADS_TAG, "Interstitial - showRandomAds disabled")
            return
        }

        Log.d(ADS_TAG, "Interstitial - showRandomAds")

        // Counts calls. When the count reaches randomNumber (for example, the 10th call for a
        // threshold of 10), it resets, draws a new threshold and shows through showAds(true),
        // which bypasses the timer.
        randomCounter++

        if (randomCounter >= randomNumber) {
            randomCounter = 0
            randomNumber = GenRandomNumber(randomMin, randomMax)
            showAds(true)
        }
    }

    /**
     * Receives the accumulated native ads once the loader has stopped loading.
     */
    interface OnNativeAdListener {
        fun onLoaded(adList: ArrayList<UnifiedNativeAd>)
    }

    /**
     * Read when loading finishes; if it is null at that moment, the ads stay in mNativeAds and no
     * callback is made.
     */
    public var nativeAdsListener: OnNativeAdListener? = null;

    private val NUMBER_OF_ADS = 5
    lateinit var adLoader: AdLoader
    /**
     * Collects every native ad that loads successfully; this same list instance is handed to the
     * listener.
     */
    private val mNativeAds = ArrayList<UnifiedNativeAd>()

    private fun initNativeAds() {

        if (enableNativeAds == false) {
            Log.d(ADS_TAG, "Native Ads - disabled")
            return
        }

        val builder: AdLoader.Builder = AdLoader.Builder(context, admob_native_id)


        // Requests NUMBER_OF_ADS ads in one call. The loaded and failed callbacks each check
        // isLoading, so the listener fires when the batch is done, whichever callback ends it.
        adLoader = builder.forUnifiedNativeAd(
            object : UnifiedNativeAd.OnUnifiedNativeAdLoadedListener {
                // OnUnifiedNativeAdLoadedListener implementation.
                // You must call adLoader.loadAds(new AdRequest.Builder().build(), numAdsToLoad);
                // to load an ad.
                override fun onUnifiedNativeAdLoaded(ad: UnifiedNativeAd) {
                    // A native ad loaded successfully, check if the ad loader has finished loading
                    // and if so, pass the ads to the listener.
                    mNativeAds.add(ad)

                    if (!adLoader.isLoading()) {
                        nativeAdsListener?.onLoaded(mNativeAds)

                    }
                }
            }).withAdListener(object : AdListener() {
            override fun onAdFailedToLoad(errorCode: Int) {
                // A native ad failed to load, check if the ad loader has finished loading
                // and if so, pass the ads to the listener.
                Log.e(
                    "kid", "The previous native ad failed to load. Attempting to"
                            + " load another."
                )
                if (!adLoader.isLoading()) {
                    nativeAdsListener?.onLoaded(mNativeAds)

                }
            }
        }).build()
        // Load the Native ads.
        adLoader.loadAds(AdRequest.Builder().build(), NUMBER_OF_ADS)
    }

    /**
     * Assigning a view, or null, immediately runs initBanner; null makes it return without
     * loading.
     */
    public var mBanner: AdView? = null
        set(value) {field = value; initBanner()}

    private fun initBanner() {

        if (!enableBanner || mBanner == null) {
            return
        }

        Log.d("kid", "Banner Ad - init")

        val request = AdRequest.Builder().build()

        // The request is sent before the listener is attached; the load result below then switches
        // the banner's visibility.
        mBanner?.loadAd(request)
        mBanner?.setAdListener(object : AdListener() {
            override fun onAdImpression() {
                super.onAdImpression()
                Log.d("kid", "Banner Ad - onAdImpression")
            }

            override fun onAdLeftApplication() {
                super.onAdLeftApplication()
                Log.d("kid", "Banner Ad - onAdLeftApplication")
            }

            override fun onAdClicked() {
                super.onAdClicked()
                Log.d("kid", "Banner Ad - onAdClicked")
            }

            override fun onAdFailedToLoad(errorCode: Int) {
                super.onAdFailedToLoad(errorCode)
                // A failed banner is hidden so it leaves no empty space.
                mBanner?.visibility = View.GONE
                Log.d("kid", "Banner Ad - onAdFailedToLoad - " + errorCode)
            }

            override fun onAdClosed() {
                super.onAdClosed()
                Log.d("kid", "Banner Ad - onAdClosed")
            }

            override fun onAdOpened() {
                super.onAdOpened()
                Log.d("kid", "Banner Ad - onAdOpened")
            }

            override fun onAdLoaded() {
                super.onAdLoaded()
                // Shows the banner again after a success, undoing an earlier failure or a
                // showBanner(false).
                mBanner?.visibility = View.VISIBLE
                Log.d("kid", "Banner Ad - onAdLoaded")
            }
        })
    }

    /**
     * Does nothing when no banner has been assigned.
     */
    fun showBanner(show: Boolean) {
        if (show) {
            mBanner?.visibility = View.VISIBLE
        } else {
            mBanner?.visibility = View.GONE
        }
    }

    // Runs after every property above is initialised.
    init {
        // Loading starts during construction, so a nativeAdsListener assigned afterwards only gets
        // the list if it is set before the batch finishes.
        initAdmob();
    }
}
