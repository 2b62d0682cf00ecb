/*
 * Holds two lists, plain strings in hots and DestinationItemVO entries in destList, and moves them
 * through an Android Parcel; the private Parcel constructor reads them back in the same order that
 * writeToParcel writes them, hots first and destList second.
 */
package com.jalrarex.chufaba.model.VO;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class DestinationItemsVO implements Parcelable {
    public List<String> hots = new ArrayList<String>();
    public List<DestinationItemVO> destList = new ArrayList<DestinationItemVO>();

    public DestinationItemsVO() {
    }

    private DestinationItemsVO(Parcel in) {
        if (hots == null) {
            hots = new ArrayList<String>();
        }
        // readList fills the existing list in place, so a list object must exist before this call.
        in.readList(hots, String.class.getClassLoader());
        if (destList == null) {
            destList = new ArrayList<DestinationItemVO>();
        }
        in.readTypedList(destList, DestinationItemVO.CREATOR);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeList(hots);
        // An empty list is written when destList is null, so the reader always finds a typed-list
        // count; this also replaces the null field on the object being written.
        if (destList == null) {
            destList = new ArrayList<DestinationItemVO>();
        }
        dest.writeTypedList(destList);
    }

    public static final Creator<DestinationItemsVO> CREATOR = new Creator<DestinationItemsVO>() {
        @Override
        public DestinationItemsVO createFromParcel(Parcel in) {
            return new DestinationItemsVO(in);
        }

        @Override
        public DestinationItemsVO[] newArray(int size) {
            return new DestinationItemsVO[size];
        }
    };
}
