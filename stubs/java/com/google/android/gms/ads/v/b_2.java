// Stand-in for the Mobile Ads SDK's initialization status, which no registry serves.
package com.google.android.gms.ads.v;

public class b_2 {
}
