/*
 * Pairs a city name with an int day count and moves both through a Parcel, name first and count
 * second. The private Parcel constructor must read them back in that order, and CREATOR calls it.
 */
package com.jalrarex.chufaba.model.VO.plan;

import android.os.Parcel;
import android.os.Parcelable;

public class PlanCityVO implements Parcelable {
    public String city;
    public int days;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.city);
        dest.writeInt(this.days);
    }

    public PlanCityVO() {
    }

    private PlanCityVO(Parcel in) {
        this.city = in.readString();
        this.days = in.readInt();
    }

    public static final Parcelable.Creator<PlanCityVO> CREATOR = new Parcelable.Creator<PlanCityVO>() {
        @Override
        public PlanCityVO createFromParcel(Parcel source) {
            return new PlanCityVO(source);
        }

        @Override
        public PlanCityVO[] newArray(int size) {
            return new PlanCityVO[size];
        }
    };
}
