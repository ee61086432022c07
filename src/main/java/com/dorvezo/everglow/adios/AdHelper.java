package com.dorvezo.everglow.adios;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not rebuilt here: the screens' ad calls run, and the ad
 * layout stays empty.
 */
public final class AdHelper {

    private AdHelper() {
    }

    public static void attachAd(Activity activity, LinearLayout adLayout) {
    }

    public static void onActivityRestart() {
    }
}
