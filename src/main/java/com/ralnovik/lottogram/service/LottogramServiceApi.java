/*
 * Operations the app calls on the running service through LottogramService.getInstance: login and
 * logout, comment and media loading, attendee storage, the foreground notification and video
 * encoding. Results come back through callbacks, except isCurrentUser and encodeVideo's boolean,
 * which is false when no encoder format fits.
 */
package com.ralnovik.lottogram.service;

import com.ralnovik.instagramapi.services.exception.InstagramException;
import com.ralnovik.lottogram.domain.Comment;
import com.ralnovik.lottogram.domain.GiveawayCategory;
import com.ralnovik.lottogram.domain.UserProfile;

import app.api.model.Media;
import app.login.CacheSyncTask;
import app.login.InstagramLoginTask;
import app.media.VideoEncoder;

import java.io.File;
import java.util.List;
import java.util.Set;

public interface LottogramServiceApi {

    void logout();

    void loadComments(String mediaId, final int totalComments,
                      CacheSyncTask.CacheListener callback);

    void loadUserMedia(final String maxId,
                       final MediaListener listener);

    void login(InstagramLoginTask.Callback callback, UserProfile temporalProfile);

    void storeAttendees(Set<Comment> attendees, GiveawayCategory.CategoryValue catValue);

    void showForegroundNotification(LottogramService.ForegroundState foregroundState,
                                    Object detail);

    /**
     * Receives one page of media with the cursor to pass as maxId for the next page, or the
     * request's InstagramException; the service calls both on the main thread.
     */
    interface MediaListener {
        void onResult(List<Media> result, String nextCursor);

        void onError(InstagramException ex);
    }

    boolean isCurrentUser(long userId);

    boolean encodeVideo(String storyTopText,
                        File framesFolder,
                        int frameWidth,
                        int frameHeight, VideoEncoder.Listener listener);
}
