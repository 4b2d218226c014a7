package app.api.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** A post as Instagram's feeds give it. Ordered newest first (taken_at, then pk); equal by id. */
public class Media implements Serializable, Comparable<Media> {
    private static final Pattern HASHTAG = Pattern.compile("#([\\p{L}\\p{N}_]+)");

    private String id;
    private long pk;
    private String code;
    private long takenAt;
    private int likeCount;
    private int commentCount;
    private Caption caption;
    @SerializedName("image_versions2")
    private MediaSet imageVersions;
    private List<Media> carouselMedia;

    /** "pk_ownerid", e.g. "123_456". */
    public String getId() {
        return id;
    }

    public long getPk() {
        return pk;
    }

    public int getLikeCount() {
        return likeCount;
    }

    public int getCommentCount() {
        return commentCount;
    }

    /** May be null for a carousel; its pictures are then in getCarouselMedia(). */
    public MediaSet getImageVersions() {
        return imageVersions;
    }

    public void setImageVersions(MediaSet imageVersions) {
        this.imageVersions = imageVersions;
    }

    /** Never null (empty for a single photo or video). */
    public List<Media> getCarouselMedia() {
        if (carouselMedia == null) {
            carouselMedia = new ArrayList<>();
        }
        return carouselMedia;
    }

    /** The smallest picture's url (the last candidate), from the first carousel item if needed. */
    public String getThumbnailUrl() {
        MediaSet set = imageVersions;
        if ((set == null || set.getCandidates().isEmpty()) && carouselMedia != null) {
            for (Media m : carouselMedia) {
                if (m.getImageVersions() != null && !m.getImageVersions().getCandidates().isEmpty()) {
                    set = m.getImageVersions();
                    break;
                }
            }
        }
        if (set == null || set.getCandidates().isEmpty()) {
            return null;
        }
        return set.getCandidates().get(set.getCandidates().size() - 1).getUrl();
    }

    /** The caption's text (what the prize is read from); "" without a caption. */
    public String getPrize() {
        return caption == null || caption.text == null ? "" : caption.text;
    }

    /**
     * The caption's first hashtag with its "#"; without one, "#" followed by the post's
     * shortcode (or "#giveaway" when that is unknown too).
     */
    public String getHashtag() {
        Matcher m = HASHTAG.matcher(getPrize());
        if (m.find()) {
            return "#" + m.group(1);
        }
        return code != null && !code.isEmpty() ? "#" + code : "#giveaway";
    }

    @Override
    public int compareTo(Media other) {
        int c = Long.compare(other.takenAt, takenAt);
        return c != 0 ? c : Long.compare(other.pk, pk);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Media)) {
            return false;
        }
        Media m = (Media) o;
        return id != null ? id.equals(m.id) : m.id == null && pk == m.pk;
    }

    @Override
    public int hashCode() {
        return id != null ? id.hashCode() : Objects.hashCode(pk);
    }

    /** A post's caption object. */
    public static class Caption implements Serializable {
        private String text;
    }
}
