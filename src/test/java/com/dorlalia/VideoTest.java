/*
 * Tests rewarded videos after a check-in. Each of the five networks credits its finished video as
 * a Balance row named after the network, and the button stops at the max_videos_watched limit.
 * enableOnly sets Config so that a single network is on, and checkedIn starts a loaded user and
 * checks in to unlock the video button.
 */
package com.dorlalia;

import static com.dorlalia.HomeScreenTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;

import com.nativex.monetization.MonetizationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;


@RunWith(RobolectricTestRunner.class)
public class VideoTest {

    static final String[] NETWORKS = {"adtapsy", "unityads", "heyzap", "supersonic", "nativex"};

    /** Sets Config with only the given network's videos enabled, the given limit and a video payout of 100. */
    static void enableOnly(String network, int maxVideos) throws Exception {
        // There are 14 slots: five network/flag pairs fill indexes 0 to 9, and the limit and the
        // payout fill 10 to 13, so adding a network means resizing the array and moving those
        // indexes.
        Object[] changes = new Object[14];
        for (int i = 0; i < NETWORKS.length; i++) {
            changes[2 * i] = NETWORKS[i] + "_enabled";
            changes[2 * i + 1] = NETWORKS[i].equals(network) ? 1 : 0;
        }
        changes[10] = "max_videos_watched";
        changes[11] = maxVideos;
        changes[12] = "video_payout";
        changes[13] = 100;
        Backend.setConfig(changes);
    }

    static ActivityController<MainActivity> checkedIn() throws Exception {
        ActivityController<MainActivity> controller = Backend.startMainLoaded();
        controller.get().findViewById(R.id.checkinBtn).performClick();
        return controller;
    }

    @Test
    public void eachNetworksFinishedVideoIsCredited() throws Exception {
        enableOnly("adtapsy", 10);
        ActivityController<MainActivity> controller = checkedIn();
        Activity activity = controller.get();
        for (String network : NETWORKS) {
            enableOnly(network, 10);
            // Pausing and resuming reloads Config, so the newly enabled network is used.
            controller.pause().resume();
            if (network.equals("heyzap")) {
                // For heyzap the first click finds no video and shows a toast, and the later click
                // plays one.
                activity.findViewById(R.id.videoBtn).performClick();
                assertEquals("There is no video right now. Try to complete Offers.", ShadowToast.getTextOfLatestToast());
            }
            if (network.equals("nativex")) {
                // For nativex the credit is the reported reward of 120, not the video payout.
                MonetizationManager.earnReward(120);
            }
            activity.findViewById(R.id.videoBtn).performClick();
        }
        assertEquals("Congratulation! 120 Satoshi added to your balance!", ShadowToast.getTextOfLatestToast());
        // The default check-in of 30, plus 4 × 100, plus 120 gives 550.
        assertEquals("Current Balance: 550 Satoshi", text(activity, R.id.balanceText));

        assertEquals("checkin:30 adtapsy:100 unityads:100 heyzap:100 supersonic:100 nativex:120 ", Backend.credited(6));
    }

    @Test
    public void videosStopAtTheLimit() throws Exception {
        enableOnly("adtapsy", 2);
        Activity activity = checkedIn().get();
        activity.findViewById(R.id.videoBtn).performClick();
        activity.findViewById(R.id.videoBtn).performClick();
        // After two videos the limit of 2 disables the button, and a third click only shows the
        // wait toast.
        assertFalse(activity.findViewById(R.id.videoBtn).isEnabled());

        activity.findViewById(R.id.videoBtn).performClick();
        assertEquals("Please wait until next checkin.", ShadowToast.getTextOfLatestToast());
        // 30 + 2 × 100 = 230.
        assertEquals("Current Balance: 230 Satoshi", text(activity, R.id.balanceText));
    }
}
