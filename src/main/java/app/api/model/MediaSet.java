package app.api.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** A post's image_versions2: the same picture in several sizes, largest first. */
public class MediaSet implements Serializable {
    private List<Image> candidates;

    public MediaSet() {
    }

    public MediaSet(List<Image> candidates) {
        this.candidates = candidates;
    }

    /** Never null; largest first. */
    public List<Image> getCandidates() {
        if (candidates == null) {
            candidates = new ArrayList<>();
        }
        return candidates;
    }

    public static class Image implements Serializable {
        private String url;
        private int width;
        private int height;

        public Image() {
        }

        public Image(String url, int width, int height) {
            this.url = url;
            this.width = width;
            this.height = height;
        }

        public String getUrl() {
            return url;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }
    }
}
