/*
 * Holds one comment: its string pk, text, author, reply count and creation time in seconds.
 */
package app.api.client.model;

import java.io.Serializable;

/** A comment of media/{id}/comments/. */
public class ApiComment implements Serializable {
    private String pk;
    private String text;
    private long createdAt;
    private ApiUser user;
    private int childCommentCount;

    public String getId() {
        return pk;
    }

    public ApiUser getUser() {
        return user;
    }

    public String getText() {
        return text;
    }

    public int getChildCommentCount() {
        return childCommentCount;
    }

    /** Seconds since the epoch. */
    public long getCreatedAt() {
        return createdAt;
    }

    @Override
    public boolean equals(Object o) {
        // Equality needs a non-null pk on this side that equals the other comment's pk; with a
        // null pk, equals returns false for any argument.
        return o instanceof ApiComment && pk != null && pk.equals(((ApiComment) o).pk);
    }

    @Override
    public int hashCode() {
        return pk == null ? 0 : pk.hashCode();
    }
}
