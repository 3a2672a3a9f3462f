/*
 * Tests the 30-minute check-in countdown. A user whose saved start_timer lies the given number of
 * seconds in the past is opened again. The screen counts down to Ready!, enables check-in,
 * disables videos and saves timerReady, and it posts a notification that opens MainActivity only
 * if pref_notif_checkin is on. The daily reminder test also uses notifications.
 */
package com.dorlalia;

import static com.dorlalia.HomeScreenTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.parse.ParseUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TimerTest {

    /** Opens the home screen again for a user whose last check-in was the given number of seconds ago. */
    static Activity openCheckedInSecondsAgo(double seconds, boolean notify) throws Exception {
        Activity first = Backend.startMain().get();
        // The preference is written before the second activity starts so that the second activity
        // reads it.
        PreferenceManager.getDefaultSharedPreferences(first).edit().putBoolean("pref_notif_checkin", notify).commit();
        // The timer starts the given seconds before now, so 1796 s leaves 1800 − 1796 = 4 s of a
        // 30-minute timer.
        ParseUser.getCurrentUser().put("start_timer", System.currentTimeMillis() - (long) (seconds * 1000));
        ParseUser.getCurrentUser().save();
        // A second activity is built so that it reads the start_timer just saved on the user.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static List<Notification> notifications(Activity activity) {
        return shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void countsDownThenReadyWithNotification() throws Exception {
        Activity activity = openCheckedInSecondsAgo(1796, true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // With about 4 s left and up to a second of looper time passed, the timer shows between
        // 00:01 and 00:04.
        assertTrue(text(activity, R.id.textTimer).matches("00:0[1-4]"));
        assertFalse(activity.findViewById(R.id.checkinBtn).isEnabled());
        assertTrue(notifications(activity).isEmpty());

        // The remaining time is measured from a wall-clock start, so real time has to pass, and
        // 4.1 s more carries the timer past zero.
        Thread.sleep(4100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("Ready!", text(activity, R.id.textTimer));
        assertTrue(activity.findViewById(R.id.checkinBtn).isEnabled());
        assertFalse(activity.findViewById(R.id.videoBtn).isEnabled());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("timerReady", false));
        Notification notification = notifications(activity).get(0);
        assertEquals("FREE BitCoins Waiting", shadowOf(notification).getContentTitle());
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void readyWithoutNotificationWhenTurnedOff() throws Exception {
        // 1801 s is already past 30 minutes, so the screen is ready at once, and with the
        // preference off no notification is posted.
        Activity activity = openCheckedInSecondsAgo(1801, false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("Ready!", text(activity, R.id.textTimer));
        assertTrue(notifications(activity).isEmpty());
    }
}
