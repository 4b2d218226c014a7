/*
 * Handles incoming Firebase Cloud Messaging messages. A message with a notification part becomes a
 * system notification whose tap opens LoginActivity with the data payload as extras, while a
 * data-only message carrying a "url" entry is passed to WakeLockFactory.openUrl. FCM calls this
 * for notification messages only while the app is in the foreground.
 */
package com.ralnovik.lottogram.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.ralnovik.lottogram.R;
import com.ralnovik.lottogram.activity.LoginActivity;

import app.util.WakeLockFactory;

public class MyFirebaseMessagingService extends FirebaseMessagingService {


    /**
     * With getNotification(), shows a notification that opens LoginActivity with each getData()
     * entry as a String extra. Without it, only a "url" entry is acted on.
     */
    @Override
    public void onMessageReceived(RemoteMessage message) {
        if (message.getNotification() != null) {
            NotificationManager mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

            Intent i = new Intent(this, LoginActivity.class);
            if (message.getData() != null) {
                for (String key :
                        message.getData().keySet()) {
                    i.putExtra(key,
                            message.getData().get(key));
                }
            }
            PendingIntent pendingIntent =
                    PendingIntent.getActivity(this,
                            0, i, PendingIntent.FLAG_UPDATE_CURRENT);
            NotificationCompat.Builder builder =
                    new NotificationCompat.Builder(this, "nci");
            builder.setSmallIcon(R.drawable.ic_notification_logo);
            builder.setContentTitle(message.getNotification().getTitle());
            builder.setContentText(message.getNotification().getBody());
            builder.setPriority(0);
            // Tapping dismisses the notification.
            builder.setAutoCancel(true);
            builder.setContentIntent(pendingIntent);
            // The id is always 123, so a new message replaces the one already shown instead of
            // stacking.
            mNM.notify(123, builder.build());
        } else if (message.getData() != null &&
                message.getData().get("url") != null) {
            WakeLockFactory.openUrl(message.getData().get("url"), this);
        }
    }
}
