package com.zenvitor.fuzzy.picquiz

import android.app.Application
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd

/**
 * Holds the interstitial that the games show every sixth level and at the result.
 */
class MyApplication : Application() {
    private lateinit var interstitialAd: InterstitialAd

    override fun onCreate() {
        super.onCreate()
        interstitialAd = InterstitialAd(this)
        interstitialAd.loadAd(AdRequest.Builder().build())
    }

    /**
     * Shows the interstitial when one is ready; otherwise, and after it is used, another is loaded.
     */
    fun displayInterstitial() {
        if (interstitialAd.isLoaded) {
            interstitialAd.show()
        } else {
            interstitialAd.loadAd(AdRequest.Builder().build())
        }
    }
}
