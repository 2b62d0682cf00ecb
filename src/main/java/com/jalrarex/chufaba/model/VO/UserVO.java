/*
 * Holds a user profile and serves it through the IUser interface for chat and display. Identity
 * rests on id alone: equals and hashCode both use it. getHxId derives the chat account from it as
 * well. Parcelling writes the numeric and flag fields in a fixed order that the private
 * constructor reads back. getHighlights builds a summary string from the journal and comment
 * counts and keeps it.
 */
package com.jalrarex.chufaba.model.VO;

import android.os.Parcel;
import android.os.Parcelable;

import com.jalrarex.chufaba.model.service.IUser;
import com.jalrarex.chufaba.moudles.chat.helper.ChatAccountIds;

import java.util.List;

public class UserVO implements Parcelable, IUser {
    public int id;
    public String name;
    public String intro;
    public int following;
    public int follower;
    public int gender;
    public boolean vip;
    public String vipIntro;
    public int journals;
    public int poi_comments;
    public String avatar;
    public int subscribed;
    public boolean followed;
    public String phone;
    public String email;

    /**
     * Not written to the parcel, so a copy rebuilt from a parcel always starts with false here.
     */
    public boolean hasAlreadySendInvitation = false;

    public UserVO() {
    }

    /**
     * Read order differs from declaration order and must stay in step with writeToParcel: ints
     * first, then vip, strings, followed, counts, email, phone, subscribed.
     */
    private UserVO(Parcel in) {
        id = in.readInt();
        following = in.readInt();
        follower = in.readInt();
        gender = in.readInt();
        vip = in.readByte() != 0;
        vipIntro = in.readString();
        name = in.readString();
        avatar = in.readString();
        intro = in.readString();
        followed = in.readByte() != 0;
        journals = in.readInt();
        poi_comments = in.readInt();
        email = in.readString();
        phone = in.readString();
        subscribed = in.readInt();
    }

    private String mHighlights;

    /**
     * Returns "" without caching when both counts are zero or negative; otherwise builds the text
     * once and keeps it in mHighlights. For journals=3, poi_comments=5 the result is "3篇行程，5个印象",
     * and for journals=0, poi_comments=2 it is "2个印象".
     */
    public String getHighlights() {
        if (journals <= 0 && poi_comments <= 0) return "";
        if (mHighlights == null) {
            StringBuilder sb = new StringBuilder();
            if (journals > 0) sb.append(journals).append("篇行程");
            if (poi_comments > 0) {
                // The separator is added only when the journal part was written, so a
                // comments-only summary has no leading comma.
                if (sb.length() > 0) sb.append("，");
                sb.append(poi_comments).append("个印象");
            }
            mHighlights = sb.toString();
        }
        return mHighlights;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getAvatar() {
        return avatar;
    }

    @Override
    public List<String> getAvatarList() {
        return null;
    }

    @Override
    public int getId() {
        return id;
    }

    @Override
    public String getHxId() {
        // The chat id comes from the numeric id, so it stays the same for every UserVO with the
        // same id.
        return ChatAccountIds.getHxUserIdFromAccount(id);
    }

    @Override
    public boolean isGroup() {
        return false;
    }

    /**
     * Two users are equal when their ids match, whatever their other fields hold; hashCode returns
     * the id itself to stay consistent with this.
     */
    @Override
    public boolean equals(Object o) {
        if (o == null || !(o instanceof UserVO)) return false;
        return id == ((UserVO) o).id;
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
        dest.writeInt(this.id);
        dest.writeInt(this.following);
        dest.writeInt(this.follower);
        dest.writeInt(this.gender);
        dest.writeByte((byte) (this.vip ? 1 : 0));
        dest.writeString(this.vipIntro);
        dest.writeString(this.name);
        dest.writeString(this.avatar);
        dest.writeString(this.intro);
        dest.writeByte((byte) (this.followed ? 1 : 0));
        dest.writeInt(this.journals);
        dest.writeInt(this.poi_comments);
        dest.writeString(this.email);
        dest.writeString(this.phone);
        dest.writeInt(this.subscribed);
    }

    public static final Creator<UserVO> CREATOR = new Creator<UserVO>() {
        public UserVO createFromParcel(Parcel in) {
            return new UserVO(in);
        }

        public UserVO[] newArray(int size) {
            return new UserVO[size];
        }
    };
}
