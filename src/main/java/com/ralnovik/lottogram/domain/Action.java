/*
 * A single queued account action, such as a follow or a like, with its target item, an optional
 * extra value, a timestamp and a countdown. The same object travels in three forms: a
 * separator-joined string through serialize and fromString, an Android Parcel through
 * writeToParcel and the Parcel constructor, and JSON or database fields through the annotated
 * getters and setters. Two actions are equal when their type and item match, so collections treat
 * a repeated action on the same target as a duplicate.
 */
package com.ralnovik.lottogram.domain;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.database.IgnoreExtraProperties;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Objects;

@IgnoreExtraProperties
public class Action implements Parcelable, Serializable {

    private static final long serialVersionUID = 1L;
    /**
     * Joins the five fields in serialize; extra and item must not contain it, or fromString sees
     * more than five parts and rejects the string.
     */
    private static final String separator = "\u00ba\u00a2\u00b2";

    private long timestamp;
    private long countdown;
    private String extra;
    private String item;
    private ActionType type;

    /**
     * A fresh action has the NULL type rather than a null reference.
     */
    public Action() {
        type = ActionType.NULL;
    }

    /**
     * Splits on the separator and requires exactly five parts; for example timestamp 100,
     * countdown 5, extra null, item 42 and type FOLLOW serialize to five parts and parse back to
     * the same values. A wrong part count, a non-numeric number or an unknown type name is logged
     * to Crashlytics and yields null instead of an exception.
     */
    public static Action fromString(String value) {
        String[] split = value.split(separator);

        if (split.length != 5) {
            FirebaseCrashlytics.getInstance().log("invalid action on create: " + value);
            return null;
        }

        Action newAction = new Action();
        try {
            newAction.setTimestamp(Long.parseLong(split[0]));
            newAction.setCountdown(Long.parseLong(split[1]));
            // serialize() writes an unset extra or item as "null".
            newAction.setExtra("null".equals(split[2]) ? null : split[2]);
            newAction.setItem("null".equals(split[3]) ? null : split[3]);
            newAction.setType(ActionType.valueOf(split[4]));
            return newAction;
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().log("invalid action on create: " + value);
        }
        return null;
    }

    // Fields joined by the separator, in the order read by fromString
    public String serialize() {
        return timestamp +
                separator +
                countdown +
                separator +
                extra +
                separator +
                item +
                separator +
                type;
    }

    @Override
    public boolean equals(Object obj) {
        // Timestamp, countdown and extra are ignored, so the same action with another countdown
        // still matches.
        if (!(obj instanceof Action))
            return false;

        Action action = (Action) obj;

        // Same type of action
        if (action.type != type) return false;

        // Same target
        if (!Objects.equals(action.item, item)) return false;

        return true;
    }

    @SerializedName("countdown")
    public long getCountdown() {
        return countdown;
    }

    @SerializedName("extra")
    public String getExtra() {
        return extra;
    }

    @SerializedName("item")
    public String getItem() {
        return item;
    }

    @SerializedName("timestamp")
    public long getTimestamp() {
        return timestamp;
    }

    @SerializedName("type")
    public ActionType getType() {
        return type;
    }

    @Override
    public int hashCode() {
        // Built from the same type and item that equals compares, so equal actions share a hash
        // code; a null type contributes an empty string and a null item the text null.
        return ((type != null ? type.toString() : "") + item).hashCode();
    }

    @SerializedName("countdown")
    public void setCountdown(long countdown) {
        this.countdown = countdown;
    }

    @SerializedName("extra")
    public void setExtra(String extra) {
        this.extra = extra;
    }

    @SerializedName("item")
    public void setItem(String item) {
        this.item = item;
    }

    @SerializedName("timestamp")
    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    @SerializedName("type")
    public void setType(ActionType type) {
        this.type = type;
    }

    @Override
    public String toString() {
        return type + ": " + item + "(" + extra + ") [" + countdown + "]";
    }

    //////////////////////////////////////////
    // Parcelable
    //////////////////////////////////////////

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order must match the Parcel constructor exactly, since a Parcel is read back
        // in the order it was written.
        out.writeLong(timestamp);
        out.writeLong(countdown);
        out.writeString(extra);
        out.writeString(item);
        out.writeSerializable(type);
    }

    public static final Creator<Action> CREATOR = new Creator<Action>() {
        @Override
        public Action createFromParcel(Parcel source) {
            return new Action(source);
        }

        @Override
        public Action[] newArray(int size) {
            return new Action[size];
        }
    };

    protected Action(Parcel in) {
        this.timestamp = in.readLong();
        this.countdown = in.readLong();
        this.extra = in.readString();
        this.item = in.readString();
        // The type was written as a Serializable, so it is read back the same way and cast.
        this.type = (ActionType) in.readSerializable();
    }

    public enum ActionType {
        FOLLOW, UNFOLLOW, LIKE_MEDIA, LIKE_COMMENT, REPORT_USER, REPORT_COMMENT, REPORT_MEDIA, DIRECT, UNBLOCK, BLOCK, COMMENT, DESTROY, FAVORITE, REPLY_COMMENT, SEE_STORY, NULL
    }
}
