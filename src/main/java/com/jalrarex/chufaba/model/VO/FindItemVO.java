/*
 * Plain list item whose getters return its public fields, carried through a Parcel as title,
 * subTitle, url, event, image and type.
 */
package com.jalrarex.chufaba.model.VO;

import android.os.Parcel;

public class FindItemVO implements IFindItemVO {

    public String title;
    public String subTitle;
    public String image;
    public String url;
    public String event;
    public int type;

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public String getSubTitle() {
        return subTitle;
    }

    @Override
    public String getImage() {
        return image;
    }

    @Override
    public String getUrl() {
        return url;
    }

    @Override
    public String getEvent() {
        return event;
    }

    @Override
    public boolean getHasMask() {
        // No mask for these items; there is no field behind this value.
        return false;
    }

    @Override
    public int getType() {
        return type;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order differs from the field order, with image after event; the private
        // constructor reads in this same order, so both must change together.
        dest.writeString(title);
        dest.writeString(subTitle);
        dest.writeString(url);
        dest.writeString(event);
        dest.writeString(image);
        dest.writeInt(type);
    }

    /**
     * The fields start null and type starts at 0 until the caller sets them.
     */
    public FindItemVO() {

    }

    private FindItemVO(Parcel in) {
        this.title = in.readString();
        this.subTitle = in.readString();
        this.url = in.readString();
        this.event = in.readString();
        this.image = in.readString();
        this.type = in.readInt();
    }

    /**
     * CREATOR rebuilds items through the private Parcel constructor.
     */
    public static final Creator<FindItemVO> CREATOR = new Creator<FindItemVO>() {
        @Override
        public FindItemVO createFromParcel(Parcel in) {
            return new FindItemVO(in);
        }

        @Override
        public FindItemVO[] newArray(int size) {
            return new FindItemVO[size];
        }
    };
}
