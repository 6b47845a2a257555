// Stand-in for the Mobile Ads SDK's interstitial, which no registry serves: a load marks it loaded and calls
// no listener back (the app's listener would show, reload and be called again without end); showing uses it up.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {
    private boolean loaded;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    /**
     * Drops the listener, while the SDK's InterstitialAd keeps it for ad events.
     */
    public void setAdListener(AdListener adListener) {
    }

    public void loadAd(AdRequest request) {
        loaded = true;
    }

    /** Whether an ad is loaded. */
    public boolean b() {
        return loaded;
    }

    /** Shows the loaded ad. */
    public void c() {
        loaded = false;
    }
}
