// Plain stand-in for the Heyzap ad network SDK.
package com.heyzap.sdk.ads;

public class HeyzapAds {

    public interface OnIncentiveResultListener {

        void onComplete(String tag);

        void onIncomplete(String tag);
    }
}
