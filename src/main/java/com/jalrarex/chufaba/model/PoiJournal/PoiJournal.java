/*
 * Maps one journal entry of the feed from JSON with Jackson and carries it between Android
 * components as a Parcelable. The parcel holds id, subType and time as tagged values so that nulls
 * survive, then the User and the Payload through their own writeToParcel, and last hasCancel as
 * one byte. The Parcel constructor must read in exactly this order. hasCancel is the only field
 * with a setter, so it can change after reading.
 */
package com.jalrarex.chufaba.model.PoiJournal;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

/**
 * A feed entry about a journal: user liked or reposted it (sub_type), payload holds the journal
 * and its author.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonPropertyOrder({
        "id",
        "sub_type",
        "time",
        "user",
        "payload",
        "has_cancel"
})
public class PoiJournal implements Parcelable {

    @JsonProperty("id")
    private Integer id;
    @JsonProperty("sub_type")
    private Integer subType;
    @JsonProperty("time")
    private Long time;
    @JsonProperty("user")
    private User user;
    @JsonProperty("payload")
    private Payload payload;
    // A primitive boolean, so a missing has_cancel key leaves it false, and NON_NULL never drops
    // it when writing.
    @JsonProperty("has_cancel")
    private boolean hasCancel;

    public PoiJournal() {
    }

    @JsonProperty("id")
    public Integer getId() {
        return id;
    }

    @JsonProperty("sub_type")
    public Integer getSubType() {
        return subType;
    }

    @JsonProperty("time")
    public Long getTime() {
        return time;
    }

    @JsonProperty("user")
    public User getUser() {
        return user;
    }

    @JsonProperty("payload")
    public Payload getPayload() {
        return payload;
    }

    // The has_cancel annotation on both the getter and the setter keeps that JSON name, instead of
    // the hasCancel that Jackson would derive from isHasCancel.
    @JsonProperty("has_cancel")
    public boolean isHasCancel() {
        return hasCancel;
    }

    @JsonProperty("has_cancel")
    public void setHasCancel(boolean hasCancel) {
        this.hasCancel = hasCancel;
    }

    // Reads the fields in the order writeToParcel writes them.
    protected PoiJournal(Parcel in) {
        id = (Integer) in.readValue(Integer.class.getClassLoader());
        subType = (Integer) in.readValue(Integer.class.getClassLoader());
        time = (Long) in.readValue(Long.class.getClassLoader());
        user = in.readParcelable(User.class.getClassLoader());
        payload = in.readParcelable(Payload.class.getClassLoader());
        // The flag travels as a byte, 1 for true and 0 for false, and any non-zero byte reads as
        // true.
        hasCancel = in.readByte() != 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(id);
        dest.writeValue(subType);
        dest.writeValue(time);
        dest.writeParcelable(user, flags);
        dest.writeParcelable(payload, flags);
        dest.writeByte((byte) (hasCancel ? 1 : 0));
    }

    public static final Parcelable.Creator<PoiJournal> CREATOR = new Parcelable.Creator<PoiJournal>() {
        @Override
        public PoiJournal createFromParcel(Parcel in) {
            return new PoiJournal(in);
        }

        @Override
        public PoiJournal[] newArray(int size) {
            return new PoiJournal[size];
        }
    };
}
