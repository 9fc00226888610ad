/*
 * Ads stand-in: Google Mobile Ads' AdListener, with only the callback this app overrides. The
 * stand-in never loads an ad, so it is never called.
 */
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }
}
