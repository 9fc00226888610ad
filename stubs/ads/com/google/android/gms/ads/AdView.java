/*
 * Ads stand-in: Google Mobile Ads' banner view, usable in layouts, with only the members this app
 * calls. There is no ad server here: a request is logged and no ad is ever delivered.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    private AdListener adListener;

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AdListener getAdListener() {
        return adListener;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest request) {
        Log.i("Ads", "banner requested; no ad server, so none loads");
    }

    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
    }
}
