package app.api.model;

import java.io.Serializable;

/** One direct-message thread of direct_v2/inbox/ (only what paging needs). */
public class DirectThread implements Serializable {
    private String threadId;

    @Override
    public boolean equals(Object o) {
        return o instanceof DirectThread && threadId != null && threadId.equals(((DirectThread) o).threadId);
    }

    @Override
    public int hashCode() {
        return threadId == null ? 0 : threadId.hashCode();
    }
}
