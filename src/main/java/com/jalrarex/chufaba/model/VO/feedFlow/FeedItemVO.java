/*
 * Holds one entry of the main feed: id and time, a canceled-action flag, type and subType codes,
 * the acting UserVO, four optional payloads (journal, topic, comment, event) and a list of further
 * users. The protected Parcel constructor reads exactly the sequence writeToParcel writes, and
 * CREATOR calls it, so any new field must go into both at the same position. Equality and hash use
 * only id.
 */
package com.jalrarex.chufaba.model.VO.feedFlow;

import android.os.Parcel;
import android.os.Parcelable;

import com.jalrarex.chufaba.model.PoiEvent.PoiEvent;
import com.jalrarex.chufaba.model.PoiJournal.PoiJournal;
import com.jalrarex.chufaba.model.PoiTopic.PoiTopic;
import com.jalrarex.chufaba.model.VO.PoiCommentVO;
import com.jalrarex.chufaba.model.VO.UserVO;

import java.util.ArrayList;
import java.util.List;

public class FeedItemVO implements Parcelable {

    public int id;
    public long time;
    /**
     * Travels in the parcel as one byte, 1 for true and 0 for false; any nonzero byte reads back
     * as true.
     */
    public boolean mHasCanceledUserAction = false;

    public int type;
    public int subType;
    public UserVO user;

    public PoiJournal poiJournal;
    public PoiTopic poiTopic;
    public PoiCommentVO poiCommentVO;
    public PoiEvent poiEvent;

    /**
     * Final, so the Parcel constructor fills it in place with readTypedList; 3 is only a starting
     * capacity.
     */
    public final List<UserVO> users = new ArrayList<>(3);

    public FeedItemVO() {
    }

    protected FeedItemVO(Parcel in) {
        this.id = in.readInt();
        this.time = in.readLong();
        this.mHasCanceledUserAction = in.readByte() != 0;
        this.type = in.readInt();
        this.subType = in.readInt();
        // Each payload may be null; writeParcelable records the null and readParcelable returns
        // it, so an item carrying only a poiTopic comes back with the other three still null.
        this.user = in.readParcelable(UserVO.class.getClassLoader());
        this.poiJournal = in.readParcelable(PoiJournal.class.getClassLoader());
        this.poiTopic = in.readParcelable(PoiTopic.class.getClassLoader());
        this.poiCommentVO = in.readParcelable(PoiCommentVO.class.getClassLoader());
        this.poiEvent = in.readParcelable(PoiEvent.class.getClassLoader());
        in.readTypedList(this.users, UserVO.CREATOR);
    }

    /**
     * Items with equal id compare equal whatever their payloads, and hashCode is the id itself, so
     * a refreshed copy of an item matches the old one in lists and sets.
     */
    @Override
    public boolean equals(Object o) {
        return o != null && o instanceof FeedItemVO && id == ((FeedItemVO)o).id;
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
        dest.writeLong(this.time);
        dest.writeByte(mHasCanceledUserAction ? (byte) 1 : (byte) 0);
        dest.writeInt(this.type);
        dest.writeInt(this.subType);
        dest.writeParcelable(this.user, 0);
        dest.writeParcelable(this.poiJournal, 0);
        dest.writeParcelable(this.poiTopic, 0);
        dest.writeParcelable(this.poiCommentVO, 0);
        dest.writeParcelable(this.poiEvent, 0);
        dest.writeTypedList(this.users);
    }

    public static final Parcelable.Creator<FeedItemVO> CREATOR = new Parcelable.Creator<FeedItemVO>() {
        @Override
        public FeedItemVO createFromParcel(Parcel source) {
            return new FeedItemVO(source);
        }

        @Override
        public FeedItemVO[] newArray(int size) {
            return new FeedItemVO[size];
        }
    };
}
