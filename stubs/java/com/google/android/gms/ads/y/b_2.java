// Stand-in for the Mobile Ads SDK's rewarded ad, which no registry serves: a load always succeeds, and showing a
// loaded ad runs as if it were watched to the end.
package com.google.android.gms.ads.y;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;

public class b_2 {
    private boolean loaded;

    public b_2(Context context, String adUnitId) {
    }

    /** Loads an ad and tells the callback. */
    public void a(AdRequest request, d callback) {
        // Calls back at once, while the SDK calls back after a network load.
        loaded = true;
        callback.a();
    }

    /** Whether an ad is loaded. */
    public boolean a() {
        return loaded;
    }

    /** Shows the loaded ad: it opens, earns its reward and closes. */
    public void a(Activity activity, c_2 callback) {
        loaded = false;
        callback.b();
        callback.a(new a_2());
        callback.a();
    }
}
