/*
 * Describes a topic (id, name, image, description, url and three flags) and exposes it through
 * IFindItemVO, IEvent and Parcel. The interface getters map onto fields: getName and getTitle both
 * return mName, getSubTitle returns mDesc, and getType reports ResourceType.TOPIC's value.
 * writeToParcel and the protected Parcel constructor handle the eight fields in one order, ending
 * with the flag bytes.
 */
package com.jalrarex.chufaba.model.VO.topic;

import android.os.Parcel;
import android.os.Parcelable;

import com.jalrarex.chufaba.model.VO.IFindItemVO;
import com.jalrarex.chufaba.model.enumType.ResourceType;
import com.jalrarex.chufaba.model.service.IEvent;

public class TopicVO implements Parcelable, IFindItemVO, IEvent {
    public int mId;
    public String mName;
    public String mImage;
    public String mDesc;
    public String mUrl;
    public boolean hasHot;
    public boolean hasCheck;
    public boolean hasMask;

    public boolean isHasCheck() {
        return hasCheck;
    }

    public void setHasCheck(boolean hasCheck) {
        this.hasCheck = hasCheck;
    }

    @Override
    public String getName() {
        return mName;
    }

    @Override
    public String getUrl() {
        return mUrl;
    }

    @Override
    public String getEvent() {
        // A topic carries no event string, so IEvent callers get null here.
        return null;
    }

    @Override
    public boolean getHasMask() {
        return hasMask;
    }

    @Override
    public int getType() {
        return ResourceType.TOPIC.value();
    }

    @Override
    public String getTitle() {
        return mName;
    }

    @Override
    public String getSubTitle() {
        return mDesc;
    }

    @Override
    public String getImage() {
        return mImage;
    }

    public TopicVO() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.mId);
        dest.writeString(this.mName);
        dest.writeString(this.mImage);
        dest.writeString(this.mDesc);
        dest.writeString(this.mUrl);
        // Each flag is one byte, 1 for true and 0 for false; the reader treats any nonzero byte as
        // true. The flags must be read in the same hasHot, hasCheck, hasMask order.
        dest.writeByte(this.hasHot ? (byte) 1 : (byte) 0);
        dest.writeByte(this.hasCheck ? (byte) 1 : (byte) 0);
        dest.writeByte((byte) (this.hasMask ? 1 : 0));
    }

    /**
     * Protected so subclasses can build from a Parcel; CREATOR calls it for TopicVO itself.
     */
    protected TopicVO(Parcel in) {
        this.mId = in.readInt();
        this.mName = in.readString();
        this.mImage = in.readString();
        this.mDesc = in.readString();
        this.mUrl = in.readString();
        this.hasHot = in.readByte() != 0;
        this.hasCheck = in.readByte() != 0;
        this.hasMask = in.readByte() != 0;
    }

    public static final Parcelable.Creator<TopicVO> CREATOR = new Parcelable.Creator<TopicVO>() {
        @Override
        public TopicVO createFromParcel(Parcel source) {
            return new TopicVO(source);
        }

        @Override
        public TopicVO[] newArray(int size) {
            return new TopicVO[size];
        }
    };
}
