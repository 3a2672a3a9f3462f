// Plain stand-in for the Supersonic ad network SDK: a rewarded video is always available, and showing it
// reports to the listener that the user watched it to the end. Offer wall credits are only those a test's
// own call earned, handed over once by getOfferwallCredits().
package com.supersonic.mediationsdk.sdk;

import com.supersonic.mediationsdk.model.Placement;

public class SupersonicFactory {

    private static final SupersonicFactory instance = new SupersonicFactory();

    private RewardedVideoListener rewardedVideoListener;
    private OfferwallListener offerwallListener;
    private Integer earnedCredits;
    private int totalCredits;

    public static SupersonicFactory getInstance() {
        return instance;
    }

    public void earnOfferwallCredits(int credits) {
        earnedCredits = credits;
    }

    public void setRewardedVideoListener(RewardedVideoListener listener) {
        rewardedVideoListener = listener;
    }

    public void setOfferwallListener(OfferwallListener listener) {
        offerwallListener = listener;
    }

    public boolean isRewardedVideoAvailable() {
        return true;
    }

    /**
     * No video plays here: opened, rewarded and closed fire at once, and onVideoStart and
     * onVideoEnd never fire.
     */
    public void showRewardedVideo() {
        rewardedVideoListener.onRewardedVideoAdOpened();
        rewardedVideoListener.onRewardedVideoAdRewarded(new Placement());
        rewardedVideoListener.onRewardedVideoAdClosed();
    }

    public void getOfferwallCredits() {
        if (earnedCredits != null && offerwallListener != null) {
            int credits = earnedCredits;
            earnedCredits = null;
            totalCredits += credits;
            offerwallListener.onOfferwallAdCredited(credits, totalCredits, false);
        }
    }

    public void showOfferwall() {
        offerwallListener.onOfferwallOpened();
    }
}
