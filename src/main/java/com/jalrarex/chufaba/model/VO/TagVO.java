/*
 * Carries a tag's name and image as a Parcelable value. The parcel constructor reads the two
 * strings back in the order writeToParcel writes them, and CREATOR uses that constructor to
 * rebuild instances.
 */
package com.jalrarex.chufaba.model.VO;

import android.os.Parcel;
import android.os.Parcelable;

public class TagVO implements Parcelable {
    public String name;
    public String image;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(image);
    }

    public TagVO() {
    }

    /**
     * Reads fields in exactly the order writeToParcel wrote them; swapping either side would put
     * the image into name and the name into image.
     */
    private TagVO(Parcel in) {
        name = in.readString();
        image = in.readString();
    }

    public static final Parcelable.Creator<TagVO> CREATOR = new Parcelable.Creator<TagVO>() {
        @Override
        public TagVO createFromParcel(Parcel source) {
            return new TagVO(source);
        }

        @Override
        public TagVO[] newArray(int size) {
            return new TagVO[size];
        }
    };
}
