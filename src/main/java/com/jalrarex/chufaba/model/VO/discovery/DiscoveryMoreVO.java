/*
 * Carries a total count plus a list of discovery items for a listing, and passes both as a Parcel,
 * total first and then the list.
 */
package com.jalrarex.chufaba.model.VO.discovery;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class DiscoveryMoreVO implements Parcelable {
    public int total;
    public List<DiscoveryItemVO> discoveryItemVOList;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.total);
        // A null list is replaced on the object itself with an empty one before writing, so after
        // parceling this instance always holds a list.
        if (discoveryItemVOList == null) {
            discoveryItemVOList = new ArrayList<>();
        }
        dest.writeTypedList(discoveryItemVOList);
    }

    public static final Creator<DiscoveryMoreVO> CREATOR = new Creator<DiscoveryMoreVO>() {
        @Override
        public DiscoveryMoreVO createFromParcel(Parcel source) {
            return new DiscoveryMoreVO(source);
        }

        @Override
        public DiscoveryMoreVO[] newArray(int size) {
            return new DiscoveryMoreVO[size];
        }
    };

    public DiscoveryMoreVO() {
    }

    private DiscoveryMoreVO(Parcel in) {
        this.total = in.readInt();
        // The field is always null at this point, so a new list is always created and then filled
        // by readTypedList.
        if (discoveryItemVOList == null) {
            discoveryItemVOList = new ArrayList<>();
        }
        in.readTypedList(discoveryItemVOList, DiscoveryItemVO.CREATOR);
    }
}
