/*
 * Groups a numeric rating with a list of point-of-interest comments and passes both through a
 * Parcel, the rating first.
 */
package com.jalrarex.chufaba.model.VO;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class PoiCommentsVO implements Parcelable {
    public double rating;
    public List<PoiCommentVO> comments;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(this.rating);
        // Each PoiCommentVO is written by its own writeToParcel, so fields it does not parcel,
        // such as dict, are not carried.
        dest.writeTypedList(comments);
    }

    public PoiCommentsVO() {
    }

    private PoiCommentsVO(Parcel in) {
        this.rating = in.readDouble();
        // The list is created before reading because readTypedList fills a given list and builds
        // each element through the CREATOR.
        if (comments == null)
            comments = new ArrayList<PoiCommentVO>();
        in.readTypedList(comments, PoiCommentVO.CREATOR);
    }

    public static final Parcelable.Creator<PoiCommentsVO> CREATOR = new Parcelable.Creator<PoiCommentsVO>() {
        @Override
        public PoiCommentsVO createFromParcel(Parcel source) {
            return new PoiCommentsVO(source);
        }

        @Override
        public PoiCommentsVO[] newArray(int size) {
            return new PoiCommentsVO[size];
        }
    };
}
