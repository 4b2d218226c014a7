package app.api.model;

import java.io.Serializable;

/**
 * What a configured upload became: the new post's pk and, for a timeline post, its id
 * ("pk_userid"); a story has no timeline id.
 */
public class UploadResult implements Serializable {
    private final long pk;
    private final String timelineId;
    private final String code;

    public UploadResult(long pk, String timelineId, String code) {
        this.pk = pk;
        this.timelineId = timelineId;
        this.code = code;
    }

    public long getPk() {
        return pk;
    }

    /** The timeline post's id, or null for a story. */
    public String getTimelineId() {
        return timelineId;
    }

    /** The shortcode the server gave, or null. */
    public String getCode() {
        return code;
    }

    @Override
    public String toString() {
        return "UploadResult{pk=" + pk + ", timelineId=" + timelineId + "}";
    }
}
