/*
 * Holds a count named total together with a list of locations and passes both through a Parcel,
 * the count first.
 */
package com.jalrarex.chufaba.model.VO;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class LocationNearVO implements Parcelable {
    public int total;
    public List<LocationVO> locationVOList;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // total is written on its own and is not derived from the list size, so the two values can
        // differ.
        dest.writeInt(this.total);
        dest.writeTypedList(locationVOList);
    }

    public LocationNearVO() {
    }

    private LocationNearVO(Parcel in) {
        this.total = in.readInt();
        // readTypedList needs an existing list to fill, so one is created before reading; each
        // element is built through LocationVO.CREATOR.
        if (locationVOList == null) {
            locationVOList = new ArrayList<LocationVO>();
        }
        in.readTypedList(locationVOList, LocationVO.CREATOR);
    }

    public static final Creator<LocationNearVO> CREATOR = new Creator<LocationNearVO>() {
        @Override
        public LocationNearVO createFromParcel(Parcel source) {
            return new LocationNearVO(source);
        }

        @Override
        public LocationNearVO[] newArray(int size) {
            return new LocationNearVO[size];
        }
    };
}
