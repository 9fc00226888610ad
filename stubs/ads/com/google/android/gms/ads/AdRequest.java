/*
 * Ads stand-in: Google Mobile Ads' AdRequest, with only the members this app calls. There is no ad
 * server here, so a request carries nothing.
 */
package com.google.android.gms.ads;

public final class AdRequest {
    private AdRequest() {
    }

    public static final class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
