package app.api.model;

import java.io.Serializable;

/** One entry of users/blocked_list/. */
public class BlockedEntry implements Serializable {
    private long userId;
    private String username;
    private String fullName;
    private String profilePicUrl;
    private long blockAt;

    public BlockedEntry() {
    }

    /** The blocked user's id. */
    public long getId() {
        return userId;
    }

    public String getUsername() {
        return username;
    }

    public String getFullName() {
        return fullName;
    }

    public String getProfilePicUrl() {
        return profilePicUrl;
    }

    public long getBlockAt() {
        return blockAt;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BlockedEntry && ((BlockedEntry) o).userId == userId;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(userId);
    }

    @Override
    public String toString() {
        return userId + ":" + username;
    }
}
