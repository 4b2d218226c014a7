/*
 * An Android started service that keeps the signed-in profile and runs the app's long jobs:
 * Instagram login, loading a post's comments, paging the user's media, writing giveaway attendees
 * to the Firebase database and encoding a folder of frames into a timeline video and a story
 * video. Other code reaches it through the static getInstance, which is set in onCreate and
 * cleared in onDestroy. Jobs that can outlive the screen show a foreground notification under one
 * fixed id and hold a wake lock until they finish. Login and comment loading are synchronized and
 * dedupe work: one login task at a time through pendingLogin, and one load per media id through
 * pendingCallbacks. Results reach callers through listeners, and media pages and a reused session
 * are posted to the main thread through mainHandler.
 */
package com.ralnovik.lottogram.service;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextDirectionHeuristics;
import android.text.TextPaint;
import android.text.TextUtils;
import android.webkit.CookieManager;

import androidx.core.app.NotificationCompat;

import com.facebook.login.LoginManager;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.squareup.picasso.Picasso;
import com.ralnovik.instagramapi.services.exception.InstagramChallengeException;
import com.ralnovik.instagramapi.services.exception.InstagramException;
import com.ralnovik.lottogram.R;
import com.ralnovik.lottogram.activity.LoginActivity;
import com.ralnovik.lottogram.activity.CodecSummary;
import com.ralnovik.lottogram.app.App;
import com.ralnovik.lottogram.domain.Comment;
import com.ralnovik.lottogram.domain.GiveawayCategory;
import com.ralnovik.lottogram.domain.UserProfile;
import com.ralnovik.lottogram.exceptions.RepeatLoginException;

