/*
 * Carries one entry of a Weibo friend list: the Weibo identity, the linked app user id, follow
 * state and a day count. writeToParcel and the private constructor exchange the fields in the same
 * sequence, and CREATOR rebuilds instances from it.
 */
package com.jalrarex.chufaba.model.VO;

import android.os.Parcel;
import android.os.Parcelable;

public class WeiboFriendListItemVO implements Parcelable {
    public String weiboUid;
    public String weiboName;
    public String weiboAvatar;
    public int userId;
    public boolean followed;
    public boolean vipUser;
    public int days;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.weiboUid);
        dest.writeString(this.weiboName);
        dest.writeString(this.weiboAvatar);
        dest.writeInt(this.userId);
        // followed travels as one byte, and the constructor reads any non-zero value as true.
        dest.writeByte(this.followed ? (byte) 1 : (byte) 0);
        dest.writeInt(days);
    }

    public WeiboFriendListItemVO() {
    }

    /**
     * Reads uid, name, avatar, userId, followed and days in the exact order writeToParcel writes
     * them; any change to one side must be made to the other.
     */
    private WeiboFriendListItemVO(Parcel in) {
        this.weiboUid = in.readString();
        this.weiboName = in.readString();
        this.weiboAvatar = in.readString();
        this.userId = in.readInt();
        this.followed = in.readByte() != 0;
        this.days = in.readInt();
    }

    public static final Parcelable.Creator<WeiboFriendListItemVO> CREATOR = new Parcelable.Creator<WeiboFriendListItemVO>() {
        @Override
        public WeiboFriendListItemVO createFromParcel(Parcel source) {
            return new WeiboFriendListItemVO(source);
        }

        @Override
        public WeiboFriendListItemVO[] newArray(int size) {
            return new WeiboFriendListItemVO[size];
        }
    };
}
