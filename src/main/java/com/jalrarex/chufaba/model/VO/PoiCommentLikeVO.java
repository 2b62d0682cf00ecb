/*
 * Carries the like and reply counters of one comment through a Parcel, written and read as likes,
 * liked, comments in that order.
 */
package com.jalrarex.chufaba.model.VO;

import android.os.Parcel;
import android.os.Parcelable;

public class PoiCommentLikeVO implements Parcelable {
    public int likes; //点赞数量
    public boolean liked; //是否已经点赞
    public int comments; //本条点评下的评论

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.likes);
        // The boolean travels as a single byte, 1 or 0, and is read back as true for any non-zero
        // byte.
        dest.writeByte(liked ? (byte) 1 : (byte) 0);
        dest.writeInt(this.comments);
    }

    public PoiCommentLikeVO() {
    }

    private PoiCommentLikeVO(Parcel in) {
        // The read order has to match writeToParcel exactly, since a Parcel stores values by
        // position with no field names.
        this.likes = in.readInt();
        this.liked = in.readByte() != 0;
        this.comments = in.readInt();
    }

    public static final Parcelable.Creator<PoiCommentLikeVO> CREATOR = new Parcelable.Creator<PoiCommentLikeVO>() {
        @Override
        public PoiCommentLikeVO createFromParcel(Parcel source) {
            return new PoiCommentLikeVO(source);
        }

        @Override
        public PoiCommentLikeVO[] newArray(int size) {
            return new PoiCommentLikeVO[size];
        }
    };
}
