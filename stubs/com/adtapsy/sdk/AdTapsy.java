// Plain stand-in for the AdTapsy ad network SDK: a rewarded video is always ready, and showing it
// reports at once to the rewarded delegate that the user watched it to the end.
package com.adtapsy.sdk;

import android.app.Activity;

public class AdTapsy {

    private static AdTapsyRewardedDelegate rewardedDelegate;

    public static void showInterstitial(Activity activity) {
    }

    public static void setRewardedDelegate(AdTapsyRewardedDelegate delegate) {
        rewardedDelegate = delegate;
    }

    /**
     * Always true here, unlike the real SDK.
     */
    public static boolean isRewardedVideoReadyToShow() {
        return true;
    }

    public static void showRewardedVideo(Activity activity) {
        if (rewardedDelegate != null) {
            rewardedDelegate.onRewardEarned(1);
        }
    }
}
