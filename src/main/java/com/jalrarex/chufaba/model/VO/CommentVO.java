/*
 * Carries one comment with its sender and recipient ids, names and avatars, location names, text
 * and time as a Parcelable. Fields are public and set directly. The Parcel path writes and reads
 * them in one fixed order through CREATOR.
 */
package com.jalrarex.chufaba.model.VO;

import android.os.Parcel;
import android.os.Parcelable;

public class CommentVO implements Parcelable {

    public int id;
    public int from_id;
    public int to_id;
    public String poi_comment_uuid;
    public String poi_comment_url;
    public String location_name;
    public String location_name_en;
    public String content;
    public String from_name;
    public String from_avatar;
    public String time;
    public String to_name;
    public String to_avatar;
    public boolean vipUser;

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes three ints, then ten strings, then the vipUser flag as an int. The private
     * constructor must read them in this same order.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeInt(from_id);
        dest.writeInt(to_id);
        dest.writeString(poi_comment_uuid);
        dest.writeString(poi_comment_url);
        dest.writeString(location_name);
        dest.writeString(location_name_en);
        dest.writeString(content);
        dest.writeString(from_name);
        dest.writeString(from_avatar);
        dest.writeString(time);
        dest.writeString(to_name);
        dest.writeString(to_avatar);
        // The flag is written as 1 for true and 0 for false.
        dest.writeInt(vipUser ? 1 : 0);
    }

    public static final Parcelable.Creator<CommentVO> CREATOR = new Parcelable.Creator<CommentVO>() {

        @Override
        public CommentVO createFromParcel(Parcel source) {
            return new CommentVO(source);
        }

        @Override
        public CommentVO[] newArray(int size) {
            return new CommentVO[size];
        }

    };

    public CommentVO() {
    }

    /**
     * Used only by CREATOR. Each read must line up with a write in writeToParcel, because reading
     * out of order would put strings into the wrong fields without any error.
     */
    private CommentVO(Parcel source) {
        id = source.readInt();
        from_id = source.readInt();
        to_id = source.readInt();
        poi_comment_uuid = source.readString();
        poi_comment_url = source.readString();
        location_name = source.readString();
        location_name_en = source.readString();
        content = source.readString();
        from_name = source.readString();
        from_avatar = source.readString();
        time = source.readString();
        to_name = source.readString();
        to_avatar = source.readString();
        // Any nonzero int reads as true, so the 1 written for a set flag restores true.
        vipUser = source.readInt() != 0;
    }
}
