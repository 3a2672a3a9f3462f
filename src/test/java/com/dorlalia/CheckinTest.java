/*
 * Tests the check-in button against the live server: crediting the check-in payout, starting the
 * 30-minute timer, saving the user's fields, offering a video afterwards, reloading the balance
 * when the save fails, and asking for a rating on the fifth check-in. Each test first sets Config
 * and starts a new user whose timer shows Ready!.
 */
package com.dorlalia;

import static com.dorlalia.HomeScreenTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.parse.ParseUser;
import com.parse.ServerSwitch;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class CheckinTest {

    /**
     * Payouts of 40 and 150 let the assertions tell the check-in and video credits apart, and the
     * Ready! check confirms that a new user can check in at once.
     */
    static Activity startReady() throws Exception {
        Backend.setConfig("checkin_payout", 40, "video_payout", 150);
        Activity activity = Backend.startMainLoaded().get();
        assertEquals("Ready!", text(activity, R.id.textTimer));
        return activity;
    }

    @Test
    public void checkinCreditsPayoutStartsTimerAndOffersVideo() throws Exception {
        final Activity activity = startReady();
        activity.findViewById(R.id.checkinBtn).performClick();

        assertEquals("Current Balance: 40 Satoshi", text(activity, R.id.balanceText));
        assertFalse(activity.findViewById(R.id.checkinBtn).isEnabled());
        assertTrue(activity.findViewById(R.id.videoBtn).isEnabled());
        // After one second of looper time the timer shows just under 30 minutes, or 30:00 if it
        // has not ticked yet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(text(activity, R.id.textTimer).matches("29:5\\d|30:00"));
        // The rater counter in the default preferences goes from 0 to 1 with this first check-in.
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(activity).getInt("rater", 0));

        final String userId = ParseUser.getCurrentUser().getObjectId();
        // The save runs in the background, so the server's user row is polled until the timer
        // start, the zeroed video count and the Balance relation are all stored.
        Backend.waitFor(() -> {
            JSONObject user = Backend.call("GET", "/users/" + userId, null);
            return user.optLong("start_timer") > 0 && user.has("videos_watched")
                    && user.has("Balance") && user.getInt("videos_watched") == 0;
        });
        assertEquals("checkin:40 ", Backend.credited(1));

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("You collected 40 Satoshi! Watch a video to get 150 Satoshi more.", shadowOf(dialog).getMessage().toString());
        // The positive button clicks the video button, so the balance becomes 40 + 150 = 190.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Current Balance: 190 Satoshi", text(activity, R.id.balanceText));
    }

    @Test
    public void failedSaveReloadsTheBalanceFromTheServer() throws Exception {
        final Activity activity = startReady();
        // Pointed at a failing address with a 1 ms retry delay, the check-in save fails quickly,
        // and the finally block restores the live server with its 1000 ms delay so later tests run
        // normally.
        String liveServer = ServerSwitch.pointAt("http://localhost:9/parse/", 1);
        try {
            activity.findViewById(R.id.checkinBtn).performClick();
            Backend.waitFor(() -> "Error retrieving coins balance. Trying again.".equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            ServerSwitch.pointAt(liveServer, 1000);
        }
        // Once the live server is back, the balance reloads as 0 and drops the 40 shown locally.
        Backend.waitFor(() -> text(activity, R.id.balanceText).equals("Current Balance: 0 Satoshi"));
    }

    @Test
    public void fifthCheckinAsksForRating() throws Exception {
        Activity activity = startReady();
        // A stored count of 4 earlier check-ins makes this click the fifth, which shows the rating
        // dialog.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putInt("rater", 4).commit();
        activity.findViewById(R.id.checkinBtn).performClick();

        assertEquals("Rate this app", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }
}
