/*
 * Firebase-mapped group of GiveawayCategory items: @PropertyName stores the per-language titles
 * under "t" and the categories under "i", and @Exclude keeps getDescription out of the stored
 * data.
 */
package com.ralnovik.lottogram.domain;

import com.google.firebase.database.Exclude;
import com.google.firebase.database.PropertyName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A titled group of categories, stored under Firebase keys "t" and "i".
 */
public class GiveawayCategoryGroup implements Serializable{
    private Map<String, String> text;
    private List<GiveawayCategory> categories;

    /**
     * Both start empty, so a freshly built group returns empty collections until the setters
     * replace them.
     */
    public GiveawayCategoryGroup() {
        text = new HashMap<>();
        this.categories = new ArrayList<>();
    }

    @PropertyName("i")
    public List<GiveawayCategory> getCategories() {
        return categories;
    }

    @Exclude
    public String getDescription(String language) {
        // Falls back to the "en" title when the requested language is missing, and gives null when
        // that is missing too; getDescription("de") with only "en" returns the English title.
        String ret = this.text.get(language);
        if (ret == null) {
            ret = this.text.get("en");
        }
        return ret;
    }

    @PropertyName("t")
    public Map<String, String> getText() {
        return text;
    }

    @PropertyName("i")
    public void setCategories(List<GiveawayCategory> categories) {
        this.categories = categories;
    }

    @PropertyName("t")
    public void setText(Map<String, String> text) {
        this.text = text;
    }
}
