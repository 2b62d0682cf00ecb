/*
 * Pairs a search key with the list of locations found for it and passes both through a Parcel, the
 * key first and the list second.
 */
package com.jalrarex.chufaba.model.VO;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class LocationListVO implements Parcelable {
    public String searchKey;
    public List<LocationVO> locationVOList;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.searchKey);
        dest.writeTypedList(locationVOList);
    }

    public LocationListVO() {
    }

    private LocationListVO(Parcel in) {
        this.searchKey = in.readString();
        // readTypedList fills a list supplied by the caller instead of returning one, so a list
        // must exist first; on a freshly built object the field is always null here.
        if (locationVOList == null) {
            locationVOList = new ArrayList<LocationVO>();
        }
        in.readTypedList(locationVOList, LocationVO.CREATOR);
    }

    public static final Creator<LocationListVO> CREATOR = new Creator<LocationListVO>() {
        @Override
        public LocationListVO createFromParcel(Parcel source) {
            return new LocationListVO(source);
        }

        @Override
        public LocationListVO[] newArray(int size) {
            return new LocationListVO[size];
        }
    };
}
