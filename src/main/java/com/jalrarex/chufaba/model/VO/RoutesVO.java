/*
 * Holds a total count and a list of RouteVO items and parcels them, count first.
 */
package com.jalrarex.chufaba.model.VO;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class RoutesVO implements Parcelable {
    public int total;
    public List<RouteVO> list;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(total);
        dest.writeTypedList(list);
    }

    public RoutesVO() {
    }

    private RoutesVO(Parcel in) {
        total = in.readInt();
        // The list is created before readTypedList, which fills an existing list. RouteVO.CREATOR
        // rebuilds each item, parent part included.
        if (list == null) {
            list = new ArrayList<>();
        }
        in.readTypedList(list, RouteVO.CREATOR);

    }

    public static final Creator<RoutesVO> CREATOR = new Creator<RoutesVO>() {
        public RoutesVO createFromParcel(Parcel in) {
            return new RoutesVO(in);
        }

        public RoutesVO[] newArray(int size) {
            return new RoutesVO[size];
        }
    };
}
