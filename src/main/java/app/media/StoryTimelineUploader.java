/*
 * Takes two video encodes of a giveaway result that run concurrently, shares one as a story and
 * the other as a timeline post, and reports combined progress to a Listener on the main thread.
 * Each encoder calls onComplete on its own thread. There the result is routed by aspect ratio to
 * uploadAsStory or uploadAsTimeline, which write a JPEG thumbnail and hand the video to ApiClient
 * with this object as the upload callback. Progress runs from 0 to 50 on encoded frames and from
 * 50 towards 100 on bytes sent. Atomic counters detect the second encode and the last upload, and
 * the failed flag silences later callbacks; the wake lock taken at construction is released by the
 * last upload or by fail.
 */
package app.media;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.squareup.picasso.Picasso;
import com.ralnovik.lottogram.R;
import com.ralnovik.lottogram.app.App;
import com.ralnovik.lottogram.domain.Comment;

import app.api.callback.UploadCallback;
import app.api.model.UploadResult;
import app.api.model.upload.MediaUpload;
import app.api.request.ApiClient;
import app.util.WakeLockFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class StoryTimelineUploader implements VideoEncoder.Listener, UploadCallback<UploadResult, Exception> {

    private final Listener listener;
    /**
     * Running total of bytes reported by onBytesSent across both uploads.
     */
    private final AtomicLong bytesUploaded;
    /**
     * Sum of the encoded files and their thumbnails, grown under synchronized(this) as each
     * becomes ready; it is the divisor for upload progress.
     */
    private float totalFileSize;
    // Counts finished encodes up to 2
    private final AtomicInteger encodesDone;
    // Counts down as the uploads finish. Apart from the encode count: an upload runs on its
    // encode's thread, so the story upload can finish before the timeline encode does.
    private final AtomicInteger uploadsLeft = new AtomicInteger(2);
    /**
     * One tick per onProgress call from either encoder; divided by frameCount it maps to the 0–50
     * range.
     */
    private final AtomicInteger frameProgressCount;
    /**
     * Twice the constructor's frame count, since each of the two encoders reports every frame.
     */
    private final int frameCount;
    private final ApiClient uploader;
    private final Context context;
    private final Comment winner;

    /**
     * Starts at construction to time the encodes, then is reset when the second encode finishes so
     * that it times the uploads.
     */
    private long startTime;
    private final Handler mainHandler;
    private final PowerManager.WakeLock wakeLock;
    private final String videoPath;
    /**
     * Set by fail and never cleared; frame, byte, encode and upload callbacks check it and stop.
     */
    private boolean failed = false;

    /**
     * Kept only when an upload result carries a timeline id, and passed on by notifySuccess; it
     * stays null if no such result arrives.
     */
    private UploadResult uploadResult;


    /**
     * Passed unchanged to both uploads.
     */
    private final static String[] hashtags = new String[]{
            "sorteio",
            "sorteio",
            "sweepstakes",
            "contestgram",
            "prize",
            "raffle",
            "giveawaycontest",
            "premio",
            "sorteios",
            "boasorte",
            "instagiveaway",
            "freegiveaway"
    };
    /**
     * Slot 0 is set to the winner's id in onComplete before any upload is built. The array
     * is static, so every instance shares it.
     */
    private static final long[] taggedUserIds = new long[]{0, 16747619494L};

    public interface Listener {
        void onProgress(float progress) ;
        void onShareStarted();
        void onEncodeFinished();
        void onFailure(Exception exception);
        void onUploadSuccess(UploadResult result);
    }

    /**
     * Fires onShareStarted on the calling thread, takes the wake lock and starts the encoding
     * clock.
     */
    public StoryTimelineUploader(final Context context, final Comment winner, String videoPath, final Listener listener, ApiClient uploader, final int frameCount) {
        this.frameCount = frameCount * 2;
        this.frameProgressCount = new AtomicInteger(0);
        this.encodesDone = new AtomicInteger(0);
        this.uploader = uploader;
        this.listener = listener;
        this.totalFileSize = 0;
        this.bytesUploaded = new AtomicLong(0L);
        this.context = context;
        this.winner = winner;
        this.videoPath = videoPath;
        listener.onShareStarted();
        // Held until the last upload finishes or fail runs; both release it under a lock with an
        // isHeld check, so only one of them releases it.
        wakeLock = WakeLockFactory.acquire(context, 5 * 60 * 1000, "lottogram:twl_SimultaneousEncoderListener");
        // Every Listener call after construction is posted through this handler, so it runs on the
        // main thread.
        mainHandler = new Handler(context.getMainLooper());
        startTime = System.currentTimeMillis();
    }

    private int countEncodeDone() {
        // The atomic increment gives each encoder thread a distinct count, 1 or 2, so only the
        // second posts onEncodeFinished.
        int count = encodesDone.incrementAndGet();
        if (count == 2)
            mainHandler.post(listener::onEncodeFinished);
        return count;
    }

    private void fail(Exception exception) {
        // Socket timeouts still reach the listener but are not recorded to Crashlytics.
        if (!(exception instanceof SocketTimeoutException)) {
            FirebaseCrashlytics.getInstance().recordException(exception);
        }
        failed = true;
        // Synchronized on the wake lock because fail and onUploadFinished may run on different
        // threads.
        synchronized (wakeLock) {
            if (wakeLock.isHeld())
                wakeLock.release();
        }
        mainHandler.post(() -> StoryTimelineUploader.this.notifyFailure(exception));
    }



    // Main thread only
    private void reportFrameProgress() {
        // With frameCount 200 (100 per encode), 100 ticks report 100*50/200 = 25 and all 200
        // report 50.
        listener.onProgress((float) (frameProgressCount.incrementAndGet() * 50) / (float) frameCount);
    }

    private void notifyFailure(Exception exception) {
        listener.onFailure(exception);
    }

    private void notifySuccess() {
        listener.onUploadSuccess(uploadResult);

    }

    // Upload progress fills the second half of the progress bar
    private void reportByteProgress(long incrementBy) {
        float progress;
        long processed = bytesUploaded.addAndGet(incrementBy);
        // For example, 4,000,000 bytes sent of a 10,000,000 byte total gives 20, shown as 70; any
        // value past 49 is held at 49.99, so byte counts never bring the bar to 100.
        progress = (100 * 0.5f * processed) / totalFileSize;
        if (progress > 49)
            progress = 49.99f;
        listener.onProgress(progress + 50);
    }

    private void uploadAsStory(VideoEncoder.EncodeResult result) {
        // The story uses story.jpg and the timeline uses timeline.jpg, so the two concurrent
        // uploads never write the same thumbnail file.
        File thumbnailFile = new File(context.getCacheDir().getAbsolutePath() + File.separator + "story.jpg");
        FileOutputStream thumbnailOutputStream;
        try {
            thumbnailOutputStream = new FileOutputStream(thumbnailFile);
            try {
                // Picasso's get() loads synchronously on the encoder's thread; the image at
                // videoPath is scaled to fit within 720x1280 and written as a JPEG at quality 90.
                Picasso.get().load(videoPath).resize(720, 1280).centerInside().get().compress(Bitmap.CompressFormat.JPEG, 90, thumbnailOutputStream);
            } catch (IOException | RuntimeException thumbnailError) {
                FirebaseCrashlytics.getInstance().log("error creating thumbnail file for story");
                FirebaseCrashlytics.getInstance().recordException(thumbnailError);
                try {
                    // Falls back to the launcher icon sized to the encoded video; the upload
                    // fails, with the first error, only if this also fails.
                    Picasso.get().load(R.mipmap.ic_launcher).resize(result.getWidth(), result.getHeight()).centerInside().get().compress(Bitmap.CompressFormat.JPEG, 90, thumbnailOutputStream);
                } catch (IOException ignored) {
                    FirebaseCrashlytics.getInstance().log("error creating alternative thumbnail for story: FATAL");
                    FirebaseCrashlytics.getInstance().recordException(thumbnailError);
                    fail(thumbnailError);
                    thumbnailOutputStream.close();
                    return;
                }
            }
            thumbnailOutputStream.close();
        } catch (IOException e) {
            FirebaseCrashlytics.getInstance().log("Unable to create file: " + thumbnailFile.getAbsolutePath() + " for story thumbnail");
            FirebaseCrashlytics.getInstance().recordException(e);
            fail(e);
            return;
        }
        synchronized (this) {
            // The thumbnail is uploaded too, so its bytes count toward the progress total.
            this.totalFileSize = this.totalFileSize + thumbnailFile.length();
        }
        try {
            FirebaseCrashlytics.getInstance().log("uploading video to story: " + result.getWidth() + "x" + result.getHeight() + " " + (result.getFrameCount() / 1024) + "kb");

            MediaUpload.UploadRequestBuilder builder = MediaUpload.builder(MediaUpload.UploadRequestBuilder.MediaKind.VIDEO, MediaUpload.ShareTarget.STORY);
            builder.caption(context.getString(R.string.timeline_post_caption, winner.getUsername()));
            builder.frameCount(result.getFrameCount());
            builder.height(result.getHeight());
            builder.width(result.width);
            builder.hashtags(hashtags);
            // Slot 0 already holds the winner's id, set in onComplete before this method is
            // called.
            builder.taggedUsers(taggedUserIds);
            builder.link("https://play.google.com/store/apps/details?id=com.example.giveaways&referrer=utm_source%3Dapp_result_link%26utm_medium%3Dinstagram_story%26ref_id%3Dapp_result_link");
            MediaUpload media = builder.build();
            // This object then receives the upload's onBytesSent, onUploadFinished and onError
            // calls.
            uploader.upload(result.getFile(), thumbnailFile, media, this);
        } catch (Exception e) {
            App.reportException(e);
            fail(e);
            return;
        }
    }

    private void uploadAsTimeline(VideoEncoder.EncodeResult result) {
        File thumbnailFile = new File(context.getCacheDir().getAbsolutePath(), "timeline.jpg");
        FileOutputStream thumbnailOutputStream;
        try {
            thumbnailOutputStream = new FileOutputStream(thumbnailFile);
            try {
                // Same steps as the story path, but with a 720x900 bound and the TIMELINE target.
                Picasso.get().load(videoPath).resize(720, 900).centerInside().get().compress(Bitmap.CompressFormat.JPEG, 90, thumbnailOutputStream);
            } catch (IOException | RuntimeException thumbnailError) {
                FirebaseCrashlytics.getInstance().log("error creating thumbnail: " + videoPath + " for timeline");
                FirebaseCrashlytics.getInstance().recordException(thumbnailError);
                try {
                    Picasso.get().load(R.mipmap.ic_launcher).resize(result.getWidth(), result.getHeight()).centerInside().get().compress(Bitmap.CompressFormat.JPEG, 90, thumbnailOutputStream);
                } catch (IOException ignored) {
                    FirebaseCrashlytics.getInstance().log("error creating alternative thumbnail for timeline: FATAL");
                    FirebaseCrashlytics.getInstance().recordException(thumbnailError);
                    fail(thumbnailError);
                    thumbnailOutputStream.close();
                    return;
                }
            }
            thumbnailOutputStream.close();
        } catch (IOException e) {
            FirebaseCrashlytics.getInstance().log("Unable to create file: " + thumbnailFile.getAbsolutePath() + " for timeline thumbnail");
            FirebaseCrashlytics.getInstance().recordException(e);
            fail(e);
            return;
        }
        synchronized (this) {
            this.totalFileSize = this.totalFileSize + thumbnailFile.length();
        }
        try {
            FirebaseCrashlytics.getInstance().log("uploading video to timeline: " + result.getWidth() + "x" + result.getHeight() + " " + (result.getFrameCount() / 1024) + "kb");
            MediaUpload.UploadRequestBuilder builder = MediaUpload.builder(MediaUpload.UploadRequestBuilder.MediaKind.VIDEO, MediaUpload.ShareTarget.TIMELINE);
            builder.caption(context.getString(R.string.timeline_post_caption, winner.getUsername()));
            builder.frameCount(result.getFrameCount());
            builder.height(result.getHeight());
            builder.width(result.width);
            builder.hashtags(hashtags);
            builder.taggedUsers(taggedUserIds);
            builder.link("https://play.google.com/store/apps/details?id=com.example.giveaways&referrer=utm_source%3Dapp_result_link%26utm_medium%3Dinstagram_story%26ref_id%3Dapp_result_link");
            MediaUpload media = builder.build();
            uploader.upload(result.getFile(), thumbnailFile, media, this);
        } catch (Exception e) {
            App.reportException(e);
            fail(e);
            return;
        }
    }


    @Override
    public void onProgress(int frame) {
        // The frame argument is ignored; each call counts as one tick toward 50.
        if (!failed)
            mainHandler.post(this::reportFrameProgress);
    }

    @Override
    public void onBytesSent(long deltaBytes) {
        if (!failed)
            mainHandler.post(() -> reportByteProgress(deltaBytes));
    }

    @Override
    public void onEncodeError(Exception exception) {
        FirebaseCrashlytics.getInstance().log("error on encoding");
        fail(exception);
    }

    @Override
    public void onComplete(VideoEncoder.EncodeResult result) {
        // Once the share has failed, a finishing encode neither counts nor uploads.
        if (failed) return;
        synchronized (this) {
            // The video size is added before counting, so when the second encode is counted both
            // video files are in the total.
            this.totalFileSize = this.totalFileSize + result.getFile().length();
        }
        int count = countEncodeDone();
        // Only the encoder that finishes second logs the combined encode timing.
        if (count == 2) {// last one
            Bundle bundle = new Bundle();
            bundle.putLong("encoding_time", System.currentTimeMillis() - startTime);
            bundle.putFloat("total_file_size", totalFileSize);
            bundle.putInt("video_length", result.frameCount);
            bundle.putInt("frames_amout", frameCount);
            bundle.putString("last_to_complete", result.file.getName());
            bundle.putInt("last_width", result.width);
            bundle.putInt("last_height", result.height);
            FirebaseAnalytics.getInstance(context).logEvent("double_encode_finished", bundle);
            // From here on, startTime measures upload time for double_upload_finished.
            startTime = System.currentTimeMillis();
        }


        StoryTimelineUploader.taggedUserIds[0] = winner.getUserId();

        // Tall videos go to the story, the others to the timeline
        if ((result.getHeight() / (float) result.getWidth()) > 1.7) {
            uploadAsStory(result);
        } else {
            uploadAsTimeline(result);
        }
    }


    @Override
    public void onError(final Exception e) {
        FirebaseCrashlytics.getInstance().log("error on video upload");
        fail(e);
    }


    @Override
    public void onUploadFinished(final UploadResult uploadResult) {
        // The type is worked out before the failed check, so it names whichever upload finished
        // last.
        String type = "story";
        if (uploadResult != null && uploadResult.getTimelineId() != null) {
            type = "timeline";
            this.uploadResult = uploadResult;
        }
        if (failed)
            return;
        // The first finished upload drops the count to 1; only the second, reaching 0, completes
        // the share.
        int count = uploadsLeft.decrementAndGet();
        if (count == 0) {// last one
            Bundle bundle = new Bundle();
            bundle.putLong("uploading_time", System.currentTimeMillis() - startTime);
            bundle.putString("last_to_complete", type);
            FirebaseAnalytics.getInstance(context).logEvent("double_upload_finished", bundle);
            synchronized (wakeLock) {
                if (wakeLock.isHeld())
                    wakeLock.release();
            }
            // Success is posted only after the wake lock has been released.
            mainHandler.post(StoryTimelineUploader.this::notifySuccess);
        }

    }

}
