/*
 * Holds one discovery entry of several kinds, told apart by type, and serves it both as a find
 * item and as an event through its getters. Parceling is split. This class writes only its own
 * fields in inheritedWriteToParcel. The Parcel constructor first passes the Parcel to the
 * superclass through super(in), then reads these fields in the same order.
 */
package com.jalrarex.chufaba.model.VO.discovery;

import android.os.Parcel;
import android.os.Parcelable;

import com.jalrarex.chufaba.model.VO.FindItemHeaderTypeVO;
import com.jalrarex.chufaba.model.service.IEvent;

public class DiscoveryItemVO extends FindItemHeaderTypeVO implements IEvent {
    public int id;
    public int server_id;  // 资源id
    public String title;  // 标题
    public String highlights;  // 副标题
    public String background_image;  // 背景图
    public String url;  // 跳转链接
    public String event;  // 跳转事件
    public int type; // 类型
    public String destinations;  // 目地名
    public String username;  // 作者名
    public int duration;
    public int locations; // 经过的去处
    public String departure_date;
    public String avatar;    // 作者头像
    public int user_id; // 作者 id
    public boolean vip; // 是不是 vip
    public boolean hasMask;  // 是否有默认蒙层
    public int journalHot;

    /**
     * Known values for type. Nothing here checks type, so an entry may carry any int the data
     * supplies.
     */
    public static final int ITEM_TYPE_ROUTE = 1;
    public static final int ITEM_TYPE_THEME = 2;
    public static final int ITEM_TYPE_JOURNAL = 3;
    public static final int ITEM_TYPE_STRATEGY = 5;
    public static final int ITEM_TYPE_ALBUM = 9;

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public String getSubTitle() {
        return highlights;
    }

    @Override
    public String getImage() {
        return background_image;
    }

    /**
     * Reports the author name, not the title.
     */
    @Override
    public String getName() {
        return username;
    }

    @Override
    public String getUrl() {
        return url;
    }

    @Override
    public String getEvent() {
        return event;
    }

    @Override
    public boolean getHasMask() {
        return hasMask;
    }

    @Override
    public int getType() {
        return type;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The field order here must match the Parcel constructor. journalHot is written before vip and
     * hasMask, and each of those two is stored as one byte.
     */
    @Override
    public void inheritedWriteToParcel(Parcel dest, int flags) {
        dest.writeInt(this.id);
        dest.writeInt(this.server_id);
        dest.writeString(this.title);
        dest.writeString(this.highlights);
        dest.writeString(this.background_image);
        dest.writeString(this.url);
        dest.writeString(this.event);
        dest.writeInt(this.type);
        dest.writeString(this.destinations);
        dest.writeString(this.username);
        dest.writeInt(this.duration);
        dest.writeInt(this.locations);
        dest.writeString(this.departure_date);
        dest.writeString(this.avatar);
        dest.writeInt(this.user_id);
        dest.writeInt(this.journalHot);
        dest.writeByte((byte) (this.vip ? 1 : 0));
        dest.writeByte(this.hasMask ? (byte) 1 : (byte) 0);
    }

    public static final Parcelable.Creator<DiscoveryItemVO> CREATOR = new Parcelable.Creator<DiscoveryItemVO>() {
        @Override
        public DiscoveryItemVO createFromParcel(Parcel source) {
            return new DiscoveryItemVO(source);
        }

        @Override
        public DiscoveryItemVO[] newArray(int size) {
            return new DiscoveryItemVO[size];
        }
    };

    private DiscoveryItemVO(Parcel in) {
        // super(in) runs first, so the superclass reads its part before these reads begin. The
        // reads below must follow inheritedWriteToParcel field by field.
        super(in);
        this.id = in.readInt();
        this.server_id = in.readInt();
        this.title = in.readString();
        this.highlights = in.readString();
        this.background_image = in.readString();
        this.url = in.readString();
        this.event = in.readString();
        this.type = in.readInt();
        this.destinations = in.readString();
        this.username = in.readString();
        this.duration = in.readInt();
        this.locations = in.readInt();
        this.departure_date = in.readString();
        this.avatar = in.readString();
        this.user_id = in.readInt();
        this.journalHot = in.readInt();
        // Any non-zero byte reads back as true.
        this.vip = in.readByte() != 0;
        this.hasMask = in.readByte() != 0;
    }

    /**
     * No-argument constructor for building entries directly. It passes null to the superclass
     * constructor instead of a Parcel.
     */
    public DiscoveryItemVO() {
        super(null);
    }
}
