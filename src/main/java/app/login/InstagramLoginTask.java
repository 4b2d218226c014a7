/*
 * Logs a user into Instagram on a background thread while a wake lock is held, then makes sure the
 * Firebase account matches the Instagram user id before the profile is handed back. After a
 * reachability probe and the API login, Firebase token renewal, the block list load and the
 * profile sync run in order, and the first two go to background threads. These threads and the
 * Firebase sign-in listener share the error field with doInBackground, which polls it while
 * waiting for sign-in. Each finished step publishes progress, and onPostExecute picks onError or
 * onSuccess on the Callback depending on whether error was set.
 */
package app.login;

import android.os.AsyncTask;
import android.os.PowerManager;

import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ralnovik.instagramapi.gson.SimpleJsonDeserializer;
import com.ralnovik.instagramapi.services.exception.InstagramIdentityVerificationException;
import com.ralnovik.lottogram.app.App;
import com.ralnovik.lottogram.domain.AccountSession;
import com.ralnovik.lottogram.domain.UserProfile;
import com.ralnovik.lottogram.domain.UserProfile.InstagramUser;
import com.ralnovik.lottogram.exceptions.LoginAuthException;
import com.ralnovik.lottogram.exceptions.NoSuitableChallengeException;

import app.api.challenge.Challenge;
import app.api.model.BlockedEntry;
import app.api.model.ProfileData;
import app.api.network.retry.RetryPolicy;
import app.api.request.ApiClient;
import app.api.request.RequestConfig;
import app.media.DeviceIntegrity;
import app.security.RequestSigner;
import app.util.Background;
import app.util.WakeLockFactory;
import app.validation.Validators;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.ConnectException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

public class InstagramLoginTask extends WakeLockAsyncTask<UserProfile, Void, UserProfile> {

    /**
     * May be null; then progress and results are dropped silently.
     */
    private final Callback listener;
    /**
     * Written by doInBackground, the token request, the sign-in listener and the reachability
     * probe; any non-null value makes onPostExecute report an error instead of the result.
     */
    private Exception error = null;

    public InstagramLoginTask(PowerManager.WakeLock wakeLock, Callback listener) {
        super(wakeLock);
        this.listener = listener;
    }

    /**
     * Wraps the auth print with four retry policies kept in this fixed order; doInBackground
     * passes the account session here before logging in.
     */
    public static RequestConfig createRetryPolicy(ApiClient.AuthPrint authPrint) {
        return RequestConfig
                .create(authPrint,
                        new RetryPolicy[]{
                                new RetryPolicy(10, 30000, 2, new Object()),
                                new RetryPolicy(10, 30000, 3, new Object()),
                                new RetryPolicy(1, 10000, 7, new Object()),
                                new RetryPolicy(100, 60000, 59, new Object())
                        }
                );
    }

