/*
 * Stand-in for the ad network, which is not rebuilt here: loadBannerAd leaves the banner slot
 * empty.
 */
package com.bririria.dev001.aipcaApp;

import android.app.Activity;
import android.widget.LinearLayout;

public class AdHelper {
    public static void loadBannerAd(Activity activity, LinearLayout adLayout, AdConfig.Position position) {
        // No ad network: the slot stays empty.
    }
}
