/*
 * Holds the day name, date, weekday and location name shown as a day header, and passes those four
 * strings through a Parcel in a fixed order.
 */
package com.jalrarex.chufaba.model.VO;

import android.os.Parcel;
import android.os.Parcelable;

import com.jalrarex.chufaba.model.base.impl.BaseDayItem;

public class LocationListItemHeaderVO extends BaseDayItem implements Parcelable {
    public String dayName;
    public String date;
    public String weekday;
    public String locationName;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the four strings declared here are written; nothing is written for the BaseDayItem
        // superclass, so any state it holds is not carried.
        dest.writeString(this.dayName);
        dest.writeString(this.date);
        dest.writeString(this.weekday);
        dest.writeString(this.locationName);
    }

    public LocationListItemHeaderVO() {
    }

    private LocationListItemHeaderVO(Parcel in) {
        // Reads in the same order writeToParcel writes: dayName, date, weekday, locationName.
        this.dayName = in.readString();
        this.date = in.readString();
        this.weekday = in.readString();
        this.locationName = in.readString();
    }

    public static final Creator<LocationListItemHeaderVO> CREATOR = new Creator<LocationListItemHeaderVO>() {
        @Override
        public LocationListItemHeaderVO createFromParcel(Parcel source) {
            return new LocationListItemHeaderVO(source);
        }

        @Override
        public LocationListItemHeaderVO[] newArray(int size) {
            return new LocationListItemHeaderVO[size];
        }
    };
}
