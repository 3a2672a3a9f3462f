/*
 * Posts the daily reminder notification when the alarm broadcast arrives, and tapping the
 * notification opens MainActivity.
 */
package com.dorlalia.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.dorlalia.MainActivity;
import com.dorlalia.R;

public class AlarmReceiver extends BroadcastReceiver {

    /**
     * One fixed id means each new reminder replaces the one still shown instead of stacking.
     */
    private static final int NOTIFICATION_ID = Integer.MAX_VALUE;

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent notificationIntent = new Intent(context, MainActivity.class);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses a single pending intent and updates it if
        // it already exists.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        Notification notification = new NotificationCompat.Builder(context)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle("FREE BitCoins")
                .setContentText("Come back and collect your free bitcoins today!")
                .setContentIntent(contentIntent)
                .build();
        // Auto-cancel removes the notification once the user taps it.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(NOTIFICATION_ID, notification);
    }
}
