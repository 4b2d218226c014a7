/*
 * Signs accounts in through LoginActivity against InstagramStandIn, which runs for the whole class
 * and plays the password, web-page and challenge flows. Each test opens a fresh launcher after
 * creating LottogramService and Picasso's provider, and signOut logs out any session a test left
 * behind. DrawJobsTest also uses the static helpers waitFor, signedInLauncher and dialog, so
 * changes to them reach both classes. Robolectric's WebView loads no pages, so postForm and
 * clientOf play the browser's part: the test posts the form itself and then reports the page as
 * finished.
 */
package com.ralnovik.lottogram.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.auth.FirebaseAuth;
import com.ralnovik.lottogram.R;
import com.ralnovik.lottogram.domain.AccountSession;
import com.ralnovik.lottogram.domain.UserProfile;
import com.ralnovik.lottogram.service.LottogramService;
import com.squareup.picasso.PicassoProvider;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import app.dialog.ChallengeDialog;
import app.login.InstagramLoginTask;
import app.stub.InstagramStandIn;
import app.ui.adapter.MediaAdapter;

/**
 * Signing in from the launcher against the stand-in Instagram.
 */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    /**
     * Base URL for CookieManager lookups and for the login and challenge pages the WebViews load.
     */
    private static final String INSTAGRAM = "https://www.instagram.com/";
    private LoginActivity activity;

    @BeforeClass
    public static void startStandIn() throws Exception {
        // Started once per class, not per test; the unreachable-server test stops it and must
        // start it again.
        InstagramStandIn.start();
    }

    @AfterClass
    public static void stopStandIn() {
        InstagramStandIn.stop();
    }

    @Before
    public void openLauncher() {
        Robolectric.buildService(LottogramService.class).create();
        Robolectric.setupContentProvider(PicassoProvider.class);
        activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    @After
    public void signOut() {
        // Only a signed-in screen shows the logout button, so tests that never signed in skip the
        // click.
        if (activity.findViewById(R.id.btnLogout).getVisibility() == View.VISIBLE) {
            activity.findViewById(R.id.btnLogout).performClick();
        }
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Wall-clock deadline of 30 seconds; fail throws an AssertionError that ends the test.
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            // Each pass runs 20 ms of the main looper's scheduled work and also sleeps 20 ms of
            // real time, so posted UI work and background threads such as network calls can both
            // progress before done is checked again.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }

    /**
     * Signs giveaway.host in from a fresh launcher and returns it.
     */
    static LoginActivity signedInLauncher() throws InterruptedException {
        // A new SignInTest instance lets other classes reuse openLauncher and signInAsHost outside
        // JUnit's lifecycle; @Before and @After do not run for it.
        SignInTest test = new SignInTest();
        test.openLauncher();
        test.signInAsHost();
        return test.activity;
    }

    private void signInAsHost() throws InterruptedException {
        typeAndSignIn("giveaway.host", "correct-horse");
        // Clicking Sign in returns at once; the account counts as signed in once the logout button
        // becomes visible.
        waitFor(this::signedIn);
    }

    private void typeAndSignIn(String username, String password) {
        ((EditText) activity.findViewById(R.id.username)).setText(username);
        ((EditText) activity.findViewById(R.id.password)).setText(password);
        activity.findViewById(R.id.btnLogin).performClick();
    }

    private String status() {
        return ((TextView) activity.findViewById(R.id.loginStatus)).getText().toString();
    }

    private boolean signedIn() {
        return activity.findViewById(R.id.btnLogout).getVisibility() == View.VISIBLE;
    }

    static <T extends DialogFragment> T dialog(FragmentActivity activity, String tag) throws InterruptedException {
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag(tag) != null);
        // Unchecked cast: the caller's type must match the fragment shown under tag, or a
        // ClassCastException appears where the result is used.
        return (T) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** Types the account in and gives the dialog of the challenge it meets. */
    private AlertDialog challengeFor(String username, String password) throws InterruptedException {
        typeAndSignIn(username, password);
        ChallengeDialog challenge = dialog(activity, "challenge");
        // The ChallengeDialog fragment wraps an AlertDialog, which the tests drive through its
        // buttons and input field.
        return (AlertDialog) challenge.getDialog();
    }

    /**
     * What the browser does on a form post: the stand-in's Set-Cookie headers go to CookieManager.
     */
    private static void postForm(String url, String form) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Redirects are not followed, so the Set-Cookie headers of the posted response itself are
        // read, not those of the page it redirects to.
        connection.setInstanceFollowRedirects(false);
        connection.setDoOutput(true);
        // Cookies that CookieManager already holds for the site are sent along, as a browser would
        // send them.
        String cookies = CookieManager.getInstance().getCookie(INSTAGRAM);
        if (cookies != null) {
            connection.setRequestProperty("Cookie", cookies);
        }
        connection.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        // getResponseCode sends the request and waits for the reply; the status itself is not
        // checked.
        connection.getResponseCode();
        for (String name : connection.getHeaderFields().keySet()) {
            // Header names are compared without case; the status line's key is null, and
            // equalsIgnoreCase(null) is false, so that key is skipped.
            if ("Set-Cookie".equalsIgnoreCase(name)) {
                for (String cookie : connection.getHeaderFields().get(name)) {
                    CookieManager.getInstance().setCookie(INSTAGRAM, cookie);
                }
            }
        }
    }

    private static WebViewClient clientOf(WebView webView) {
        return shadowOf(webView).getWebViewClient();
    }

    @Test
    public void signsInWithPasswordAndServesASecondLoginFromTheSession() throws Exception {
        signInAsHost();

        assertEquals("Signed in as giveaway.host", status());
        // 1001 is the Firebase uid the app signs in with for this account.
        assertEquals("1001", FirebaseAuth.getInstance().getUid());
        assertTrue(((RecyclerView) activity.findViewById(R.id.mediaGrid)).getAdapter()
                instanceof MediaAdapter);
        UserProfile session = activity.getSession();
        // hasSeenId becomes true for 2011 and 2015 only some time after sign-in, so the test waits
        // for both.
        waitFor(() -> session.hasSeenId(2011) && session.hasSeenId(2015));

        AccountSession again = new AccountSession();
        again.setUsername("giveaway.host");
        again.setPassword("correct-horse");
        UserProfile second = new UserProfile();
        second.setAuth(again);
        AtomicReference<UserProfile> served = new AtomicReference<>();
        // A second login with the same credentials must hand back the UserProfile instance already
        // signed in; canContinue returning true lets the login run to its end.
        LottogramService.getInstance().login(new InstagramLoginTask.Callback() {
            @Override
            public boolean canContinue() {
                return true;
            }

            @Override
            public void onProgress() {
            }

            @Override
            public void onSuccess(UserProfile result) {
                served.set(result);
            }

            @Override
            public void onError(Exception e) {
                fail(e.toString());
            }
        }, second);
        waitFor(() -> served.get() != null);
        assertSame(session, served.get());
    }

    @Test
    public void wrongPasswordAndUnreachableServerShowTheirErrors() throws Exception {
        typeAndSignIn("giveaway.host", "wrong");
        waitFor(() -> status().startsWith("Sign-in failed"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.loginForm).getVisibility());

        // With the server stopped the connection fails, and the activity reports it as no internet
        // connection; the finally block restarts the server for the later tests of this class.
        InstagramStandIn.stop();
        try {
            typeAndSignIn("giveaway.host", "correct-horse");
            waitFor(() -> status().equals("Sign-in failed: no internet connection"));
        } finally {
            InstagramStandIn.start();
        }
    }

    @Test
    public void signsInOnTheWebPage() throws Exception {
        activity.findViewById(R.id.btnWebLogin).performClick();
        WebView webView = activity.findViewById(R.id.loginWebView);
        // The button loads Instagram's login page into the WebView; Robolectric loads nothing, so
        // onPageFinished is called by hand before the view is checked.
        assertEquals(INSTAGRAM + "accounts/login/", shadowOf(webView).getLastLoadedUrl());
        clientOf(webView).onPageFinished(webView, INSTAGRAM + "accounts/login/");
        assertEquals(View.VISIBLE, webView.getVisibility());

        // The posted form stores the session cookies in CookieManager; reporting the site root as
        // finished then leads the activity to sign in.
        postForm(INSTAGRAM + "accounts/login/", "username=giveaway.host&password=correct-horse");
        clientOf(webView).onPageFinished(webView, INSTAGRAM);
        waitFor(this::signedIn);
        assertEquals(1001, activity.getSession().getAuth().getUserId());
        assertEquals("Signed in as giveaway.host", status());
    }

    @Test
    public void identityChallengeTakesTheCodeFromTheMessage() throws Exception {
        AlertDialog shown = challengeFor("sms.checkpoint", "verify-me");
        // The challenge message shows the account's phone number masked.
        assertTrue(shadowOf(shown).getMessage().toString().contains("+1 ***-***-0102"));

        ((EditText) shown.findViewById(R.id.challengeInput)).setText("111111");
        // A wrong code keeps the challenge dialog up and raises a second alert titled
        // invalid_code.
        shown.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(shown::isShowing);
        ShadowAlertDialog wrongCode = shadowOf(RuntimeEnvironment.getApplication()).getLatestAlertDialog();
        assertEquals(activity.getString(R.string.invalid_code), wrongCode.getTitle().toString());

        List<String> sent = InstagramStandIn.sentMessages();
        // The last message InstagramStandIn sent carries the code after ": ", and fillCode must
        // return true for the code taken from it.
        String sms = sent.get(sent.size() - 1);
        assertTrue(ChallengeDialog.getInstance().fillCode(sms.substring(sms.indexOf(": ") + 2)));
        waitFor(this::signedIn);
        assertEquals("Signed in as sms.checkpoint", status());
    }

    @Test
    public void twoFactorCodeSignsIn() throws Exception {
        AlertDialog shown = challengeFor("two.factor", "second-step");
        // The two-factor dialog names SMS in its message and offers a neutral approved button next
        // to the code field.
        assertTrue(shadowOf(shown).getMessage().toString().contains("SMS"));
        assertEquals(activity.getString(R.string.approved), shown.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
        ((EditText) shown.findViewById(R.id.challengeInput)).setText("135790");
        shown.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(this::signedIn);
        assertEquals("Signed in as two.factor", status());
    }

    @Test
    public void accountWithoutPhoneIsAskedToAddOne() throws Exception {
        AlertDialog shown = challengeFor("no.phone", "add-phone");
        assertEquals(activity.getString(R.string.addPhoneToAccount), shadowOf(shown).getTitle().toString());
        shown.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs what the click posted to the main looper before the started activity is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        // The positive button opens Instagram's profile editor through the instagram scheme.
        assertEquals("instagram://editprofile", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void browserOnlyChallengeHandsTheCookiesBack() throws Exception {
        typeAndSignIn("browser.only", "web-only");
        // This account meets a challenge that only the web can pass, shown in a WebView dialog
        // tagged webChallenge.
        DialogFragment web = dialog(activity, "webChallenge");
        WebView webView = web.getDialog().findViewById(R.id.webview);
        String url = shadowOf(webView).getLastLoadedUrl();
        assertTrue(url, url.startsWith(INSTAGRAM + "challenge/1004/"));

        // Answering choice 0 through postForm stores the challenge's cookies; the finished page
        // then signs in as user 1004.
        postForm(url, "choice=0");
        clientOf(webView).onPageFinished(webView, INSTAGRAM);
        waitFor(this::signedIn);
        assertEquals(1004, activity.getSession().getAuth().getUserId());
    }

    @Test
    public void signOutResetsTheSessionAndClearsCookies() throws Exception {
        signInAsHost();
        // A web cookie set before logout lets the test check that logout clears CookieManager.
        CookieManager.getInstance().setCookie(INSTAGRAM, "sessionid=web");

        activity.findViewById(R.id.btnLogout).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.loginForm).getVisibility());
        assertNull(activity.getSession().getApi());
        assertNull(CookieManager.getInstance().getCookie(INSTAGRAM));
        String persisted = PreferenceManager.getDefaultSharedPreferences(activity).getString("session", null);
        // Logout drops the API and the cookies, but the saved session string in preferences still
        // names the account.
        assertTrue(persisted, persisted.contains("giveaway.host"));

        signInAsHost();
        // Signing in after logout gives a session whose API is logged in again.
        assertTrue(activity.getSession().getApi().isLoggedIn());
    }
}
