/*
 * Checks the daily reminder. Starting MainActivity schedules a repeating wakeup alarm one day
 * ahead, firing the alarm posts a notification that opens MainActivity, and turning
 * pref_notif_daily off removes the alarm on the next start.
 */
package com.dorlalia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class DailyReminderTest {

    @Test
    public void dailyAlarmPostsReminderUnlessTurnedOff() throws Exception {
        Backend.setConfig();
        Activity activity = Backend.startMain().get();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        // 24 * 3600 * 1000 = 86,400,000 ms, one day, and the trigger time may differ from now plus
        // a day only by the test's running time, under a minute.
        assertEquals(24 * 3600 * 1000, alarm.getIntervalMs());
        assertTrue(Math.abs(alarm.getTriggerAtMs() - System.currentTimeMillis() - 24 * 3600 * 1000) < 60000);

        alarms.fireAlarm(alarm);
        // The receiver runs on the main looper, so the looper must idle before the notification
        // exists.
        shadowOf(Looper.getMainLooper()).idle();
        Notification reminder = TimerTest.notifications(activity).get(0);
        assertEquals("FREE BitCoins", shadowOf(reminder).getContentTitle());
        assertEquals(MainActivity.class.getName(),
                shadowOf(reminder.contentIntent).getSavedIntent().getComponent().getClassName());

        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("pref_notif_daily", false).commit();
        // A new activity reads the turned-off preference and cancels the alarm, leaving none
        // scheduled.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }
}
