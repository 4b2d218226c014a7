/*
 * Application class that stores itself in a static field in onCreate so static helpers can reach a
 * Context, then starts Firebase, the Facebook SDK and the remote-config defaults, registers two
 * notification channels on Android O and later, and starts LottogramService. getContext,
 * getCachedAccountNames and getFirebaseDatabase depend on that onCreate having run, because before
 * it instance is null.
 */
package com.ralnovik.lottogram.app;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;

import com.facebook.FacebookSdk;
import com.google.firebase.FirebaseApp;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.ralnovik.lottogram.R;
import com.ralnovik.lottogram.service.LottogramService;

import java.util.ArrayList;
import java.util.List;

public class App extends Application {
    private static App instance;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first, so anything the SDK setup or the started service calls through getContext
        // already gets this instance.
        instance = this;
        FirebaseApp.initializeApp(this);
        FacebookSdk.sdkInitialize(this);
        FirebaseRemoteConfig.getInstance().setDefaultsAsync(R.xml.remote_config_defaults);
        // NotificationChannel exists only from API 26, so older versions skip the channel setup.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = getSystemService(NotificationManager.class);
            manager.createNotificationChannel(new NotificationChannel("nci",
                    getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
            // Low importance makes this channel's notifications silent.
            manager.createNotificationChannel(new NotificationChannel("cfn",
                    getString(R.string.foregroundNotification), NotificationManager.IMPORTANCE_LOW));
        }
        startService(new Intent(this, LottogramService.class));
    }

    public static Context getContext() {
        return instance;
    }

    public static void reportException(Throwable e) {
        FirebaseCrashlytics.getInstance().recordException(e);
    }

    /**
     * The names of the Google accounts on the device, usually e-mail addresses.
     */
    public static List<String> getCachedAccountNames() {
        List<String> names = new ArrayList<>();
        // Only accounts of type com.google are read; with none on the device the list comes back
        // empty.
        for (Account account : AccountManager.get(instance).getAccountsByType("com.google")) {
            names.add(account.name);
        }
        return names;
    }

    public static DatabaseReference getFirebaseDatabase() {
        return FirebaseDatabase.getInstance().getReference();
    }

    public String getMoviesFolderPath() {
        // The app's own Movies folder on external storage; ShareVideoTest reads the story and
        // timeline videos from here.
        return getExternalFilesDir(Environment.DIRECTORY_MOVIES).getAbsolutePath();
    }
}
