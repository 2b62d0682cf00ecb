/*
 * Holds a day number with a day name and a location name and passes them through a Parcel.
 * writeToParcel writes the int and the two strings in that order. The private constructor, reached
 * only through CREATOR, reads them back the same way.
 */
package com.jalrarex.chufaba.model.VO;

import android.os.Parcel;
import android.os.Parcelable;

public class DayVO implements Parcelable {

    public int day;
    public String dayName;
    public String locationName;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(day);
        dest.writeString(dayName);
        dest.writeString(locationName);
    }

    public static final Parcelable.Creator<DayVO> CREATOR = new Parcelable.Creator<DayVO>() {

        @Override
        public DayVO createFromParcel(Parcel source) {
            return new DayVO(source);
        }

        @Override
        public DayVO[] newArray(int size) {
            return new DayVO[size];
        }

    };

    public DayVO() {
    }

    private DayVO(Parcel source) {
        day = source.readInt();
        dayName = source.readString();
        locationName = source.readString();
    }

}
