/*
 * Drives sign-in on the launcher screen: a password login and a web-page login each build an
 * AccountSession, and login() hands it to LottogramService together with this activity.
 * pendingProfile holds the profile in flight so that a challenge or a cookie login can reuse its
 * auth and device. onSuccess stores the session and shows the post grid; onError opens the web or
 * code challenge dialog, or shows the message; a passed challenge or finished web page calls
 * login() again.
 */
package com.ralnovik.lottogram.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralnovik.instagramapi.services.exception.InstagramBrowserOnlyChallengeException;
import com.ralnovik.instagramapi.services.exception.InstagramChallengeException;
import com.ralnovik.lottogram.R;
import com.ralnovik.lottogram.domain.AccountSession;
import com.ralnovik.lottogram.domain.UserProfile;
import com.ralnovik.lottogram.service.LottogramService;

import app.api.request.ApiClient;
import app.dialog.ChallengeDialog;
import app.dialog.WebChallengeDialog;
import app.login.InstagramLoginTask;
import app.login.webview.InstagramWebViewClient;
import app.media.DeviceIntegrity;
import app.ui.adapter.MediaAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import okhttp3.Cookie;
import okhttp3.HttpUrl;

/**
 * The launcher: signs in with a username and password or on Instagram's web page, passes the
 * login challenges, and once signed in shows the user's posts.
 */
