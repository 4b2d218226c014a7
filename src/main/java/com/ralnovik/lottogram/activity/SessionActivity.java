/*
 * Base activity whose subclasses all share one signed-in profile, kept in a static field, so each
 * screen sees whatever setSession last stored for as long as the process lives. onCreate checks
 * requiresSession and whether that profile has an api, then calls redirectToLogin, which
 * subclasses may override; the default opens LoginActivity and finishes. setProgressVisible adds a
 * centered spinner over the content on first use and only toggles it afterward. attached follows
 * the window attach and detach callbacks.
 */
package com.ralnovik.lottogram.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;

import com.ralnovik.lottogram.domain.UserProfile;

import app.common.ads.network.AdCallbacks;
import app.common.ads.network.AdNetwork;
import app.common.ads.network.AdUnit;

/**
 * Base of the app's screens: holds the signed-in profile for all of them, shows a progress
 * spinner over the content and sends to the login screen when a session is needed and missing.
 */
public abstract class SessionActivity extends AppCompatActivity {
    /**
     * Static, so every activity instance reads and replaces the same profile; getSession fills it
     * lazily with a blank one.
     */
    private static UserProfile session;
    private ProgressBar progress;
    private boolean attached;

    protected boolean requiresSession() {
        return false;
    }

    protected void redirectToLogin(final Intent intent, final Bundle savedInstanceState) {
        startActivity(new Intent(this, LoginActivity.class));
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The redirect does not end onCreate early, so a subclass's code after its super.onCreate
        // call still runs on a screen that is already finishing.
        if (requiresSession() && getSession().getApi() == null) {
            redirectToLogin(getIntent(), savedInstanceState);
        }
    }

    /**
     * The signed-in profile; before a sign-in, a blank profile without api.
     */
    public UserProfile getSession() {
        if (session == null) {
            session = new UserProfile();
        }
        return session;
    }

    protected void setSession(UserProfile profile) {
        session = profile;
    }

    public void setProgressVisible(boolean visible) {
        if (progress == null) {
            // Made once per activity on first call; later calls reuse it, so addContentView adds
            // only one spinner.
            progress = new ProgressBar(this);
            addContentView(progress, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        }
        progress.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public boolean isAttached() {
        return attached;
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        attached = true;
    }

    @Override
    public void onDetachedFromWindow() {
        // Cleared before the superclass call, so isAttached is already false while detaching goes
        // on.
        attached = false;
        super.onDetachedFromWindow();
    }

    public void showAd(AdCallbacks.RewardedAdCallback callback, AdUnit unit, AdUnit.AdType type) {
        AdNetwork.showRewarded(this, unit, type, callback);
    }
}
