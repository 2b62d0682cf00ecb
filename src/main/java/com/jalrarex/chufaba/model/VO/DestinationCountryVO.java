/*
 * Holds a name, a list of DestinationVO items and an isChoosed flag. Only the name and the items
 * go through a Parcel, in that order, and the items are rebuilt with DestinationVO.CREATOR.
 */
package com.jalrarex.chufaba.model.VO;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class DestinationCountryVO implements Parcelable {

    public String name;
    public List<DestinationVO> items;

    /**
     * isChoosed is not written to the parcel, so an unparcelled copy always starts at false.
     */
    public Boolean isChoosed = false;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeTypedList(items);
    }

    public static final Parcelable.Creator<DestinationCountryVO> CREATOR = new Creator<DestinationCountryVO>() {

        @Override
        public DestinationCountryVO createFromParcel(Parcel source) {
            return new DestinationCountryVO(source);
        }

        @Override
        public DestinationCountryVO[] newArray(int size) {
            return new DestinationCountryVO[size];
        }

    };

    public DestinationCountryVO() {
    }

    private DestinationCountryVO(Parcel source) {
        name = source.readString();
        items = new ArrayList<DestinationVO>();
        // readTypedList appends into the new list, rebuilding each item with
        // DestinationVO.CREATOR.
        source.readTypedList(items, DestinationVO.CREATOR);
    }

}
