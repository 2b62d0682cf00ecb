package com.jalrarex.chufaba.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.jalrarex.chufaba.model.VO.IFindItemVO;

/**
 * A plain product card of the discovery feed: an image and title that open url.
 */
public class NormalProductV0 implements Parcelable, IFindItemVO {
    public String image;
    public String title;
    public String url;
    public int res_type;

    public NormalProductV0() {
    }

    @Override
    public String getTitle() {
        return title;
    }

    // The card has no subtitle.
    @Override
    public String getSubTitle() {
        return null;
    }

    @Override
    public String getImage() {
        return image;
    }

    @Override
    public String getUrl() {
        return url;
    }

    // The card has no event string.
    @Override
    public String getEvent() {
        return null;
    }

    @Override
    public boolean getHasMask() {
        return false;
    }

    @Override
    public int getType() {
        return res_type;
    }

    // Reads the fields in the order writeToParcel writes them.
    protected NormalProductV0(Parcel in) {
        image = in.readString();
        title = in.readString();
        url = in.readString();
        res_type = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(image);
        dest.writeString(title);
        dest.writeString(url);
        dest.writeInt(res_type);
    }

    public static final Parcelable.Creator<NormalProductV0> CREATOR = new Parcelable.Creator<NormalProductV0>() {
        @Override
        public NormalProductV0 createFromParcel(Parcel in) {
            return new NormalProductV0(in);
        }

        @Override
        public NormalProductV0[] newArray(int size) {
            return new NormalProductV0[size];
        }
    };
}
