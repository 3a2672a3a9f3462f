// Plain stand-in for the NativeX monetization SDK: a placement is ready once fetched; showing it uses it up
// and reports VIDEO_COMPLETED, then DISMISSED; a test's call can expire the fetched ads.
// Rewards are only those a test's own call earned, redeemed once.
package com.nativex.monetization;

import android.app.Activity;

import com.nativex.monetization.business.reward.Reward;
import com.nativex.monetization.communication.RedeemRewardData;
import com.nativex.monetization.enums.AdEvent;
import com.nativex.monetization.enums.NativeXAdPlacement;
import com.nativex.monetization.listeners.OnAdEvent;
import com.nativex.monetization.listeners.RewardListener;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MonetizationManager {

    private static final Set<String> readyPlacements = new HashSet<String>();
    private static List<Reward> earnedRewards = new ArrayList<Reward>();
    private static RewardListener rewardListener;

    public static void earnReward(double amount) {
        earnedRewards.add(new Reward(amount));
    }

    public static void expireAds() {
        readyPlacements.clear();
    }

    public static boolean isAdReady(NativeXAdPlacement placement) {
        return isAdReady(placement.toString());
    }

    public static boolean isAdReady(String placement) {
        return readyPlacements.contains(placement);
    }

    public static void fetchAd(Activity activity, NativeXAdPlacement placement, OnAdEvent listener) {
        fetchAd(activity, placement.toString(), listener);
    }

    public static void fetchAd(Activity activity, String placement, OnAdEvent listener) {
        readyPlacements.add(placement);
    }

    public static void showReadyAd(Activity activity, NativeXAdPlacement placement, OnAdEvent listener) {
        showReadyAd(activity, placement.toString(), listener);
    }

    /**
     * Shows nothing and ignores the activity: a fetched placement is used up and the listener
     * hears VIDEO_COMPLETED, then DISMISSED, at once on the caller's thread, whereas the NativeX
     * SDK first displays the ad to the user.
     */
    public static void showReadyAd(Activity activity, String placement, OnAdEvent listener) {
        if (readyPlacements.remove(placement)) {
            listener.onEvent(AdEvent.VIDEO_COMPLETED, "");
            listener.onEvent(AdEvent.DISMISSED, "");
        }
    }

    public static void setRewardListener(RewardListener listener) {
        rewardListener = listener;
    }

    public static void redeemRewards() {
        if (rewardListener != null && !earnedRewards.isEmpty()) {
            RedeemRewardData data = new RedeemRewardData(earnedRewards);
            earnedRewards = new ArrayList<Reward>();
            rewardListener.onRedeem(data);
        }
    }
}
