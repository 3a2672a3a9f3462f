// Plain stand-in for the Heyzap ad network SDK: an incentivized ad is available once fetched;
// displaying it uses it up and reports to the listener that the user watched it to the end.
package com.heyzap.sdk.ads;

import android.app.Activity;

public class IncentivizedAd {

    private static HeyzapAds.OnIncentiveResultListener listener;
    private static boolean available;

    public static void setOnIncentiveResultListener(HeyzapAds.OnIncentiveResultListener resultListener) {
        listener = resultListener;
    }

    public static void fetch() {
        // Available at once here; the real SDK loads over the network.
        available = true;
    }

    public static boolean isAvailable() {
        return available;
    }

    public static void display(Activity activity) {
        if (available) {
            available = false;
            if (listener != null) {
                listener.onComplete("default");
            }
        }
    }
}
