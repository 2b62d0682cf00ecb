/*
 * Wraps a location with a type and a distance; only the location and the distance go through a
 * Parcel, so a copy read from a Parcel has type 0.
 */
package com.jalrarex.chufaba.model.VO;

import android.os.Parcel;
import android.os.Parcelable;

import com.jalrarex.chufaba.model.Location;

public class LocationVO implements Parcelable {
    public Location location;
    public int type;
    public double distance;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The location is written with flags 0 and may be null; the constructor reads it back with
        // the Location class loader before reading the distance.
        dest.writeParcelable(this.location, 0);
        dest.writeDouble(this.distance);
    }

    public LocationVO() {
    }

    private LocationVO(Parcel in) {
        this.location = in.readParcelable(Location.class.getClassLoader());
        this.distance = in.readDouble();
    }

    public static final Creator<LocationVO> CREATOR = new Creator<LocationVO>() {
        @Override
        public LocationVO createFromParcel(Parcel source) {
            return new LocationVO(source);
        }

        @Override
        public LocationVO[] newArray(int size) {
            return new LocationVO[size];
        }
    };
}
