/*
 * Carries a total count and a list of route items, passed between components as a Parcel. The
 * items are parceled through DiscoveryItemVO's CREATOR.
 */
package com.jalrarex.chufaba.model.VO.discovery;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class DiscoveryRouteVO implements Parcelable {
    public int total;
    public List<DiscoveryItemVO> routes;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.total);
        // The list goes to writeTypedList as it is; no empty list is put in place of null here.
        dest.writeTypedList(routes);
    }

    public static final Creator<DiscoveryRouteVO> CREATOR = new Creator<DiscoveryRouteVO>() {
        @Override
        public DiscoveryRouteVO createFromParcel(Parcel source) {
            return new DiscoveryRouteVO(source);
        }

        @Override
        public DiscoveryRouteVO[] newArray(int size) {
            return new DiscoveryRouteVO[size];
        }
    };

    public DiscoveryRouteVO() {
    }

    private DiscoveryRouteVO(Parcel in) {
        this.total = in.readInt();
        // Always true in this constructor, so a fresh list is created for readTypedList to fill.
        if (routes == null) {
            routes = new ArrayList<>();
        }
        in.readTypedList(routes, DiscoveryItemVO.CREATOR);
    }
}
