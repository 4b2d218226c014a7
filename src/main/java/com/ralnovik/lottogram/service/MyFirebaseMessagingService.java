package com.ralnovik.lottogram.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.ralnovik.lottogram.R;
import com.ralnovik.lottogram.activity.LoginActivity;

import lib.core.util.WakeLockFactory;

public class MyFirebaseMessagingService extends FirebaseMessagingService {


    /**
     * With t1(), shows a notification that opens LoginActivity with each s1() entry as a String
     * extra. Without it, only a "url" entry is acted on.
     */
    @Override
    public void onMessageReceived(RemoteMessage message) {
        if (message.t1() != null) {
            NotificationManager mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

            Intent i = new Intent(this, LoginActivity.class);
            if (message.s1() != null) {
                for (String key :
                        message.s1().keySet()) {
                    i.putExtra(key,
                            (String) message.s1().get(key));
                }
            }
            PendingIntent pendingIntent =
                    PendingIntent.getActivity(this,
                            0, i, PendingIntent.FLAG_UPDATE_CURRENT);
            NotificationCompat.Builder builder =
                    new NotificationCompat.Builder(this, "nci");
            builder.u(R.drawable.ic_notification_logo);
            builder.k(message.t1().c());
            builder.j(message.t1().a());
            builder.s(0);
            builder.f(true);
            builder.i(pendingIntent);
            // The fixed id 123 means a new message replaces the previous notification.
            mNM.notify(123, builder.b());
        } else if (message.s1() != null &&
                message.s1().get("url") != null) {
            WakeLockFactory.openUrl((String) message.s1().get("url"), this);
        }
    }
}
