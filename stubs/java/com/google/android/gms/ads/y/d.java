// Stand-in for the Mobile Ads SDK's rewarded ad load callback, which no registry serves.
package com.google.android.gms.ads.y;

public abstract class d {
    /** The ad loaded. */
    public void a() {
    }

    /** The ad failed to load. */
    public void a(int errorCode) {
    }
}
