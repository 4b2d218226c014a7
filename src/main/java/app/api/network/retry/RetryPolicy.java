package app.api.network.retry;

import java.io.Serializable;

/**
 * One limit a signed-in client keeps to: at most maxRequests requests in windowMs, tagged with
 * an id; lock is what requests under this policy synchronize on.
 */
public class RetryPolicy implements Serializable {
    private final int maxRequests;
    private final long windowMs;
    private final int id;
    private final transient Object lock;

    public RetryPolicy(int maxRequests, long windowMs, int id, Object lock) {
        this.maxRequests = maxRequests;
        this.windowMs = windowMs;
        this.id = id;
        this.lock = lock == null ? new Object() : lock;
    }

    public int getMaxRequests() {
        return maxRequests;
    }

    public long getWindowMs() {
        return windowMs;
    }

    public int getId() {
        return id;
    }

    public Object getLock() {
        return lock;
    }

    @Override
    public String toString() {
        return "RetryPolicy{" + maxRequests + "/" + windowMs + "ms #" + id + "}";
    }
}
