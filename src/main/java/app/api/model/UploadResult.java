package app.api.model;

import java.io.Serializable;

/** What a configured upload became: the new post's pk and, for a timeline post, its id. */
public class UploadResult implements Serializable {
    private final long pk;
    private final String timelineId;

    public UploadResult(long pk, String timelineId) {
        this.pk = pk;
        this.timelineId = timelineId;
    }

    public long getPk() {
        return pk;
    }

    /** The timeline post's id ("pk_userid"), or null for a story. */
    public String getTimelineId() {
        return timelineId;
    }
}
