// Plain stand-in for the NativeX monetization SDK's reward listener.
package com.nativex.monetization.listeners;

import com.nativex.monetization.communication.RedeemRewardData;

public interface RewardListener {

    void onRedeem(RedeemRewardData data);
}
