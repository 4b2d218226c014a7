/*
 * An immutable snapshot of a post comment, built from an API comment, from an API user, or from
 * JSON produced by toJson with single-letter keys. Comments sort by their timestamp and are
 * identified by their id alone.
 */
package com.ralnovik.lottogram.domain;

import com.google.gson.annotations.SerializedName;
import com.ralnovik.instagramapi.gson.SimpleJsonDeserializer;

import app.api.client.model.ApiComment;
import app.api.client.model.ApiUser;

import java.io.Serializable;

public class Comment implements Serializable, Comparable<Comment> {
    /**
     * These short keys are the JSON field names; changing one stops JSON already saved from
     * filling that field.
     */
    @SerializedName("i")
    private final String id;

    @SerializedName("ui")
    private final long userId;

    @SerializedName("u")
    private final String username;

    @SerializedName("t")
    private final String text;

    @SerializedName("ts")
    private final long timestamp;

    @SerializedName("p")
    private final String profilePhotoUrl;

    @SerializedName("r")
    private final int replies;

    private Comment(String id, long userId, String username, String profileUrl, String text, int replies, long timestamp) {
        this.id = id;
        this.userId = userId;
        this.username = username;
        this.text = text;
        this.timestamp = timestamp;
        this.profilePhotoUrl = profileUrl;
        this.replies = replies;
    }

    public static Comment fromJson(String json) {
        return SimpleJsonDeserializer.getInstance().parse(json, Comment.class);
    }

    public static Comment fromResponse(ApiComment comm) {
        return new Comment(comm.getId(), comm.getUser().getPk(), comm.getUser().getUsername(), comm.getUser().getProfilePicUrl(), comm.getText(), comm.getChildCommentCount(), comm.getCreatedAt());
    }

    // The user's id serves as both the comment id and the timestamp here
    public static Comment fromApiObject(ApiUser apiObject) {
        // The user's full name fills the text and the reply count is zero.
        return new Comment("" + apiObject.getPk(), apiObject.getPk(), apiObject.getUsername(), apiObject.getProfilePicUrl(), apiObject.getFullName(), 0, apiObject.getPk());
    }

    private long getTimestamp() {
        return timestamp;
    }

    private static void setInstagramCDN(String uri) {
        if (uri.startsWith("http")) {
            uri = uri.substring(uri.indexOf("//") + 2);
        }
        uri = uri.substring(0, uri.indexOf("/vp/"));
    }

    @Override
    public int compareTo(Comment another) {
        // Ascending by timestamp, so older comments sort first; a comment built from a user sorts
        // by that user's id instead.
        return Long.compare(getTimestamp(), another.getTimestamp());
    }

    @Override
    public boolean equals(Object obj) {
        // Compares ids only and, like hashCode, assumes the id is non-null.
        return obj instanceof Comment && ((Comment) obj).id.equals(id);
    }

    public String toJson() {
        return SimpleJsonDeserializer.getInstance().toJsonString(this);
    }

    public String getId() {
        return id;
    }

    public String getProfilePhotoShortenedUrl() {
        return profilePhotoUrl;
    }

    public String getProfilePhotoUrl() {
        return profilePhotoUrl;
    }

    public int getReplies() {
        return replies;
    }

    public String getText() {
        // Prefixes the stored text with the username, for example username u1 with text hi gives
        // "u1: hi".
        return username + ": " + text;
    }

    public long getUserId() {
        return userId;
    }

    public long getUserid() {
        return userId;
    }

    public String getUsername() {
        return username;
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }
}
