/*
 * Wraps one page of themes together with a total count. It parcels the int and then the typed
 * list, and reads them back in the same order through ThemeVO.CREATOR.
 */
package com.jalrarex.chufaba.model.VO;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class ThemesVO implements Parcelable {
    private static final long serialVersionUID = 1L;

    public int total;
    public List<ThemeVO> list;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.total);
        dest.writeTypedList(list);
    }

    public ThemesVO() {
    }

    private ThemesVO(Parcel in) {
        this.total = in.readInt();
        // readTypedList needs a list to fill, so after unparcelling list is always non-null, even
        // when it was null before writing.
        if (this.list == null) this.list = new ArrayList<>();
        in.readTypedList(this.list, ThemeVO.CREATOR);
    }

    public static final Parcelable.Creator<ThemesVO> CREATOR = new Parcelable.Creator<ThemesVO>() {
        @Override
        public ThemesVO createFromParcel(Parcel source) {
            return new ThemesVO(source);
        }

        @Override
        public ThemesVO[] newArray(int size) {
            return new ThemesVO[size];
        }
    };
}
