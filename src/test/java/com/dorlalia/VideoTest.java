package com.dorlalia;

import static com.dorlalia.HomeScreenTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;

import com.nativex.monetization.MonetizationManager;
import com.parse.ParseObject;
import com.parse.ParseUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VideoTest {

    static final String[] NETWORKS = {"adtapsy", "unityads", "heyzap", "supersonic", "nativex"};

    /** Sets Config with only the given network's videos enabled, the given limit and a video payout of 100. */
    static void enableOnly(String network, int maxVideos) throws Exception {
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
        final ActivityController<MainActivity> controller = Backend.startMain();
        Backend.waitFor(() -> text(controller.get(), R.id.balanceText).equals("Current Balance: 0 Satoshi"));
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
            controller.pause().resume();
            if (network.equals("heyzap")) {
                activity.findViewById(R.id.videoBtn).performClick();
                assertEquals("There is no video right now. Try to complete Offers.", ShadowToast.getTextOfLatestToast());
            }
            if (network.equals("nativex")) {
                MonetizationManager.earnReward(120);
            }
            activity.findViewById(R.id.videoBtn).performClick();
        }
        assertEquals("Congratulation! 120 Satoshi added to your balance!", ShadowToast.getTextOfLatestToast());
        assertEquals("Current Balance: 550 Satoshi", text(activity, R.id.balanceText));

        Backend.waitFor(() -> ParseUser.getCurrentUser().getRelation("Balance").getQuery().count() == 6);
        List<ParseObject> balances = ParseUser.getCurrentUser().getRelation("Balance").getQuery().orderByAscending("createdAt").find();
        StringBuilder credited = new StringBuilder();
        for (ParseObject balance : balances) {
            credited.append(balance.getString("source")).append(':').append(balance.getInt("value")).append(' ');
        }
        assertEquals("checkin:30 adtapsy:100 unityads:100 heyzap:100 supersonic:100 nativex:120 ", credited.toString());
    }

    @Test
    public void videosStopAtTheLimit() throws Exception {
        enableOnly("adtapsy", 2);
        Activity activity = checkedIn().get();
        activity.findViewById(R.id.videoBtn).performClick();
        activity.findViewById(R.id.videoBtn).performClick();
        assertFalse(activity.findViewById(R.id.videoBtn).isEnabled());

        activity.findViewById(R.id.videoBtn).performClick();
        assertEquals("Please wait until next checkin.", ShadowToast.getTextOfLatestToast());
        assertEquals("Current Balance: 230 Satoshi", text(activity, R.id.balanceText));
    }
}
