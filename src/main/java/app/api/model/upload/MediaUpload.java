/*
 * Holds an immutable description of one upload: kind, share target, size, caption, hashtags,
 * tagged user ids and an optional link. The builder collects values and build() copies them. The
 * arrays are cloned, so later changes to the caller's arrays do not reach the upload, and null
 * arrays become empty ones. The duration is worked out once from the frame count.
 */
package app.api.model.upload;

import app.api.model.upload.MediaUpload.UploadRequestBuilder.MediaKind;

/**
 * What to upload and where to share it. Built with builder(kind, target); a video's duration
 * comes from its frame count at 12 frames per second.
 */
public class MediaUpload {
    private static final int FRAMES_PER_SECOND = 12;

    public enum ShareTarget {
        STORY, TIMELINE
    }

    public final MediaKind kind;
    public final ShareTarget target;
    public final int width;
    public final int height;
    public final long durationMs;
    public final String caption;
    public final String[] hashtags;
    public final long[] taggedUsers;
    public final String link;

    private MediaUpload(UploadRequestBuilder b) {
        this.kind = b.kind;
        this.target = b.target;
        this.width = b.width;
        this.height = b.height;
        // Integer division at 12 frames per second: 30 frames give 30000 / 12 = 2500 ms, and 0
        // frames give 0. The 1000L keeps the product in long.
        this.durationMs = b.frameCount * 1000L / FRAMES_PER_SECOND;
        this.caption = b.caption;
        this.hashtags = b.hashtags == null ? new String[0] : b.hashtags.clone();
        this.taggedUsers = b.taggedUsers == null ? new long[0] : b.taggedUsers.clone();
        this.link = b.link;
    }

    public static UploadRequestBuilder builder(MediaKind kind, ShareTarget target) {
        return new UploadRequestBuilder(kind, target);
    }

    /**
     * The caption followed by the hashtags, each with one "#" ("#" added when missing), joined
     * by spaces.
     */
    public String fullCaption() {
        StringBuilder sb = new StringBuilder(caption == null ? "" : caption);
        for (String tag : hashtags) {
            // Blank or null tags are skipped and add no space.
            if (tag == null || tag.trim().isEmpty()) {
                continue;
            }
            // A space goes in only when something comes before it, so a null caption with tags "a"
            // and "#b" gives "#a #b".
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(tag.startsWith("#") ? tag.trim() : "#" + tag.trim());
        }
        return sb.toString();
    }

    /** This upload's target as another kind (e.g. the cover photo of a video). */
    public MediaUpload asKind(MediaKind otherKind) {
        // Only kind and target carry over: caption and link are null, the arrays are empty, and
        // width, height and duration are 0.
        return builder(otherKind, target).build();
    }

    public static class UploadRequestBuilder {
        public enum MediaKind {
            PHOTO, VIDEO
        }

        private final MediaKind kind;
        private final ShareTarget target;
        private String caption;
        private int frameCount;
        private int width;
        private int height;
        private String[] hashtags;
        private long[] taggedUsers;
        private String link;

        /**
         * Package-private: outside code gets a builder only through MediaUpload.builder.
         */
        UploadRequestBuilder(MediaKind kind, ShareTarget target) {
            this.kind = kind;
            this.target = target;
        }

        public UploadRequestBuilder caption(String caption) {
            this.caption = caption;
            return this;
        }

        public UploadRequestBuilder frameCount(int frameCount) {
            this.frameCount = frameCount;
            return this;
        }

        public UploadRequestBuilder height(int height) {
            this.height = height;
            return this;
        }

        public UploadRequestBuilder width(int width) {
            this.width = width;
            return this;
        }

        public UploadRequestBuilder hashtags(String[] hashtags) {
            this.hashtags = hashtags;
            return this;
        }

        public UploadRequestBuilder taggedUsers(long[] taggedUsers) {
            this.taggedUsers = taggedUsers;
            return this;
        }

        public UploadRequestBuilder link(String link) {
            this.link = link;
            return this;
        }

        public MediaUpload build() {
            return new MediaUpload(this);
        }
    }
}
