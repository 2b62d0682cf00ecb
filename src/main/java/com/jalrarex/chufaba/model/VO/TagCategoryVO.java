/*
 * Holds a tag category's name and two image strings and parcels them as three strings.
 */
package com.jalrarex.chufaba.model.VO;

import android.os.Parcel;
import android.os.Parcelable;

public class TagCategoryVO implements Parcelable {
    public String name;
    public String image;
    public String image1;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order name, image, image1 must match the reads in TagCategoryVO(Parcel), which
        // assigns by position.
        dest.writeString(name);
        dest.writeString(image);
        dest.writeString(image1);
    }

    public TagCategoryVO() {
    }

    private TagCategoryVO(Parcel in) {
        name = in.readString();
        image = in.readString();
        image1 = in.readString();
    }

    public static final Creator<TagCategoryVO> CREATOR = new Creator<TagCategoryVO>() {
        public TagCategoryVO createFromParcel(Parcel in) {
            return new TagCategoryVO(in);
        }

        public TagCategoryVO[] newArray(int size) {
            return new TagCategoryVO[size];
        }
    };
}
