/*
 * Carries a latitude/longitude pair, a second pair for an image location and an optional city
 * name, and parcels the coordinates as four doubles.
 */
package com.jalrarex.chufaba.model.VO;

import android.os.Parcel;
import android.os.Parcelable;

public class PositionVO implements Parcelable {
    public String cityName;
    public double latitude;
    public double longitude;
    public double img_longitude;  // image location
    public double img_latitude;

    public PositionVO() {
    }

    public PositionVO(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    /**
     * The image pair is passed latitude first, while the fields are declared longitude first, so
     * watch the argument order.
     */
    public PositionVO(double latitude, double longitude, double img_latitude, double img_longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.img_latitude = img_latitude;
        this.img_longitude = img_longitude;
    }

    @Override
    public String toString() {
        // Prints only the main coordinates and leaves out the image pair and the city name.
        return "PositionVO [latitude=" + latitude + ", longitude=" + longitude + "]";

    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
        dest.writeDouble(img_latitude);
        dest.writeDouble(img_longitude);
    }

    protected PositionVO(Parcel in) {
        latitude = in.readDouble();
        longitude = in.readDouble();
        img_latitude = in.readDouble();
        img_longitude = in.readDouble();
    }

    public static final Creator<PositionVO> CREATOR = new Creator<PositionVO>() {
        @Override
        public PositionVO createFromParcel(Parcel source) {
            return new PositionVO(source);
        }

        @Override
        public PositionVO[] newArray(int size) {
            return new PositionVO[size];
        }
    };
}
