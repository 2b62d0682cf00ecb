/*
 * Carries a total count and a list of theme items, passed as a Parcel in the order total, then
 * list.
 */
package com.jalrarex.chufaba.model.VO.discovery;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class DiscoveryThemeVO implements Parcelable {
    public int total;
    public List<DiscoveryItemVO> themes;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.total);
        // The list goes to writeTypedList as it is; no empty list is put in place of null.
        dest.writeTypedList(themes);
    }

    public static final Creator<DiscoveryThemeVO> CREATOR = new Creator<DiscoveryThemeVO>() {
        @Override
        public DiscoveryThemeVO createFromParcel(Parcel source) {
            return new DiscoveryThemeVO(source);
        }

        @Override
        public DiscoveryThemeVO[] newArray(int size) {
            return new DiscoveryThemeVO[size];
        }
    };

    public DiscoveryThemeVO() {
    }

    private DiscoveryThemeVO(Parcel in) {
        total = in.readInt();
        // The field is still null here, so each parceled copy gets its own new list before
        // readTypedList fills it.
        if (themes == null) {
            themes = new ArrayList<>();
        }
        in.readTypedList(themes, DiscoveryItemVO.CREATOR);
    }
}
