package app.api.client.model;

import java.io.Serializable;

/** A user as lists give it (likers, comment authors, followers). */
public class ApiUser implements Serializable {
    private long pk;
    private String username;
    private String fullName;
    private String profilePicUrl;
    private boolean isPrivate;
    private boolean isVerified;

    public ApiUser() {
    }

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

    public boolean isPrivate() {
        return isPrivate;
    }

    public boolean isVerified() {
        return isVerified;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ApiUser && ((ApiUser) o).pk == pk;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(pk);
    }

    @Override
    public String toString() {
        return pk + ":" + username;
    }
}
