/*
 * Holds a list of liker avatars, a liked flag, a comment count and the newest comments, and
 * carries them through a Parcel in that order.
 */
package com.jalrarex.chufaba.model.VO;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class FindLikeAndCommentVO implements Parcelable {
    public List<SimpleAvatarVO> likes;
    public boolean liked;
    public int comments;
    public List<CommentVO> newest;

    public FindLikeAndCommentVO() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(likes);
        // The flag travels as one byte, 1 or 0, and is read back as true for any non-zero value.
        dest.writeByte(liked ? (byte) 1 : (byte) 0);
        // comments is a count and is independent of how many entries newest holds.
        dest.writeInt(this.comments);
        dest.writeTypedList(newest);
    }

    private FindLikeAndCommentVO(Parcel in) {
        // The lists have no initializers, so each one is created right before readTypedList fills
        // it in place.
        if (likes == null) {
            likes = new ArrayList<>();
        }
        in.readTypedList(likes, SimpleAvatarVO.CREATOR);
        this.liked = in.readByte() != 0;
        this.comments = in.readInt();
        if(newest == null) {
            newest = new ArrayList<>();
        }
        in.readTypedList(newest, CommentVO.CREATOR);
    }

    public static final Parcelable.Creator<FindLikeAndCommentVO> CREATOR = new Parcelable.Creator<FindLikeAndCommentVO>() {
        public FindLikeAndCommentVO createFromParcel(Parcel source) {
            return new FindLikeAndCommentVO(source);
        }

        public FindLikeAndCommentVO[] newArray(int size) {
            return new FindLikeAndCommentVO[size];
        }
    };
}
