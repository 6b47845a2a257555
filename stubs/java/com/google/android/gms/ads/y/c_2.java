// Stand-in for the Mobile Ads SDK's rewarded ad callback, which no registry serves.
package com.google.android.gms.ads.y;

public abstract class c_2 {
    /** The ad opened. */
    public void b() {
    }

    /** The user earned the reward. */
    public void a(a_2 rewardItem) {
    }

    /** The ad closed. */
    public void a() {
    }

    /** The ad failed to show. */
    public void a(int errorCode) {
    }
}