    /**
     * Joins user id, premium readiness, premium summary, referral and device safety hash with "|"
     * into d, signs it into s and POSTs both as JSON. The reply either carries an error e, or a
     * new-user flag n and a custom token t that is used to sign into Firebase. Every failure ends
     * up in error.
     */
    private void requestFirebaseToken(UserProfile userProfile) {
        try {
            FirebaseCrashlytics.getInstance().log("getting new firebase token");
            Map<String, String> data = new HashMap<String, String>();
            StringBuilder redirectContent = new StringBuilder(1024);
            String data_d = userProfile.getAuth().getUserId() + "|" + userProfile.isPremiumReady(
                    "98742369842", 55874, 'T', redirectContent)
                    + "|" + userProfile.getPremiumStats().getSummary() + "|"
                    + userProfile.getRef().replace("|", "") + "|"
                    + DeviceIntegrity.getSafetyHash().replace("|", "");

            data.put("d", data_d);
            String sign = RequestSigner.sign(data_d);
            data.put("s", sign);

            String jsonData = SimpleJsonDeserializer.getGson().toJson(data);
            URL url = new URL("https://functions.example/berlin?v=1");
            HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.addRequestProperty("content-type", "application/json; charset=utf-8");
            connection.addRequestProperty("content-length", "" + jsonData.length());
            connection.getOutputStream().write(jsonData.getBytes());
            connection.getOutputStream().flush();
            connection.getOutputStream().close();
            byte[] tmp = new byte[2048];
            // Forces the request to complete and the status to arrive before the body is read.
            connection.getResponseCode();
            int bytesReaded;
            // Reads 2048-byte chunks until read returns 0 or -1 at end of stream.
            while ((bytesReaded = connection.getInputStream().read(tmp)) > 0) {
                String chunkData = new String(tmp, 0, bytesReaded);
                redirectContent.append(chunkData);
            }
            connection.getInputStream().close();
            JsonObject firebaseTokenResponse = JsonParser.parseString(redirectContent.toString()).getAsJsonObject();
            // A server-side rejection becomes a LoginAuthException; returning here skips sign-in,
            // so the wait loop in doInBackground ends on this error.
            if (firebaseTokenResponse.has("e")) {
                error = new LoginAuthException(firebaseTokenResponse.get("e").getAsString());
                return;
            }
            // If n or t is missing, Gson's get returns null, the call throws, and the catch below
            // stores the exception as error.
            if (firebaseTokenResponse.get("n").getAsBoolean()) {
                // new registered user
                userProfile.markNew();
            }
            String idToken = firebaseTokenResponse.get("t").getAsString();

            // The completion runs on the AsyncTask pool rather than the main thread, and its
            // outcome reaches doInBackground only through error and the Firebase current user.
            FirebaseAuth.getInstance().signInWithCustomToken(idToken).addOnCompleteListener(AsyncTask.THREAD_POOL_EXECUTOR, task1 -> onFirebaseSignIn(task1));

        } catch (Exception e) {
            error = e;
            // Both types are logged as lost connectivity instead of being recorded as crashes;
            // error is set in either case.
            if (e instanceof FileNotFoundException || e instanceof ConnectException) {
                FirebaseCrashlytics.getInstance().log("internet connection not available");
            } else {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
    }

    /**
     * Times one probe of the Instagram endpoint and logs the elapsed milliseconds, for example
     * "not able to touch instagram in: 350". A failed probe sets error so that the caller's null
     * return reaches onError.
     */
    private boolean checkInstagramReachable() {
        long initTime = System.currentTimeMillis();
        String address = "https://i.instagram.com/api/v1/zr/token/result/";
        boolean reachable = WakeLockFactory.isReachable(null, address);
        if (!reachable) {
            error = new IOException("no internet connection");
        }
        FirebaseCrashlytics.getInstance()
                .log((reachable ? "" : "not able to ") + "touch instagram in: " + (
                        System.currentTimeMillis() - initTime));
        return reachable;
    }

    private void refreshFirebaseToken(UserProfile userProfile) {
        requestFirebaseToken(userProfile);
    }

    /**
     * Success adds nothing to the shared state; the wait loop ends because the current user
     * becomes non-null. Progress is skipped if an earlier step already failed. A failure stores
     * the task's exception, which also ends the wait loop.
     */
    private void onFirebaseSignIn(Task<?> task) {
        if (task.isSuccessful()) {
            FirebaseCrashlytics.getInstance().log("new firebase token successfully authenticated");
            if (error == null) {
                publishProgress();
            }
        } else {
            App.reportException(new RuntimeException(
                    task.getException().getMessage()));
            error = task.getException();
        }
    }

    /**
     * Three outcomes. A submit_phone step is marked with choice -2 and returns without submitting.
     * An open challenge submits a choice: 0 for SMS, 1 for e-mail. A close action throws a
     * RuntimeException that doInBackground treats as a retry trigger. A null challenge does
     * nothing.
     */
    public static void handleVerificationChallenge(InstagramIdentityVerificationException e) throws NoSuitableChallengeException {
        FirebaseCrashlytics.getInstance().log("InstagramIdentityVerificationException step name: " + (e.getChallenge() == null ? null : e.getChallenge().getStepName()));
        Challenge challenge = e.getChallenge();

        if ((challenge != null && challenge.getStepName() != null) && (challenge.getStepName().equals("submit_phone"))) {
            challenge.setSelectedOption("submit_phone");
            challenge.getStepData().setChoice("-2");
            return;
        }

        if (challenge != null) {
            if (!"close".equals(challenge.getAction())) {
                String validation = null;
                String channel = "SMS";

                if (challenge.getStepData() != null) {
                    // -1 is set before any contact is looked for, so it stays when no contact
                    // exists and the exception below is thrown.
                    challenge.getStepData().setChoice("-1");

                    validation = challenge.getStepData().getPhoneNumber();
                    // An empty phone number falls back to e-mail. An empty but non-null e-mail
                    // switches the channel yet still fails the check below and throws.
                    if (validation == null || validation.equals("")) {
                        validation = challenge.getStepData().getEmail();
                        if (validation != null) {
                            channel = "E-mail";
                        }
                    }
                }

                if (validation != null && !validation.equals("")) {

                    FirebaseCrashlytics.getInstance().log("Challenge via: " + channel + " " + validation);

                    // 0 = sms 1 = mail
                    int choice = channel.equals("E-mail") ? 1 : 0;
                    // The option is stored as channel and contact joined by a colon, for example
                    // "SMS:" followed by the number.
                    challenge.setSelectedOption(channel + ":" + validation);
                    try {
                        challenge.getStepData().setChoice("" + choice);
                        e.submitChoice(choice);
                    } catch (Exception ex) {
                        FirebaseCrashlytics.getInstance()
                                .log(challenge.toString() + " choice: " + choice + " ");
                        App.reportException(ex);
                    }
                } else {
                    FirebaseCrashlytics.getInstance().log("challenge didn't return any validation option");
                    throw new NoSuitableChallengeException();
                }
            } else {
                throw new RuntimeException("action close");
            }
        }
    }

    @Override
    protected UserProfile doInBackground(final UserProfile... userProfiles) {
        UserProfile userProfile = userProfiles[0];
        final AccountSession auth = userProfile.getAuth();


        RequestConfig requestConfig = createRetryPolicy(auth);


        // Returns null with error set, so the listener gets onError.
        if (!checkInstagramReachable()) {
            return null;
        }

        publishProgress();
        ApiClient api = null;
        try {
            api = ApiClient
                    .login(requestConfig, () -> publishProgress(), true);

            // User ids below 2 (0 or 1) are rejected as an invalid login.
            if (api.getAuth().getUserId() < 2) {
                error = new RuntimeException("api.getAuth().getUserId() <2");
                FirebaseCrashlytics.getInstance().recordException(error);
                return null;
            }
            userProfile.setApi(api);
            publishProgress();

            // A signed-out Firebase has a null uid, which never equals the id string, so it also
            // triggers a token refresh.
            if (!("" + api.getAuth().getUserId())
                    .equals(FirebaseAuth.getInstance().getUid())) {
                // requires new firebase token

                Background.execute(() -> refreshFirebaseToken(userProfile));
            }
            final ApiClient apiClient = api;
            // The block list size comes from remote config, and its ids are marked as seen; this
            // load can still be running when doInBackground returns.
            Background.execute(() -> {
                for (BlockedEntry b : apiClient
                        .getBlockList((int) FirebaseRemoteConfig.getInstance().getLong("BLOCKLIST_CACHE_SIZE"))) {
                    userProfile.addSeenId((b.getId()));
                }
            });


            // Profile sync failures are only recorded and do not fail the login.
            try {
                FirebaseCrashlytics.getInstance().log("synchronizing local userdata with instagram");
                InstagramUser instagramUser = userProfile.getInstagramUser();
                ProfileData profile = api.getOwnProfile();
                Validators.validate(profile, api.getUserInfo(auth.getUserId()), true);
                instagramUser.updateFromProfile(profile);
                publishProgress();
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }

            // wait for the firebase sign-in
            while (FirebaseAuth.getInstance().getCurrentUser() == null && error == null) {
                Thread.sleep(1000);
            }
            if (error != null) {
                return null;
            }
            return userProfile;
        } catch (InstagramIdentityVerificationException e) {
            publishProgress();
            error = e;
            try {
                InstagramLoginTask.handleVerificationChallenge(e);
            } catch (NoSuitableChallengeException noChallenge) {
                error = noChallenge;
            } catch (RuntimeException retryError) {

                // Clearing error stops a failure from the first attempt from ending the retry's
                // wait loop at once. A second RuntimeException during the retry is stored instead
                // of retried again.
                if (userProfiles.length == 1) {
                    // retry once; the second element marks the retry
                    error = null;
                    return doInBackground(new UserProfile[]{userProfiles[0], new UserProfile()});
                } else {
                    error = retryError;
                }
            }
        } catch (Exception e) {
            error = e;
        }

        return null;
    }

    @Override
    protected void onPostExecute(final UserProfile result) {
        super.onPostExecute(result);

        if (listener != null) {
            if (error != null) {
                listener.onError(error);
            } else {
                listener.onSuccess(result);
            }
        }
    }

    @Override
    protected void onProgressUpdate(Void... values) {
        if (listener != null) {
            listener.onProgress();
        }
    }

    /**
     * Implemented by the caller; onSuccess and onError are mutually exclusive for one run and are
     * called on the main thread.
     */
    public interface Callback {

        boolean canContinue();

        void onProgress();

        void onSuccess(UserProfile result);

        void onError(Exception e);
    }
}
