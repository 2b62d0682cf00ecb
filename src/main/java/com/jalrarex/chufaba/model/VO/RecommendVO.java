/*
 * Holds two lists of DiscoveryItemVO, routes and themes, and parcels them as typed lists in that
 * order.
 */
package com.jalrarex.chufaba.model.VO;

import android.os.Parcel;
import android.os.Parcelable;

import com.jalrarex.chufaba.model.VO.discovery.DiscoveryItemVO;

import java.util.ArrayList;
import java.util.List;

public class RecommendVO implements Parcelable {
    public List<DiscoveryItemVO> routes;
    public List<DiscoveryItemVO> themes;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(routes);
        dest.writeTypedList(themes);
    }

    public RecommendVO() {
    }

    private RecommendVO(Parcel in) {
        // readTypedList fills a list it is given, so each list is created before reading. Routes
        // must be read before themes to match writeToParcel, and DiscoveryItemVO.CREATOR rebuilds
        // each element.
        if (routes == null) {
            routes = new ArrayList<>();
        }
        in.readTypedList(routes, DiscoveryItemVO.CREATOR);
        if (themes == null) {
            themes = new ArrayList<>();
        }
        in.readTypedList(themes, DiscoveryItemVO.CREATOR);
    }

    public static final Creator<RecommendVO> CREATOR = new Creator<RecommendVO>() {
        public RecommendVO createFromParcel(Parcel in) {
            return new RecommendVO(in);
        }

        public RecommendVO[] newArray(int size) {
            return new RecommendVO[size];
        }
    };
}
