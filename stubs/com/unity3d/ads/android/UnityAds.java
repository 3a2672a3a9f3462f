// Plain stand-in for the Unity Ads SDK: once init ran it has picked a zone and can show an ad;
// showing it reports to the listener that the user watched the video to the end.
package com.unity3d.ads.android;

import android.app.Activity;

public class UnityAds {

    private static IUnityAdsListener listener;
    private static String zone;

    public static void init(Activity activity, String gameId, IUnityAdsListener adsListener) {
        listener = adsListener;
        zone = "defaultZone";
    }

    public static void setDebugMode(boolean debugMode) {
    }

    public static void setTestMode(boolean testMode) {
    }

    public static String getZone() {
        return zone;
    }

    public static boolean setZone(String zoneId) {
        if (zone == null) {
            return false;
        }
        zone = zoneId;
        return true;
    }

    public static boolean canShow() {
        return zone != null;
    }

    public static boolean show() {
        if (zone == null) {
            return false;
        }
        listener.onShow();
        // No video plays here, and onVideoStarted is never called.
        listener.onVideoCompleted(zone, false);
        listener.onHide();
        return true;
    }
}
