/*
 * Holds a header string, a header id and a list of strings, and passes them through a Parcel in
 * that order. The private constructor, reached through CREATOR, reads them back the same way.
 */
package com.jalrarex.chufaba.model.VO;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class DestinationItemVO implements Parcelable {

    public String headerStr;
    public int headerId;
    public List<String> items;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(headerStr);
        dest.writeInt(headerId);
        // writeList writes each element together with a type tag, so the reader can restore the
        // elements as strings.
        dest.writeList(items);
    }

    public static final Parcelable.Creator<DestinationItemVO> CREATOR = new Parcelable.Creator<DestinationItemVO>() {

        @Override
        public DestinationItemVO createFromParcel(Parcel source) {
            return new DestinationItemVO(source);
        }

        @Override
        public DestinationItemVO[] newArray(int size) {
            return new DestinationItemVO[size];
        }

    };

    public DestinationItemVO() {
    }

    private DestinationItemVO(Parcel source) {
        headerStr = source.readString();
        headerId = source.readInt();
        items = new ArrayList<String>();
        // readList appends into the new list; String's class loader is enough because the elements
        // are plain strings.
        source.readList(items, String.class.getClassLoader());
    }

}
