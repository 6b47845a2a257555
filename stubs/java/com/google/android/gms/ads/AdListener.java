// Stand-in for the Mobile Ads SDK's ad listener, which no registry serves, under the names the app calls.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void k() {
    }

    /** The ad loaded. */
    public void d() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void c() {
    }

    public void e() {
    }

    public void a() {
    }
}
