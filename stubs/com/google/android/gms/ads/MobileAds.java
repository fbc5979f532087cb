// Stand-in for the Google Mobile Ads SDK (not served here): only the members the app calls; nothing ever loads.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    public static void initialize(Context context, String applicationCode) {
    }
}
