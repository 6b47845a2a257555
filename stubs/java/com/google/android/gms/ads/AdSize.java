// Stand-in for the Mobile Ads SDK's banner size, which no registry serves.
package com.google.android.gms.ads;

import android.content.Context;

public class AdSize {
    /** The adaptive banner size for a width in dp. */
    public static AdSize a(Context context, int width) {
        // The width is ignored, while the SDK sizes the banner from it.
        return new AdSize();
    }
}
