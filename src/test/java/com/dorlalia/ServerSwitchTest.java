/*
 * Tests how MainActivity handles the server's Config: the maintenance and source dialogs, the
 * payouts shown for an older stored version, and failed requests. When a request fails, the
 * activity finishes, retries the balance off the main thread, stops retrying once destroyed, and
 * keeps a Config it had already loaded. Failures come from pointing the SDK at a failing address,
 * and each test undoes this in a finally block.
 */
package com.dorlalia;

import static com.dorlalia.HomeScreenTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.parse.ServerSwitch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ServerSwitchTest {

    /**
     * Lists the titles of the dialogs shown so far, in order, each followed by a space, and casts
     * every dialog to AlertDialog, so any other dialog type would throw.
     */
    static String dialogTitles() {
        StringBuilder titles = new StringBuilder();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            titles.append(shadowOf((AlertDialog) dialog).getTitle()).append(' ');
        }
        return titles.toString();
    }

    @Test
    public void maintenanceAndChangedSourceShowTheirDialogs() throws Exception {
        Backend.setConfig("maintenance", 1, "source", 7);
        Activity activity = Backend.startMain().get();
        // One start shows the loading dialog, the update dialog and two maintenance dialogs, and
        // the changed source 7 is saved to the preferences.
        assertEquals("Loading... Update Maintenance Maintenance ", dialogTitles());
        assertEquals(7, PreferenceManager.getDefaultSharedPreferences(activity).getInt("source", 0));

        Robolectric.buildActivity(MainActivity.class).setup();
        // On the second start the source already matches the stored 7, so no Update dialog is
        // added, only the loading and maintenance dialogs.
        assertEquals("Loading... Update Maintenance Maintenance Loading... Maintenance Maintenance ", dialogTitles());
    }

    @Test
    public void oldVersionKeepsOldPayoutsAndFailedConfigEndsTheActivity() throws Exception {
        Backend.setConfig();
        // With vcode_3 stored as 12, the screen shows a check-in payout of 20 and 5 videos at 200
        // each (5 × 200 = 1000), not the values from the server's Config.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putInt("vcode_3", 12).commit();
        Activity activity = Backend.startMainLoaded().get();
        assertEquals("Check-in every 30 minutes to collect 20 Satoshi", text(activity, R.id.checkinText));
        assertEquals("Get 1000 Satoshi every 30 minutes. Watch up to 5 videos (200 Satoshi each)", text(activity, R.id.videoRewardText));

        String liveServer = ServerSwitch.pointAt("http://localhost:9/parse/", 1);
        try {
            ActivityController<MainActivity> offline = Robolectric.buildActivity(MainActivity.class).setup();
            // When Config cannot be fetched the activity finishes at once, yet its screen still
            // shows a check-in payout of 10.
            assertTrue(offline.get().isFinishing());
            assertEquals("Check-in every 30 minutes to collect 10 Satoshi", text(offline.get(), R.id.checkinText));
            Backend.waitFor(() -> "Error retrieving coins balance. Trying again.".equals(ShadowToast.getTextOfLatestToast()));

            // The next retry's queries take seconds to fail, off the UI thread.
            ServerSwitch.pointAt("http://localhost:9/parse/", 300);
            final int tries = ShadowToast.shownToastCount();
            long start = System.currentTimeMillis();
            // Looper time moves one second while the retry's slow queries run in the background,
            // so the main thread comes back within 3 s.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertTrue(System.currentTimeMillis() - start < 3000);
            Backend.waitFor(() -> ShadowToast.shownToastCount() == tries + 1);

            // Retries end with the screen.
            ServerSwitch.pointAt("http://localhost:9/parse/", 1);
            // After destroy, at most one retry that is already under way may still show a toast
            // during the next three seconds.
            offline.pause().stop().destroy();
            int last = ShadowToast.shownToastCount();
            for (int i = 0; i < 3; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
                Thread.sleep(200);
            }
            assertTrue(ShadowToast.shownToastCount() <= last + 1);
        } finally {
            ServerSwitch.pointAt(liveServer, 1000);
        }
    }

    @Test
    public void failedConfigReloadKeepsTheLoadedConfig() throws Exception {
        Backend.setConfig("checkin_payout", 40);
        ActivityController<MainActivity> controller = Backend.startMainLoaded();
        String liveServer = ServerSwitch.pointAt("http://localhost:9/parse/", 1);
        try {
            // Pause and resume reload Config while the server fails, and the later check-in still
            // credits the 40 loaded before.
            controller.pause().resume();
        } finally {
            ServerSwitch.pointAt(liveServer, 1000);
        }
        controller.get().findViewById(R.id.checkinBtn).performClick();
        assertEquals("Current Balance: 40 Satoshi", text(controller.get(), R.id.balanceText));
    }
}
