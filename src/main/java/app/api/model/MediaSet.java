package app.api.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** A post's image_versions2: the same picture in several sizes, largest first. */
public class MediaSet implements Serializable {
    private List<Image> candidates;

    /** Never null; largest first. */
    public List<Image> getCandidates() {
        if (candidates == null) {
            candidates = new ArrayList<>();
        }
        return candidates;
    }

    public static class Image implements Serializable {
        private String url;
        private int height;

        public String getUrl() {
            return url;
        }

        public int getHeight() {
            return height;
        }
    }
}
