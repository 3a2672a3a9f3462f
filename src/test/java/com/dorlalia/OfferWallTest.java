/*
 * Tests the two offer walls: credits a wall reports are added to the balance and saved as a
 * Balance row whose source is the wall's name. start sets Config from key/value pairs and starts a
 * new user with the balance loaded.
 */
package com.dorlalia;

import static com.dorlalia.HomeScreenTest.text;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;

import com.nativex.monetization.MonetizationManager;
import com.supersonic.mediationsdk.sdk.SupersonicFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;


@RunWith(RobolectricTestRunner.class)
public class OfferWallTest {

    static Activity start(Object... config) throws Exception {
        Backend.setConfig(config);
        return Backend.startMainLoaded().get();
    }

    @Test
    public void supersonicCreditsWithinLimitsAreAdded() throws Exception {
        Activity activity = start("supersonic_offers", 1);
        // 0 and 150001 are both refused, so only 250 is credited, and the toast, the balance and
        // the single saved row all show 250.
        for (int credits : new int[] {0, 150001, 250}) {
            SupersonicFactory.getInstance().earnOfferwallCredits(credits);
            activity.findViewById(R.id.supersonicOfferBtn).performClick();
        }
        assertEquals("Congratulation! 250 Satoshi added to your balance!", ShadowToast.getTextOfLatestToast());
        assertEquals("Current Balance: 250 Satoshi", text(activity, R.id.balanceText));
        assertEquals("supersonic:250 ", Backend.credited(1));
    }

    @Test
    public void nativexRedeemsRewardsOnceAnOfferIsDismissed() throws Exception {
        Activity activity = start("supersonic_offers", 0, "nativex_offers", 1);
        // With supersonic_offers set to 0 the button is hidden, but its text stays visible.
        assertEquals(View.GONE, activity.findViewById(R.id.supersonicOfferBtn).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.supersonicText).getVisibility());

        // With the ads expired, the click shows the no-offers toast instead of opening an offer.
        MonetizationManager.expireAds();
        activity.findViewById(R.id.nativexBtn).performClick();
        assertEquals("No availble offers right now. Please try again later.", ShadowToast.getTextOfLatestToast());

        MonetizationManager.earnReward(300);
        // The reward of 0 is not added, so only 300 reaches the balance and the server.
        MonetizationManager.earnReward(0);
        activity.findViewById(R.id.nativexBtn).performClick();
        assertEquals("Current Balance: 300 Satoshi", text(activity, R.id.balanceText));
        assertEquals("nativex:300 ", Backend.credited(1));
    }
}
