/*
 * Holds a listed user's numeric pk, handle, full name and picture URL; equality and hashing use
 * the pk alone.
 */
package app.api.client.model;

import java.io.Serializable;

/** A user as lists give it (likers, comment authors, followers). */
public class ApiUser implements Serializable {
    private long pk;
    private String username;
    private String fullName;
    private String profilePicUrl;

    public long getPk() {
        return pk;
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

    @Override
    public boolean equals(Object o) {
        // Users with the same pk are equal even if their other fields differ, so a set keeps one
        // per pk.
        return o instanceof ApiUser && ((ApiUser) o).pk == pk;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(pk);
    }
}
