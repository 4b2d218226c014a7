/*
 * Holds one blocked account's user id, which alone decides equality and the hash, so a set of
 * entries keeps one per id.
 */
package app.api.model;

import java.io.Serializable;

/** One entry of users/blocked_list/. */
public class BlockedEntry implements Serializable {
    private long userId;

    /** The blocked user's id. */
    public long getId() {
        return userId;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BlockedEntry && ((BlockedEntry) o).userId == userId;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(userId);
    }
}
