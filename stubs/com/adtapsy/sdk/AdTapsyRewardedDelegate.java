// Plain stand-in for the AdTapsy ad network SDK's rewarded delegate.
package com.adtapsy.sdk;

public interface AdTapsyRewardedDelegate {

    void onRewardEarned(int amount);
}