import app.api.request.ApiClient;
import app.util.Background;
import app.util.WakeLockFactory;
import app.api.model.Media;
import app.api.model.FeedResponse;
import app.login.CacheSyncTask;
import app.login.InstagramLoginTask;
import app.media.DeviceIntegrity;
import app.media.VideoEncoder;
import app.userdata.DatabasePaths;
import lib.core.storage.feed.TimelineStore;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class LottogramService extends Service implements LottogramServiceApi {
    /**
     * Callback of the login task in flight; non-null means a task is running, and login calls made
     * meanwhile only replace it, so the task reports to the newest caller.
     */
    private InstagramLoginTask.Callback pendingLogin;
    /**
     * Published in onCreate and cleared in onDestroy, so getInstance returns null outside that
     * window.
     */
    private static LottogramService instance;
    private HashMap<String, Object> cache;
    /**
     * Bound to the main looper in onCreate; media results and a reused session are delivered
     * through it.
     */
    private Handler mainHandler;
    /**
     * Profile kept after a complete login; null before any login and after logout, and every
     * reader checks for that.
     */
    private UserProfile session;
    /**
     * Caller listeners keyed by media id; a present key means a comment load for that media is
     * running, and the wrappers look the listener up here on every event.
     */
    private Map<String, CacheSyncTask.CacheListener> pendingCallbacks;

    /**
     * Selects the notification text in showForegroundNotification; IDLE has no branch there, so it
     * shows an empty text.
     */
    public enum ForegroundState {
        IDLE,
        SIGNING_IN,
        LOADING_COMMENT_LIST,
        SHARE_GIVEAWAY_RESULT
    }


    /**
     * Returns the live service, or null before onCreate and after onDestroy.
     */
    public static LottogramServiceApi getInstance() {
        return instance;
    }

    /**
     * Runs on a background thread. The listener is optional and is always called through
     * mainHandler, before the posts are written to TimelineStore.
     */
    private void fetchUserMedia(ApiClient api, String maxId, MediaListener listener) {
        try {
            // Asks for one page of the signed-in user's own media starting after maxId; the
            // response's next max id is the cursor the listener should pass for the following
            // page.
            FeedResponse<Media> response = api.fetchUserMedia(api.getCurrentUser().getUserId(), maxId);
            if (listener != null)
                mainHandler.post(() -> listener.onResult(response.getItems(), response.getNextMaxId()));
            // Each returned item is stored together with the timeline media that DeviceIntegrity
            // builds for its id.
            for (Media media : response.getItems()) {
                TimelineStore.store(media, DeviceIntegrity.getTimelineMedia(media.getId(),
                        api, LottogramService.this));
            }
        } catch (InstagramException e) {
            if (listener != null)
                mainHandler.post(() -> listener.onError(e));
        }
    }

    /**
     * Gives a still-valid session to a caller without running a login task: onSuccess first, then
     * onProgress.
     */
    private void deliverSession(InstagramLoginTask.Callback callback) {
        callback.onSuccess(session);
        callback.onProgress();
    }

    /**
     * Removes the foreground notification; called when the service is destroyed.
     */
    private void hideForeground() {
        stopForeground(true);
    }

    @Override
    public void logout() {
        if (session != null) {
            session.resetSession();
            session = null;
        }
        LoginManager.getInstance().logOut();
        CookieManager.getInstance().removeAllCookies(null);
    }

    @Override
    @SuppressLint("WakelockTimeout")
    public synchronized void loadComments(final String mediaId, final int totalComments,
                                          CacheSyncTask.CacheListener callback) {
        // Without a session and api nothing happens, and the callback is never called.
        if (session != null && session.getApi() != null) {
            // Registered before a task starts, so its first call back finds the callback.
            if (pendingCallbacks.put(mediaId, callback) == null) {
                showForegroundNotification(ForegroundState.LOADING_COMMENT_LIST, 0);
                // The wake lock timeout grows with the comment count at 150 ms per comment, e.g.
                // 400 comments give 400 * 3000 / 20 = 60000 ms.
                final PowerManager.WakeLock wakeLock =
                        WakeLockFactory.acquire(LottogramService.this,
                                (totalComments * 3000L / 20),
                                "lottogram:twl_loadComments");
                // Wraps the caller's listener to release the wake lock and clear the map entry;
                // every event is forwarded to whatever listener is registered under mediaId at
                // that moment.
                CacheSyncTask.CacheListener wrapper = new CacheSyncTask.CacheListener() {
                    @Override
                    public void onCacheError(Exception ex) {
                        if (wakeLock.isHeld()) {
                            wakeLock.release();
                        }
                        // Removing the entry ends the dedupe, so a later loadComments for this
                        // media id starts a new task.
                        CacheSyncTask.CacheListener originalCallback = pendingCallbacks.remove(mediaId);
                        originalCallback.onCacheError(ex);
                    }

                    @Override
                    public boolean isCancelled() {
                        return pendingCallbacks.get(mediaId).isCancelled();
                    }

                    @Override
                    public void onProgress(CacheSyncTask.CacheBatch values) {
                        pendingCallbacks.get(mediaId).onProgress(values);
                        // Integer division, with Math.max guarding a zero totalComments, e.g. 150
                        // replies against 100 comments shows 1 and 50 against 100 shows 0.
                        showForegroundNotification(ForegroundState.LOADING_COMMENT_LIST,
                                values.totalReplies / Math.max(1, totalComments));
                    }

                    @Override
                    public void onComplete(Set<Comment> result) {
                        if (wakeLock.isHeld()) {
                            wakeLock.release();
                        }
                        // Same cleanup as onCacheError: release the lock, then free the media id before
                        // completing.
                        CacheSyncTask.CacheListener originalCallback = pendingCallbacks.remove(mediaId);
                        originalCallback.onComplete(result);
                    }
                };
                // The task gets the session's api, the cache directory path and the wrapper, and
                // runs on the shared thread pool so different media ids can load side by side.
                new CacheSyncTask(session.getApi(),
                        getCacheDir().getAbsolutePath(),
                        wrapper).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mediaId);
            }
        }

    }

    @Override
    public void loadUserMedia(final String maxId, final MediaListener listener) {
        // With no session or no api the listener is never called.
        if (session != null) {
            final ApiClient api = session.getApi();
            if (api != null)
                Background.execute(() -> fetchUserMedia(api, maxId, listener));
        }

    }


    @SuppressLint("WakelockTimeout")
    @Override
    public synchronized void login(InstagramLoginTask.Callback loginCallback, final UserProfile temporalProfile) {
        // Only starts or reuses a login when none is in flight.
        if (pendingLogin == null) {
            // Reuses the session only when the same profile is logged in and its auth user id, as
            // a string, matches FirebaseAuth's getUid(). The equals test comes first, so the
            // session getters are reached only when it succeeds.
            if (!temporalProfile.equals(session) || !session.getApi().isLoggedIn()
                    || !("" + session.getAuth().getUserId()).equals(FirebaseAuth.getInstance().getUid())) {
                // Set before the task starts so the inner callback finds the caller on its first
                // call.
                pendingLogin = loginCallback;
                showForegroundNotification(ForegroundState.SIGNING_IN, null);
                // The login task holds a wake lock acquired with a 60000 ms timeout.
                InstagramLoginTask task = new InstagramLoginTask(WakeLockFactory.acquire(LottogramService.this,
                        60000, "lottogram:twl_login"),
                        new InstagramLoginTask.Callback() {
                            // Runs under the service lock because session is also read by the
                            // synchronized methods; it drops the notification and keeps the
                            // profile only when it has an api and a user id above 1.
                            private void storeSession(UserProfile temporalProfile) {
                                synchronized (LottogramService.this) {
                                    // keep a profile that came back with an api and a valid user id
                                    LottogramService.this.stopForeground(true);
                                    if (temporalProfile.getApi() != null &&
                                            temporalProfile.getAuth().getUserId() > 1) {
                                        LottogramService.this.session = temporalProfile;
                                    }
                                }
                            }

                            @Override
                            public boolean canContinue() {
                                // Asks the current caller, so after a replacement the newest
                                // callback decides.
                                return pendingLogin.canContinue();
                            }

                            @Override
                            public void onProgress() {
                                // Checked for null because pendingLogin is cleared once the login
                                // finishes.
                                if (pendingLogin != null)
                                    pendingLogin.onProgress();
                            }

                            @Override
                            public void onSuccess(UserProfile profile) {
                                // Any missing piece counts as an incomplete session: no
                                // Firebase user, no api, no username, or a user id below 1.
                                if (FirebaseAuth.getInstance().getCurrentUser() == null
                                        || temporalProfile.getApi() == null
                                        || temporalProfile.getAuth().getUsername() == null
                                        || temporalProfile.getAuth().getUserId() < 1) {
                                    if (pendingLogin.canContinue()) {
                                        // the session is incomplete, so force a new login
                                        pendingLogin.onError(new RepeatLoginException());
                                        // The caller is saved and pendingLogin cleared before the
                                        // retry, since login only starts a new task when
                                        // pendingLogin is null; otherwise the call below would
                                        // just store the callback.
                                        final InstagramLoginTask.Callback finalCallback = pendingLogin;
                                        pendingLogin = null;
                                        App.reportException(new RuntimeException(
                                                "forcing re-login: " + temporalProfile.getAuth()
                                                        + " id: "
                                                        + temporalProfile.getAuth().getUserId()
                                                        + " firebase: "
                                                        + FirebaseAuth.getInstance().getUid()));
                                        // && binds tighter than ||, so a retry needs either a
                                        // username with a password, or a Facebook token alone.
                                        if (!TextUtils.isEmpty(profile.getAuth().getUsername()) &&
                                                !TextUtils.isEmpty(profile.getAuth().getPassword()) ||
                                                (!TextUtils.isEmpty(
                                                        profile.getAuth().getFacebookToken())
                                                )) {
                                            // Reentrant call into the synchronized login; the
                                            // caller, already told of RepeatLoginException, then
                                            // gets the new task's calls.
                                            login(finalCallback, profile);
                                        } else {
                                            // Nothing to retry with: the caller keeps the
                                            // RepeatLoginException and the notification goes away.
                                            stopForeground(true);
                                        }
                                    } else {
                                        // The caller gave up: the next login starts a new task.
                                        pendingLogin = null;
                                        stopForeground(true);
                                    }
                                } else {
                                    // The session is stored before the caller hears onSuccess, so
                                    // a caller checking isCurrentUser there sees the new profile.
                                    storeSession(profile);
                                    pendingLogin.onSuccess(profile);
                                    pendingLogin = null;
                                }
                            }

                            @Override
                            public void onError(Exception exc) {
                                pendingLogin.onError(exc);
                                //on a challenge the foreground notification stays up
                                if (!(exc instanceof InstagramChallengeException))
                                    stopForeground(true);
                                // Cleared last so a login during the error call is stored, not
                                // started.
                                pendingLogin = null;
                            }
                        });
                // The profile passed to login is the task's input; it runs on the shared thread
                // pool.
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                        temporalProfile);
            } else {
                // Reuse path: logs a session_restored analytics event and posts the delivery, so
                // the callback runs on the main thread after login returns.
                FirebaseAnalytics.getInstance(this).logEvent("session_restored", null);
                mainHandler.post(() -> deliverSession(loginCallback));
            }
        } else {
            // A login is already running: the new callback replaces the pending one, so the
            // earlier caller gets no further calls from that task.
            pendingLogin = loginCallback;
        }
    }

    @Override
    public void storeAttendees(Set<Comment> attendees, GiveawayCategory.CategoryValue catValue) {
        // The early return matters: with no users, lastWrite would stay null at the release step
        // and no write would run.
        if (attendees.isEmpty()) return;
        // The lock is acquired with a 60000 ms timeout and released when the last database write
        // completes.
        final PowerManager.WakeLock wakeLock = WakeLockFactory.acquire(LottogramService.this,
                60000, "lottogram:twl_storeAttendeesProfile");
        Background.execute(() -> {
            GiveawayCategory.CategoryValue categoryValue = catValue;
            // Groups comments by user id into small maps of "l" (the username of the first comment
            // seen) and "c" (comment count), e.g. three comments by one user give c = 3; the
            // initial capacity is only a sizing hint.
            Map<Long, Object> commentMap = new HashMap<>(attendees.size() / 30);
            for (Comment comment : attendees) {
                Map<String, Object> subset = (Map<String, Object>) commentMap.get(comment.getUserId());
                if (subset == null) {
                    subset = new HashMap<>(2);
                    subset.put("l", comment.getUsername());
                    subset.put("c", 1);
                    commentMap.put(comment.getUserId(), subset);
                } else {
                    subset.put("c", ((int) subset.get("c")) + 1);
                }
            }
            // Attendees without a category are written under OTHER.
            if (categoryValue == null)
                categoryValue = GiveawayCategory.CategoryValue.OTHER;
            // One write per distinct user; only the last returned task is watched, the earlier
            // ones are not awaited.
            Task<Void> lastWrite = null;
            for (Long userId : commentMap.keySet()) {
                lastWrite =
                        App.getFirebaseDatabase().child(DatabasePaths.attendeePath.build(categoryValue, userId)).setValue(commentMap.get(userId));
            }
            lastWrite.addOnCompleteListener(task -> wakeLock.release());
        });
    }

    @Override
    public void showForegroundNotification(ForegroundState foregroundState, Object detail) {
        // Tapping the notification opens LoginActivity.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                new Intent(this, LoginActivity.class), 0);
        String message = "";
        // The detail's type depends on the state: an Integer for the comment list, ignored while
        // signing in, a String for sharing a result; any other type throws ClassCastException.
        if (foregroundState == ForegroundState.LOADING_COMMENT_LIST) {
            message = getString(R.string.foregroundNotificationCommentList,
                    (Integer) detail);
        } else if (foregroundState == ForegroundState.SIGNING_IN) {
            message = getString(R.string.foregroundNotificationLogin);
        } else if (foregroundState == ForegroundState.SHARE_GIVEAWAY_RESULT) {
            message = (String) detail;
        }
        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(this, "cfn");
        builder.setSmallIcon(R.drawable.ic_notification_logo);
        builder.setContentTitle(getString(R.string.foregroundNotification));
        builder.setContentText(message);
        // -1 is NotificationCompat's low priority.
        builder.setPriority(-1);
        builder.setContentIntent(contentIntent);
        // The id is always 172, so each call replaces the same notification and stopForeground
        // removes it.
        startForeground(172, builder.build());

    }


    @Override
    public boolean isCurrentUser(long userId) {
        // False when no one is signed in.
        return session != null && session.getAuth().getUserId() == userId;
    }

    @Override
    public boolean encodeVideo(String storyTopText, File framesFolder, int frameWidth, int frameHeight,
                               VideoEncoder.Listener listener) {
        // Width is rounded down to a multiple of 16 and capped at 720, e.g. 1000 gives 720 and 500
        // gives 496.
        final int w = Math.min(720, frameWidth - (frameWidth % 16));
        // Story is about 16:9 portrait: 720 * 1.778 = 1280.16, truncated to 1280, already a
        // multiple of 16.
        int h = (int) (1.778 * w);
        h -= h % 16;
        // Timeline is 4:5 portrait: 720 * 1.25 = 900, rounded down to 896.
        int timelineHeight = (int) (1.25 * w);
        timelineHeight -= timelineHeight % 16;
        // The same 1500000, 12 and 3 are later passed to configureFormat for the story; 12 also
        // serves as the frames per second in the timing below.
        final MediaFormat timelineFormat = VideoEncoder
                .findFormat(w, timelineHeight,
                        1500000, 12,
                        3);
        // With no usable format it logs each codec summary line and a failure to Crashlytics and
        // returns false without starting work; the listener is not called.
        if (timelineFormat == null) {
            for (String codec : CodecSummary.getCodecSummary().split("\n")) {
                com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().log(codec);
            }
            com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance()
                    .recordException(new java.lang.RuntimeException("unable to encode video"));
            return false;
        }
        final int storyHeight = h;
        final int finalTimelineHeight = timelineHeight;
        // Encoding runs in the background; encodeVideo returns true as soon as it is queued, so
        // later failures reach the caller only through listener.onEncodeError.
        Background.execute(new Runnable() {
            // Created once in drawOverlays and reused for every frame: each frame is drawn over
            // the last at the same offsets, leaving the story captions in the borders untouched.
            Bitmap storyBitmap, timelineBitmap;
            Canvas storyCanvas, timelineCanvas;

            // Counts names starting with "a" up to the first name that does not. The listing
            // comes in no set order; sorted by name, frames are in the order they were taken.
            private int countLeadingFrames() {
                String[] frameNames = framesFolder.list();
                Arrays.sort(frameNames);
                int count = 0;
                for (String name : frameNames) {
                    if (name.startsWith("a")) {
                        count++;
                    } else {
                        break;
                    }
                }
                return count;
            }


            @Override
            public void run() {
                // Output folder comes from the App's movies path and is created if missing.
                final File storyFolder = new File(((App) getApplication()).getMoviesFolderPath());
                storyFolder.mkdirs();
                com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance()
                        .log("timeline: " + w + "x" + finalTimelineHeight);
                com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance()
                        .log("story: " + w + "x" + storyHeight);
                StaticLayout topLayout, bottomLayout;
                // Borders center a frameWidth by frameHeight frame, e.g. frameWidth 1000 and w 720
                // give a left offset of -140.
                float horizontalBorders = (w - frameWidth) / 2f;
                // E.g. a 1280 story with 720-high frames leaves 280 above and below; a 896
                // timeline leaves 88.
                float verticalBorders = (storyHeight - frameHeight) / 2f;
                float timelineVBorder = (finalTimelineHeight - frameHeight) / 2f;
                // Captions are inset 2.5% of the width on each side, 18 px at width 720.
                float captionPadding = 0.025f * w;
                try {
                    topLayout = buildTopLayout(storyTopText, w, verticalBorders, captionPadding);
                    bottomLayout = buildBottomLayout(w, verticalBorders, captionPadding);
                    // Earlier outputs are deleted before encoders are created at the same paths.
                    new File(storyFolder.getAbsolutePath(), "timeline").delete();
                    new File(storyFolder.getAbsolutePath(), "story").delete();
                    final VideoEncoder timelineEncoder = VideoEncoder
                            .create(storyFolder.getAbsolutePath() + File.separator + "timeline",
                                    timelineFormat, 0);

                    // The story reuses the mime type found for the timeline, at the story height
                    // and with YUV420 semi-planar colour.
                    MediaFormat storyFormat = VideoEncoder.configureFormat(
                            timelineFormat.getString(MediaFormat.KEY_MIME),
                            w, storyHeight,
                            1500000, 12, 3,
                            MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
                    final VideoEncoder storyEncoder = VideoEncoder
                            .create(storyFolder.getAbsolutePath() + File.separator + "story",
                                    storyFormat, 0);
                    // Seconds at 12 frames per second, e.g. 60 frames give 5 s and get audio,
                    // while 36 frames give exactly 3 s and get none.
                    final float videoSeconds = framesFolder.list().length / 12.0f;
                    boolean withAudio = videoSeconds > 3;
                    // This extractor only reads the drums track format for starting the encoders
                    // and is released right away; mixAudio opens its own.
                    MediaExtractor audioExtractor = new MediaExtractor();
                    AssetFileDescriptor afd = getResources().openRawResourceFd(R.raw.drums);
                    audioExtractor.setDataSource(afd
                            .getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                    MediaFormat audioFormat = audioExtractor.getTrackFormat(0);
                    afd.close();
                    audioExtractor.release();
                    timelineEncoder.start(false, audioFormat, listener);
                    storyEncoder.start(false, audioFormat, listener);
                    // Time at which the leading "a" frames end, e.g. 24 such frames give 24 *
                    // 1000000 / 12 = 2000000 µs.
                    long startMicro = countLeadingFrames() * 1000000L
                            / 12;
                    if (withAudio) {
                        // Total video length, e.g. 60 frames give 5000000 µs.
                        long endMicro = framesFolder.list().length * 1000000L
                                / 12;
                        mixAudio(timelineEncoder, storyEncoder, startMicro, endMicro);
                    }
                    // Must run before the frame loop because it creates the bitmaps and canvases
                    // the loop draws on.
                    drawOverlays(w, storyHeight, finalTimelineHeight, verticalBorders, captionPadding,
                            topLayout, bottomLayout);
                    File[] frames = framesFolder.listFiles();
                    // Frames are queued in file-name order; each is decoded through Picasso, drawn
                    // at the centring offsets, queued to both encoders, then recycled and its file
                    // deleted.
                    Arrays.sort(frames);
                    for (File frame : frames) {
                        Bitmap scaled = Picasso.get()
                                .load(frame).get();
                        timelineCanvas.drawBitmap(scaled, horizontalBorders, timelineVBorder, null);
                        storyCanvas.drawBitmap(scaled, horizontalBorders, verticalBorders, null);
                        timelineEncoder.queueFrame(timelineBitmap);
                        storyEncoder.queueFrame(storyBitmap);
                        scaled.recycle();
                        frame.delete();
                    }
                    // After the last frame both bitmaps are freed and both encoders told to stop;
                    // File.delete removes the folder only if no files remain in it.
                    timelineBitmap.recycle();
                    storyBitmap.recycle();
                    storyEncoder.signalStop();
                    timelineEncoder.signalStop();
                    framesFolder.delete();
                } catch (RuntimeException | IOException ex) {
                    // Any RuntimeException or IOException is recorded in Crashlytics and handed to
                    // the listener.
                    com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(ex);
                    listener.onEncodeError(ex);
                }
            }

            // Text size is 20% of the vertical border, e.g. a 1280 height with frameHeight 720
            // gives a 280 border and 56 px text. From API 23 the caption is capped at 3 lines; the
            // older constructor has no cap.
            private StaticLayout buildBottomLayout(int w, float verticalBorders, float captionPadding) {
                TextPaint bottomPaint = new TextPaint();
                bottomPaint.setStyle(Paint.Style.FILL_AND_STROKE);
                bottomPaint.setColor(getResources().getColor(R.color.video_bottom_color));
                //font size changes according to video size
                bottomPaint.setTextSize(verticalBorders * 0.2f);
                String bottomText = getString(R.string.bottom_video_caption);
                return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? StaticLayout.Builder.obtain
                        (bottomText,
                                0, bottomText.length(), bottomPaint,
                                (int) (w - (captionPadding * 2)))
                        .setAlignment(Layout.Alignment.ALIGN_CENTER)
                        .setTextDirection(TextDirectionHeuristics.LTR)
                        .setBreakStrategy(Layout.BREAK_STRATEGY_SIMPLE)
                        .setLineSpacing(0f, 0.78f)
                        .setMaxLines(3)
                        .build() : new StaticLayout(bottomText,
                        bottomPaint, (int) (w - (captionPadding * 2)),
                        Layout.Alignment.ALIGN_CENTER,
                        0.78f, 0f,
                        false);
            }

            // Mirrors buildBottomLayout with the top colour and storyTopText formatted into the
            // top caption string; the pre-API 23 constructor passes no ellipsize, so it has no
            // line cap either.
            private StaticLayout buildTopLayout(String storyTopText, int w, float verticalBorders, float captionPadding) {
                TextPaint topPaint = new TextPaint();
                topPaint.setStyle(Paint.Style.FILL_AND_STROKE);
                topPaint.setColor(getResources().getColor(R.color.video_top_color));
                topPaint.setTextSize(verticalBorders * 0.2f);
                String topText = getString(R.string.top_video_caption, storyTopText);
                return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? StaticLayout.Builder.obtain
                        (topText,
                                0, topText.length(), topPaint,
                                (int) (w - (captionPadding * 2)))
                        .setAlignment(Layout.Alignment.ALIGN_CENTER)
                        .setTextDirection(TextDirectionHeuristics.LTR)
                        .setBreakStrategy(Layout.BREAK_STRATEGY_SIMPLE)
                        .setLineSpacing(0f, 0.78f)
                        .setMaxLines(3)
                        .build() : new StaticLayout(topText, 0 /*start*/, topText.length() /*end*/, topPaint, (int) (w - (captionPadding * 2)), Layout.Alignment.ALIGN_CENTER, 0.78f, 0f, false /*includepad*/, null /*ellipsize*/, 0);
            }

            // Fills the audio in two parts on both encoders: drums from 0 until the leading frames
            // end, then the tadam clip from where the drums stopped until endMicro.
            private void mixAudio(VideoEncoder timelineEncoder, VideoEncoder storyEncoder, long startMicro, long endMicro) throws IOException {
                MediaExtractor audioExtractor;
                AssetFileDescriptor afd;
                //mix drums audio
                audioExtractor = new MediaExtractor();
                afd = getResources().openRawResourceFd(R.raw.drums);
                audioExtractor.setDataSource(afd
                        .getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                // Only the first track of each raw clip is used.
                audioExtractor.selectTrack(0);
                long drumsLength = storyEncoder
                        .muxAudio(audioExtractor, 0, startMicro);
                // Rewinds so the timeline encoder reads the drums from the start as well.
                audioExtractor.seekTo(0, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
                if (timelineEncoder != null) {
                    // The timeline's returned length plus 1 becomes the tadam start for both
                    // videos, e.g. a return of 2000000 starts tadam at 2000001.
                    drumsLength = timelineEncoder
                            .muxAudio(audioExtractor, 0, drumsLength) + 1;
                }
                afd.close();
                audioExtractor.release();
                //add tadam audio ending
                audioExtractor = new MediaExtractor();
                afd = getResources().openRawResourceFd(R.raw.tadam);
                audioExtractor.setDataSource(afd
                        .getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                audioExtractor.selectTrack(0);
                long tadamStart = drumsLength;
                // E.g. with endMicro 5000000 and tadamStart 2000001 the tadam part lasts 2999999
                // µs.
                long tadamDuration = endMicro - tadamStart;
                storyEncoder.muxAudio(audioExtractor, tadamStart, tadamDuration);
                // Rewinds again for the timeline copy of the tadam clip.
                audioExtractor.seekTo(0, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
                if (timelineEncoder != null) {
                    timelineEncoder.muxAudio(audioExtractor, tadamStart, tadamDuration);
                }
                afd.close();
                audioExtractor.release();
            }

            private void drawOverlays(int w, int storyHeight,
                                      int timelineHeight, float verticalBorders,
                                      float captionPadding, StaticLayout topLayout,
                                      StaticLayout bottomLayout) {

                // Both canvases are full output size in ARGB_8888; only the story canvas gets
                // captions.
                storyBitmap = Bitmap.createBitmap(w, storyHeight, Bitmap.Config.ARGB_8888);
                timelineBitmap = Bitmap.createBitmap(w, timelineHeight,
                        Bitmap.Config.ARGB_8888);
                timelineCanvas = new Canvas(timelineBitmap);
                storyCanvas = new Canvas(storyBitmap);
                // save and restore keep the caption translations from shifting the frames later
                // drawn at absolute offsets.
                storyCanvas.save();
                // Centres the top caption in the top border, e.g. a 280 border with a 100-high
                // layout draws at y 90.
                storyCanvas.translate(captionPadding, (verticalBorders - topLayout.getHeight()) / 2f);
                topLayout.draw(storyCanvas);
                //move below the frame area for the bottom caption
                storyCanvas.translate(0, verticalBorders + frameHeight +
                        (topLayout.getHeight() - bottomLayout.getHeight()) / 2f);
                // The second translate is relative, so the bottom caption lands at verticalBorders
                // + frameHeight + (verticalBorders - bottom height) / 2, centred in the bottom
                // border.
                bottomLayout.draw(storyCanvas);
                storyCanvas.restore();
            }
        });
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // getInstance returns null until this line runs.
        instance = this;
        mainHandler = new Handler(getMainLooper());
        pendingCallbacks = new ConcurrentHashMap<>();
        cache = new HashMap<>();
    }

    @Override
    public void onDestroy() {
        hideForeground();
        // Unpublishes the service and forgets pending comment listeners and cached entries.
        instance = null;
        pendingCallbacks.clear();
        cache.clear();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; callers use getInstance instead.
        return null;
    }
}
