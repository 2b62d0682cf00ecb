/*
 * Carries the description and pixel size of one image as a mutable bean with setters, passed
 * between Android components as a Parcelable. writeToParcel sends the two strings and two ints in
 * a fixed order, and the Parcel constructor reads them back in that order. The CREATOR builds
 * instances and arrays from a Parcel.
 */
package com.jalrarex.chufaba.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The description of one image of a place comment: key is the image's path or address, value its
 * description, and width and heigth its size in pixels.
 */
public class PoiImageDesc implements Parcelable {

    private String key;
    private String value;
    private int width;
    /**
     * width and heigth are plain ints, so an unset size reads 0 rather than null.
     */
    private int heigth;

    public PoiImageDesc() {
    }

    /**
     * Sets all four fields at once, and nothing here checks that width and heigth are positive or
     * that key is non-null.
     */
    public PoiImageDesc(String key, String value, int width, int heigth) {
        this.key = key;
        this.value = value;
        this.width = width;
        this.heigth = heigth;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeigth() {
        return heigth;
    }

    public void setHeigth(int heigth) {
        this.heigth = heigth;
    }

    // Reads the fields in the order writeToParcel writes them.
    protected PoiImageDesc(Parcel in) {
        key = in.readString();
        value = in.readString();
        width = in.readInt();
        heigth = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(key);
        dest.writeString(value);
        dest.writeInt(width);
        dest.writeInt(heigth);
    }

    public static final Parcelable.Creator<PoiImageDesc> CREATOR = new Parcelable.Creator<PoiImageDesc>() {
        @Override
        public PoiImageDesc createFromParcel(Parcel in) {
            return new PoiImageDesc(in);
        }

        @Override
        public PoiImageDesc[] newArray(int size) {
            return new PoiImageDesc[size];
        }
    };
}
