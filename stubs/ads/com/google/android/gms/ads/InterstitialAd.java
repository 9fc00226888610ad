/*
 * Ads stand-in: Google Mobile Ads' full-screen interstitial, with only the members this app calls.
 * There is no ad server here: a request is logged and no ad is ever loaded or shown.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public final class InterstitialAd {
    public InterstitialAd(Context context) {
    }

    public void loadAd(AdRequest request) {
        Log.i("Ads", "interstitial requested; no ad server, so none loads");
    }

    public boolean isLoaded() {
        return false;
    }

    public void show() {
    }
}
