/*
 * Carries one destination's name, destinations text, search name and hot flag through a Parcel in
 * that order; isChoosed is not parcelled, so a restored copy starts with it false.
 */
package com.jalrarex.chufaba.model.VO;

import android.os.Parcel;
import android.os.Parcelable;

public class DestinationVO implements Parcelable {
    private static final long serialVersionUID = 1L;
    public String name;
    public String destinations;
    public String searchName;
    public int hot;
    public boolean isChoosed = false;

    public DestinationVO() {
    }

    private DestinationVO(Parcel in) {
        name = in.readString();
        destinations = in.readString();
        searchName = in.readString();
        hot = in.readInt();
    }

    @Override
    public boolean equals(Object o) {
        // Equality rests on name alone, so two entries with the same name but different search
        // names or hot values compare equal.
        DestinationVO vo = (DestinationVO) o;
        return name.equals(vo.name);
    }

    public boolean isHot() {
        // Only the value 1 counts as hot; both 0 and 2 give false.
        return hot == 1;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(this.destinations);
        dest.writeString(this.searchName);
        dest.writeInt(hot);
    }

    public static final Creator<DestinationVO> CREATOR = new Creator<DestinationVO>() {
        @Override
        public DestinationVO createFromParcel(Parcel in) {
            return new DestinationVO(in);
        }

        @Override
        public DestinationVO[] newArray(int size) {
            return new DestinationVO[size];
        }
    };
}
