/*
 * Holds a user's id, avatar, name, gender and a few counts, bases identity only on id, and parcels
 * all of its fields.
 */
package com.jalrarex.chufaba.model.VO;

import android.os.Parcel;
import android.os.Parcelable;

public class SimpleAvatarVO implements Parcelable {
    public int id;
    public String avatar;
    public boolean vipUser;
    public String name;
    public int gender;
    public int journals;
    public int poi_comments;
    public String liked_time;

    @Override
    public boolean equals(Object o) {
        // Two avatars are equal when their ids match, whatever the other fields hold, so set and
        // list lookups treat two copies of one user as the same entry. hashCode returns the id to
        // stay consistent with this.
        return o != null && o instanceof SimpleAvatarVO && id == ((SimpleAvatarVO) o).id;
    }

    @Override
    public int hashCode() {
        return id;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // vipUser is written as a single byte between avatar and name, and the constructor below
        // reads it back at that same position.
        dest.writeInt(this.id);
        dest.writeString(this.avatar);
        dest.writeByte(vipUser ? (byte) 1 : (byte) 0);
        dest.writeString(this.name);
        dest.writeInt(this.gender);
        dest.writeInt(this.journals);
        dest.writeInt(this.poi_comments);
        dest.writeString(this.liked_time);
    }

    public SimpleAvatarVO() {
    }

    private SimpleAvatarVO(Parcel in) {
        this.id = in.readInt();
        this.avatar = in.readString();
        this.vipUser = in.readByte() != 0;
        this.name = in.readString();
        this.gender = in.readInt();
        this.journals = in.readInt();
        this.poi_comments = in.readInt();
        this.liked_time = in.readString();
    }

    public static final Creator<SimpleAvatarVO> CREATOR = new Creator<SimpleAvatarVO>() {
        public SimpleAvatarVO createFromParcel(Parcel source) {
            return new SimpleAvatarVO(source);
        }

        public SimpleAvatarVO[] newArray(int size) {
            return new SimpleAvatarVO[size];
        }
    };
}