public class LoginActivity extends SessionActivity implements InstagramLoginTask.Callback,
        WebChallengeDialog.WebChallengeListener, InstagramWebViewClient.Callback {
    private static final String INSTAGRAM = "https://www.instagram.com/";

    private View loginForm;
    private TextView loginStatus;
    private View logoutButton;
    private WebView webView;
    private RecyclerView mediaGrid;
    /**
     * The profile being signed in, kept so a challenge can carry on with it.
     */
    private UserProfile pendingProfile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        loginForm = findViewById(R.id.loginForm);
        loginStatus = findViewById(R.id.loginStatus);
        logoutButton = findViewById(R.id.btnLogout);
        webView = findViewById(R.id.loginWebView);
        mediaGrid = findViewById(R.id.mediaGrid);
        mediaGrid.setLayoutManager(new GridLayoutManager(this, 3));
        findViewById(R.id.btnLogin).setOnClickListener(v -> signIn());
        findViewById(R.id.btnWebLogin).setOnClickListener(v -> showWebLogin());
        logoutButton.setOnClickListener(v -> signOut());
        // When the session already has an API client, the form is skipped and the signed-in view
        // shown at once.
        if (getSession().getApi() != null) {
            showSignedIn(getSession());
        }
    }

    private void signIn() {
        AccountSession auth = new AccountSession();
        // The username is trimmed but the password is taken as typed, so spaces in a password are
        // kept.
        auth.setUsername(((EditText) findViewById(R.id.username)).getText().toString().trim());
        auth.setPassword(((EditText) findViewById(R.id.password)).getText().toString());
        auth.setDevice(DeviceIntegrity.getDeviceInfo(this));
        login(auth);
    }

    private void login(AccountSession auth) {
        UserProfile profile = new UserProfile();
        profile.setAuth(auth);
        // Saved before the call so onError and loginWithCookies can reach this profile's auth when
        // the login fails or moves to the web page.
        pendingProfile = profile;
        setProgressVisible(true);
        LottogramService.getInstance().login(this, profile);
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void showWebLogin() {
        // The login page needs JavaScript; the view itself stays hidden until onLoginFormPrepared
        // makes it visible.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new InstagramWebViewClient(this));
        webView.loadUrl(INSTAGRAM + "accounts/login/");
    }

    private void signOut() {
        LottogramService.getInstance().logout();
        // Clearing the session and the adapter before showing the form again keeps the old user's
        // posts off the screen.
        setSession(null);
        mediaGrid.setAdapter(null);
        loginForm.setVisibility(View.VISIBLE);
        logoutButton.setVisibility(View.GONE);
        loginStatus.setText("");
    }

    private void showSignedIn(UserProfile profile) {
        loginForm.setVisibility(View.GONE);
        webView.setVisibility(View.GONE);
        logoutButton.setVisibility(View.VISIBLE);
        loginStatus.setText(getString(R.string.signed_in_as, profile.getInstagramUser().getUsername()));
        mediaGrid.setAdapter(new MediaAdapter(this, profile));
    }

    /**
     * Carries on the pending sign-in with the session cookies of a web page.
     */
    private void loginWithCookies(String cookies) {
        List<Cookie> parsed = new ArrayList<>();
        if (cookies != null) {
            // Example: "sessionid=abc; csrftoken=xyz" splits into two cookies scoped to
            // instagram.com; a part Cookie.parse rejects comes back null and is dropped.
            for (String cookie : cookies.split(";")) {
                Cookie c = Cookie.parse(HttpUrl.get(INSTAGRAM), cookie.trim());
                if (c != null) {
                    parsed.add(c);
                }
            }
        }
        // Reuses the pending password login's auth when there is one, so the cookies join the same
        // account and device; a pure web login starts from an empty session.
        AccountSession auth = pendingProfile != null ? pendingProfile.getAuth() : new AccountSession();
        // A device is filled in only when missing, keeping the one an earlier password attempt
        // already set.
        if (auth.getDevice() == null) {
            auth.setDevice(DeviceIntegrity.getDeviceInfo(this));
        }
        login(AccountSession.fromCookies(auth, parsed));
    }

    @Override
    public boolean canContinue() {
        return !isFinishing();
    }

    @Override
    public void onProgress() {
    }

    @Override
    public void onSuccess(UserProfile result) {
        setProgressVisible(false);
        setSession(result);
        showSignedIn(result);
    }

    @Override
    public void onError(Exception e) {
        setProgressVisible(false);
        // Tested before the general challenge case because this type is also an
        // InstagramChallengeException and would otherwise go to ChallengeDialog.
        if (e instanceof InstagramBrowserOnlyChallengeException) {
            // The stored cookie string is split on "; " into name=value pairs, or an empty list
            // when there is none; this relies on pendingProfile having been set by login().
            String cookies = pendingProfile.getAuth().getCookies();
            WebChallengeDialog.newInstance(((InstagramBrowserOnlyChallengeException) e).getChallengeUrl(),
                    cookies == null ? new ArrayList<>() : Arrays.asList(cookies.split("; ")))
                    .show(getSupportFragmentManager(), "webChallenge");
            return;
        }
        if (e instanceof InstagramChallengeException) {
            InstagramChallengeException challenge = (InstagramChallengeException) e;
            // Prefers the auth of the client that met the challenge, falling back to the pending
            // profile's auth for exceptions built without a client.
            ApiClient.AuthPrint auth = challenge.getApiClient() != null ? challenge.getApiClient().getAuth()
                    : pendingProfile.getAuth();
            ChallengeDialog.newInstance(challenge.getOption(), challenge.getChallengeId(), challenge.getChallengeObs(),
                    challenge.getChallengeType(), auth, this).show(getSupportFragmentManager(), "challenge");
            return;
        }
        // Other errors only show text: the message, or the exception's class name when it has
        // none.
        loginStatus.setText(getString(R.string.login_error, e.getMessage() != null ? e.getMessage()
                : e.getClass().getSimpleName()));
    }

    @Override
    public void onChallengeError(Exception e) {
        setProgressVisible(false);
        // A null error only hides the progress; any other goes through the same handling as a
        // login error.
        if (e != null) {
            onError(e);
        }
    }

    @Override
    public void setLoading(boolean isLoading) {
        setProgressVisible(isLoading);
    }

    @Override
    public void onChallengeSuccess(ApiClient.AuthPrint authPrint) {
        // The passed challenge's auth is rebuilt from its JSON with this device's info and sent
        // through login() again, which sets a new pendingProfile.
        login(AccountSession.fromJson(authPrint.toJson(), DeviceIntegrity.getDeviceInfo(this)));
    }

    @Override
    public void onCookies(String cookies) {
        loginWithCookies(cookies);
    }

    @Override
    public void onLoginFormPrepared() {
        webView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onFinished() {
        webView.setVisibility(View.GONE);
        // The cookies the WebView stored for instagram.com drive the login, so a null cookie
        // string still starts a login with no cookies.
        loginWithCookies(CookieManager.getInstance().getCookie(INSTAGRAM));
    }
}
