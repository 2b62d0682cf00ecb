/*
 * Groups a name with a list of DestinationCountryVO entries and passes both through a Parcel. The
 * name is written first, then the typed list. Each entry is rebuilt with
 * DestinationCountryVO.CREATOR on the way back.
 */
package com.jalrarex.chufaba.model.VO;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class DestinationCategoryVO implements Parcelable {

    public String name;
    public List<DestinationCountryVO> items;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        // A null list is replaced by an empty one before writing, which also changes this object's
        // items from null to an empty list.
        if (items == null) {
            items = new ArrayList<DestinationCountryVO>();
        }
        dest.writeTypedList(items);
    }

    public static final Creator<DestinationCategoryVO> CREATOR = new Creator<DestinationCategoryVO>() {

        @Override
        public DestinationCategoryVO createFromParcel(Parcel source) {
            return new DestinationCategoryVO(source);
        }

        @Override
        public DestinationCategoryVO[] newArray(int size) {
            return new DestinationCategoryVO[size];
        }

    };

    public DestinationCategoryVO() {
    }

    private DestinationCategoryVO(Parcel source) {
        name = source.readString();
        // items has no initializer, so it is null here, and a new list is made before
        // readTypedList appends the entries into it.
        if (items == null) {
            items = new ArrayList<DestinationCountryVO>();
        }
        source.readTypedList(items, DestinationCountryVO.CREATOR);
    }

}
