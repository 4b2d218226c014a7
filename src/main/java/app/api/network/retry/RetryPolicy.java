package app.api.network.retry;

/** A request limit (maxRequests in windowMs) InstagramLoginTask names; nothing enforces it. */
public class RetryPolicy {
    public RetryPolicy(int maxRequests, long windowMs, int id, Object lock) {
    }
}
