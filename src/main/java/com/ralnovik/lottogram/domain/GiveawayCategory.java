/*
 * A giveaway category read from the database, with a sort order, an enum value, an active flag and
 * its description keyed by language code. getDescription and toString both look up the description
 * by language but fall back to different keys.
 */
package com.ralnovik.lottogram.domain;

import com.google.firebase.database.Exclude;
import com.google.firebase.database.PropertyName;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class GiveawayCategory implements Serializable {

    private double order;
    private CategoryValue value;
    private Map<String, String> text;
    private boolean active;

    public GiveawayCategory() {
        // Starts with an empty map so lookups work before setText is called.
        text = new HashMap<>();
    }

    /**
     * Falls back to the en entry when the requested language has none, for example pt with only en
     * present returns the English text; null comes back when neither key exists, and an empty
     * string only when the map itself is null.
     */
    @Exclude
    public String getDescription(String language) {
        if (text != null) {
            String ret = this.text.get(language);
            if (ret == null) {
                ret = this.text.get("en");
            }
            return ret;
        }
        return "";
    }

    /**
     * The keys "o", "t", "v" and "a" are the stored names of order, text, value and active.
     */
    @PropertyName("o")
    public double getOrder() {
        return order;
    }

    @PropertyName("t")
    public Map<String, String> getText() {
        return text;
    }

    @PropertyName("v")
    public CategoryValue getValue() {
        return value;
    }

    @PropertyName("a")
    public boolean isActive() {
        return active;
    }

    @PropertyName("a")
    public void setActive(boolean active) {
        this.active = active;
    }

    @PropertyName("o")
    public void setOrder(double order) {
        this.order = order;
    }

    @PropertyName("t")
    public void setText(Map<String, String> text) {
        this.text = text;
    }

    @PropertyName("v")
    public void setValue(CategoryValue value) {
        this.value = value;
    }

    @Override
    public String toString() {
        // Uses the device's default language and falls back to the def entry, not en; unlike
        // getDescription it assumes the map is non-null.
        String ret = this.text.get(Locale.getDefault().getLanguage().toLowerCase());
        if (ret == null) {
            ret = this.text.get("def");
        }
        return ret;
    }

    public enum CategoryValue {
        FASHION,
        BEACH, CLOTH, LINGERIE, SHOES, GLASSES, PERFUME,
        BEAUTY, HAIR, FACE, MAKEUP,
        GADGET, CAMERA, PHONE, POWER_BANK, SOUND_BOX,
        BABY, KIDS,
        DADDY, MOMMY,
        LIVING_ROOM, KITCHEN, BATHROOM, BEDROOM, HOUSE,
        BOOK, SCHOOL, READING,
        TRAVEL, ACCOMMODATION,TRAVEL_PACKAGE, TOUR, TRAVEL_ITEMS,
        CULINARY, FOOD, RESTAURANT, SWEET, COOKING_SERVICE,
        MUSIC, MUSICAL_INSTRUMENT, CONCERT_TICKET,
        SPORT,GYM_MEMBERSHIP, PERSONAL_TRAINER, SPORTS_EQUIPMENT, SPORT_TICKET,
        SERVICE, PHOTO, AESTHETIC,
        BIKE, CAR, MOTO, MONEY, PET, OTHER, all;

        /**
         * Linear search over the values; an ordinal outside the range, such as -1, gives null
         * rather than an exception.
         */
        public static CategoryValue fromOrdinal(int i) {
            for (CategoryValue c : CategoryValue.values()) {
                if (c.ordinal() == i) {
                    return c;
                }
            }
            return null;
        }

        private boolean isProOnly(){
            return this == MONEY || this == PHONE || this == TRAVEL || this==TRAVEL_PACKAGE || this==TOUR || this == ACCOMMODATION || this == CAMERA;
        }
    }
}
