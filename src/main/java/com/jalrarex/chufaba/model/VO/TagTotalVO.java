/*
 * Pairs a TagCategoryVO with a list of item strings and parcels them, category first.
 */
package com.jalrarex.chufaba.model.VO;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class TagTotalVO implements Parcelable {
    public TagCategoryVO tagCategoryVO;
    public List<String> items;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(tagCategoryVO, flags);
        dest.writeStringList(items);
    }

    public TagTotalVO() {
    }

    private TagTotalVO(Parcel in) {
        // The category is read with TagCategoryVO's class loader to match writeParcelable and can
        // come back null. The strings are then read into a new list, because readStringList fills
        // the list it is given.
        tagCategoryVO = in.readParcelable(TagCategoryVO.class.getClassLoader());
        items = new ArrayList<>();
        in.readStringList(items);
    }

    public static final Creator<TagTotalVO> CREATOR = new Creator<TagTotalVO>() {
        public TagTotalVO createFromParcel(Parcel in) {
            return new TagTotalVO(in);
        }

        public TagTotalVO[] newArray(int size) {
            return new TagTotalVO[size];
        }
    };
}
