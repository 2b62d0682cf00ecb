/*
 * Carries an album's image, title, two links and two counts between Android components as a
 * Parcelable. writeToParcel writes the four strings and then the two ints, and the private
 * constructor, reached through CREATOR, reads them back in that same order.
 */
package com.jalrarex.chufaba.model.VO;

import android.os.Parcel;
import android.os.Parcelable;

public class AlbumVO implements Parcelable {

    public String image;
    public String title;
    public String url;
    public String share_url;
    /**
     * The two counts are plain ints, so a new AlbumVO starts with both at 0.
     */
    public int routes_count;
    public int themes_count;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(image);
        dest.writeString(title);
        dest.writeString(url);
        dest.writeString(share_url);
        dest.writeInt(routes_count);
        dest.writeInt(themes_count);
    }

    public static final Parcelable.Creator<AlbumVO> CREATOR = new Parcelable.Creator<AlbumVO>() {

        @Override
        public AlbumVO createFromParcel(Parcel source) {
            return new AlbumVO(source);
        }

        @Override
        public AlbumVO[] newArray(int size) {
            return new AlbumVO[size];
        }

    };

    public AlbumVO() {
    }

    private AlbumVO(Parcel source) {
        image = source.readString();
        title = source.readString();
        url = source.readString();
        share_url = source.readString();
        // The ints follow the four strings; moving either block here without changing
        // writeToParcel would misread every value.
        routes_count = source.readInt();
        themes_count = source.readInt();
    }

}
