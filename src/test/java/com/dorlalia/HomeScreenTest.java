/*
 * Checks what the home screen shows: the Config texts, and a balance that adds the user's Balance
 * rows to the payments for that user only. It also checks that the first anonymous login does not
 * hold up the activity's start. Other tests use text to read a TextView's string.
 */
package com.dorlalia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import com.parse.ParseObject;
import com.parse.ParseUser;
import com.parse.ServerSwitch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {

    /**
     * This throws ClassCastException if the view is not a TextView and NullPointerException if the
     * id is not in the current layout.
     */
    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void showsConfigTextsAndBalanceOfUserAndPayments() throws Exception {
        Backend.setConfig("checkin_payout", 40, "video_payout", 150, "max_videos_watched", 3);
        Backend.startMain();
        ParseUser user = ParseUser.getCurrentUser();
        for (int value : new int[] {25, 75}) {
            ParseObject balance = new ParseObject("Balance");
            balance.put("value", value);
            balance.put("source", "checkin");
            balance.save();
            user.getRelation("Balance").add(balance);
        }
        user.save();
        // The shown balance is 25 + 75 + 500 = 600, because the other user's 9000 payment is left
        // out.
        Backend.addPayment(user.getObjectId(), 500);
        Backend.addPayment("someoneElse", 9000);

        final Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertEquals("Check-in every 30 minutes to collect 40 Satoshi", text(activity, R.id.checkinText));
        // 450 = 3 videos × 150 Satoshi.
        assertEquals("Get 450 Satoshi every 30 minutes. Watch up to 3 videos (150 Satoshi each)", text(activity, R.id.videoRewardText));
        Backend.waitFor(() -> text(activity, R.id.balanceText).equals("Current Balance: 600 Satoshi"));
    }

    @Test
    public void firstStartLogsInWithoutHoldingTheScreen() throws Exception {
        Backend.startMainLoaded();
        // Logging out makes the next start log in again, this time against a failing address with
        // 300 ms retries.
        ParseUser.logOut();
        String liveServer = ServerSwitch.pointAt("http://localhost:9/parse/", 300);
        try {
            long start = System.currentTimeMillis();
            final Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            // setup must return within 3 s because the login runs in the background, and the
            // activity then finishes when the login fails.
            assertTrue(System.currentTimeMillis() - start < 3000);
            Backend.waitFor(activity::isFinishing);
        } finally {
            ServerSwitch.pointAt(liveServer, 1000);
        }
    }
}
