package app.api.model;

import java.io.Serializable;

/**
 * An Instagram user as accounts/current_user/ and users/{id}/info/ give it (also the
 * logged_in_user of a login).
 */
public class ProfileData implements Serializable {
    private long pk;
    private String username;
    private String fullName;
    private String email;
    private int followerCount;
    private int followingCount;
    private int mediaCount;
    private String biography;
    private String profilePicUrl;
    private String countryCode;
    private String phoneNumber;

    public long getUserId() {
        return pk;
    }

    public String getUsername() {
        return username;
    }

    public String getName() {
        return fullName;
    }

    public String getEmail() {
        return email;
    }

    public int getFollowers() {
        return followerCount;
    }

    public int getFollowing() {
        return followingCount;
    }

    public int getMediaCount() {
        return mediaCount;
    }

    public String getBio() {
        return biography;
    }

    public String getProfilePicUrl() {
        return profilePicUrl;
    }

    /** Calling code of the phone number without "+", e.g. "44"; may be null. */
    public String getPhonePrefix() {
        return countryCode;
    }

    /** The national number; may be null. */
    public String getPhoneNumber() {
        return phoneNumber;
    }

    /** Fills what this profile lacks (counts, picture, biography) from another answer about the same user. */
    public void fillFrom(ProfileData other) {
        if (followerCount == 0) followerCount = other.followerCount;
        if (followingCount == 0) followingCount = other.followingCount;
        if (mediaCount == 0) mediaCount = other.mediaCount;
        if (biography == null) biography = other.biography;
        if (profilePicUrl == null) profilePicUrl = other.profilePicUrl;
    }
}
