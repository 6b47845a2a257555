// Stand-in for the Mobile Ads SDK's initialization listener, which no registry serves.
package com.google.android.gms.ads.v;

public interface c_2 {
    void a(b_2 initializationStatus);
}
