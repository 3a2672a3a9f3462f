package com.dorlalia;

import static com.dorlalia.HomeScreenTest.text;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;

import com.nativex.monetization.MonetizationManager;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.supersonic.mediationsdk.sdk.SupersonicFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class OfferWallTest {

    static Activity start(Object... config) throws Exception {
        Backend.setConfig(config);
        final Activity activity = Backend.startMain().get();
        Backend.waitFor(() -> text(activity, R.id.balanceText).equals("Current Balance: 0 Satoshi"));
        return activity;
    }

    /** Waits for the user's one Balance row on the server and checks it. */
    static void assertCredited(String source, int value) throws Exception {
        Backend.waitFor(() -> ParseUser.getCurrentUser().getRelation("Balance").getQuery().count() == 1);
        ParseObject balance = ParseUser.getCurrentUser().getRelation("Balance").getQuery().getFirst();
        assertEquals(source + ":" + value, balance.getString("source") + ":" + balance.getInt("value"));
    }

    @Test
    public void supersonicCreditsWithinLimitsAreAdded() throws Exception {
        Activity activity = start("supersonic_offers", 1);
        for (int credits : new int[] {0, 150001, 250}) {
            SupersonicFactory.getInstance().earnOfferwallCredits(credits);
            activity.findViewById(R.id.supersonicOfferBtn).performClick();
        }
        assertEquals("Congratulation! 250 Satoshi added to your balance!", ShadowToast.getTextOfLatestToast());
        assertEquals("Current Balance: 250 Satoshi", text(activity, R.id.balanceText));
        assertCredited("supersonic", 250);
    }

    @Test
    public void nativexRedeemsRewardsOnceAnOfferIsDismissed() throws Exception {
        Activity activity = start("supersonic_offers", 0, "nativex_offers", 1);
        assertEquals(View.GONE, activity.findViewById(R.id.supersonicOfferBtn).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.supersonicText).getVisibility());

        MonetizationManager.expireAds();
        activity.findViewById(R.id.nativexBtn).performClick();
        assertEquals("No availble offers right now. Please try again later.", ShadowToast.getTextOfLatestToast());

        MonetizationManager.earnReward(300);
        MonetizationManager.earnReward(0);
        activity.findViewById(R.id.nativexBtn).performClick();
        assertEquals("Current Balance: 300 Satoshi", text(activity, R.id.balanceText));
        assertCredited("nativex", 300);
    }
}
