/*
 * Plan memo entry that Android components can pass between them as a Parcelable; its state lives
 * in fields inherited from BaseMemo. writeToParcel and the private Parcel constructor must keep
 * exactly the same field order and types, because a parcel is read back in sequence.
 * getFirstImageUrl turns the first <img> tag in the detail text into a full image address. equals
 * treats two memos as the same entry when they share a non-blank uuid or an equal positive id.
 */
package com.jalrarex.chufaba.model.impl;

import android.os.Parcel;
import android.os.Parcelable;

import com.jalrarex.chufaba.model.base.impl.BaseMemo;
import com.jalrarex.chufaba.util.StringUtils2;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LocationMemo extends BaseMemo implements Parcelable{

    public String getFirstImageUrl() {
        String url = "";
        if (detail != null) {
            // The match is non-greedy, so it stops at the first closing tag. When detail is null
            // or holds no tag, the method returns the empty string.
            Pattern p = Pattern.compile("<img>.*?</img>");
            Matcher m = p.matcher(detail);
            if (m.find()) {
                String tag = m.group();
                // Cuts off the 5-character <img> and the 6-character </img>. For example,
                // <img>a.jpg</img> becomes the fixed image host prefix followed by a.jpg.
                url = "http://img.travelapp.example/" + tag.substring(5, tag.length() - 6);
            }
        }
        return url;
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte(isReadOnly ? (byte) 1 : (byte) 0);
        dest.writeInt(this.whichday);
        dest.writeInt(this.seqofday);
        dest.writeString(this.uuid);
        dest.writeString(this.alarmTime);
        // writeValue can carry a null id; the constructor reads it back with readValue and casts
        // it to Integer.
        dest.writeValue(id);
        dest.writeString(detail);
        dest.writeInt(this.revision);
        dest.writeInt(this.planId);
    }

    public static final Parcelable.Creator<LocationMemo> CREATOR = new Parcelable.Creator<LocationMemo>() {
        public LocationMemo createFromParcel(Parcel source) {
            return new LocationMemo(source);
        }

        public LocationMemo[] newArray(int size) {
            return new LocationMemo[size];
        }
    };

    public LocationMemo() {
        super();
    }

    private LocationMemo(Parcel in) {
        // Reads back in the same order that writeToParcel writes.
        isReadOnly = in.readByte() != 0;
        this.whichday = in.readInt();
        this.seqofday = in.readInt();
        this.uuid = in.readString();
        this.alarmTime = in.readString();
        this.id = (Integer) in.readValue(Integer.class.getClassLoader());
        this.detail = in.readString();
        this.revision = in.readInt();
        this.planId = in.readInt();
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof LocationMemo) {
            LocationMemo m = (LocationMemo) o;
            // uuid is compared against the other memo's getUUID(). A blank uuid falls through to
            // the id check, and when neither matches, the superclass decides.
            if (!StringUtils2.isBlank(uuid) && uuid.equals(m.getUUID()))
                return true;
            else if (id != null && id > 0 && id.equals(m.id))
                return true;

        }
        return super.equals(o);
    }
}
