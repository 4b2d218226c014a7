package app.api.network.retry;

import java.io.Serializable;

/** A request limit (maxRequests in windowMs) InstagramLoginTask names; nothing enforces it. */
public class RetryPolicy implements Serializable {
    public RetryPolicy(int maxRequests, long windowMs, int id, Object lock) {
    }
}
