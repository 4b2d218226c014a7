/*
 * Feeds hand-built FCM bundles to MyFirebaseMessagingService under Robolectric and checks what it
 * leaves behind: either a posted notification with its PendingIntent, or an activity it started.
 */
package com.ralnovik.lottogram.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;
import com.ralnovik.lottogram.activity.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A push message with a notification shows it, opening the login screen with the data;
 * one with only a url opens the url.
 */
@RunWith(RobolectricTestRunner.class)
public class PushNotificationTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Each call builds and creates a new service instance, so no service state carries over
     * between messages.
     */
    private void receive(Bundle message) {
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get()
                .onMessageReceived(new RemoteMessage(message));
    }

    @Test
    public void notificationOpensLoginWithTheData() {
        Bundle message = new Bundle();
        // Setting gcm.n.e to 1 marks the bundle as a notification message, so RemoteMessage
        // exposes gcm.n.title and gcm.n.body through getNotification(). The giveaway key is plain
        // data.
        message.putString("gcm.n.e", "1");
        message.putString("gcm.n.title", "You won");
        message.putString("gcm.n.body", "Open the app to see the prize");
        message.putString("giveaway", "B3xYz");
        receive(message);

        // The service posts the notification under id 123. The saved Intent of its content intent
        // shows which screen opens and with which extras.
        Notification shown = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(123);
        assertEquals("You won", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Open the app to see the prize", shown.extras.getString(Notification.EXTRA_TEXT));
        Intent opens = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(LoginActivity.class.getName(), opens.getComponent().getClassName());
        assertEquals("B3xYz", opens.getStringExtra("giveaway"));
    }

    @Test
    public void urlOnlyMessageOpensTheUrl() {
        Bundle message = new Bundle();
        message.putString("url", "https://www.instagram.com/p/B3xYz/");
        receive(message);

        // With no notification fields, the url is opened at once as an ACTION_VIEW activity, and
        // no notification is posted.
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://www.instagram.com/p/B3xYz/", opened.getDataString());
        assertEquals(0, shadowOf(app.getSystemService(NotificationManager.class)).size());
    }
}
