// Stand-in for the Mobile Ads SDK's entry point, which no registry serves: starting it always succeeds.
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.v.b_2;
import com.google.android.gms.ads.v.c_2;

public class MobileAds {

    /** Starts the SDK and tells the listener it is ready. */
    public static void a(Context context, c_2 listener) {
        // Called at once, while the SDK calls back after initializing.
        listener.a(new b_2());
    }

    /** Starts the SDK with an app id. */
    public static void a(Context context, String appId) {
    }
}
