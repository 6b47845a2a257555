// Stand-in for the Mobile Ads SDK's reward item, which no registry serves.
package com.google.android.gms.ads.y;

public class a_2 {
}
