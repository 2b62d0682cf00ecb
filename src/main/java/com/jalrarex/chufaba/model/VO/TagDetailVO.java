/*
 * Holds a total count and a list of DiscoveryItemVO for one tag and parcels them, count first.
 */
package com.jalrarex.chufaba.model.VO;

import android.os.Parcel;
import android.os.Parcelable;

import com.jalrarex.chufaba.model.VO.discovery.DiscoveryItemVO;

import java.util.ArrayList;
import java.util.List;

public class TagDetailVO implements Parcelable {
    public int total;
    public List<DiscoveryItemVO> items;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(total);
        dest.writeTypedList(items);
    }

    public TagDetailVO() {
    }

    private TagDetailVO(Parcel in) {
        total = in.readInt();
        // items is created before reading because readTypedList fills an existing list. Each
        // element is rebuilt by DiscoveryItemVO.CREATOR after total has been read.
        if (items == null) {
            items = new ArrayList<>();
        }
        in.readTypedList(items, DiscoveryItemVO.CREATOR);
    }

    public static final Creator<TagDetailVO> CREATOR = new Creator<TagDetailVO>() {
        public TagDetailVO createFromParcel(Parcel in) {
            return new TagDetailVO(in);
        }

        public TagDetailVO[] newArray(int size) {
            return new TagDetailVO[size];
        }
    };
}
