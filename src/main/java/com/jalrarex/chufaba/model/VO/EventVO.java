/*
 * Describes an event item with lists of routes, themes and albums, display and sharing text,
 * action settings, and like and comment counts, and carries every field through a Parcel. It also
 * serves as a list item through IFindItemVO, where the name is used as the title, image1 as the
 * image, and the type is fixed to the event resource value. The Parcel constructor reads the
 * fields back in exactly the order that writeToParcel writes them.
 */
package com.jalrarex.chufaba.model.VO;

import android.os.Parcel;
import android.os.Parcelable;

import com.jalrarex.chufaba.model.VO.discovery.DiscoveryItemVO;
import com.jalrarex.chufaba.model.enumType.ResourceType;
import com.jalrarex.chufaba.model.service.IEvent;

import java.util.List;

public class EventVO implements Parcelable, IFindItemVO, IEvent {

    private static final long serialVersionUID = 1L;

    public List<DiscoveryItemVO> routes;
    public List<DiscoveryItemVO> themes;
    public List<AlbumVO> others;
    public String name;
    public int type;
    public String image1;
    public String image2;
    public String url;
    public boolean comments;
    public boolean share;
    public boolean action;
    public boolean showExtPanel;
    public boolean liked;
    public String actionName;
    public int actionType;
    public int likesCount;
    public int commentsCount;
    public String actionUrl;
    public String commentsAction;
    public String shareTitle;
    public String shareText;
    public String shareImage;
    public String eventUrl;
    public String shareUrl;
    public boolean hasMask;

    public EventVO() {
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getUrl() {
        return url;
    }

    @Override
    public String getEvent() {
        // getEvent gives null for this item type.
        return null;
    }

    @Override
    public boolean getHasMask() {
        // Reports false whatever the hasMask field holds; that field is only carried through the
        // parcel.
        return false;
    }

    @Override
    public int getType() {
        // The stored type field is not consulted here; callers going through IFindItemVO always
        // see the value of ResourceType.EVENT.
        return ResourceType.EVENT.value();
    }

    @Override
    public String getTitle() {
        return name;
    }

    @Override
    public String getSubTitle() {
        // Returns an empty string rather than null, so callers get a non-null subtitle.
        return "";
    }

    @Override
    public String getImage() {
        return image1;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeTypedList marks a null list with a count of -1, which createTypedArrayList turns
        // back into null, so null lists survive the round trip.
        dest.writeTypedList(routes);
        dest.writeTypedList(themes);
        dest.writeTypedList(others);
        dest.writeString(this.name);
        dest.writeInt(this.type);
        dest.writeString(this.image1);
        dest.writeString(this.image2);
        dest.writeString(this.url);
        // Booleans go out as one byte each, 1 for true and 0 for false, and the constructor treats
        // any non-zero byte as true.
        dest.writeByte(comments ? (byte) 1 : (byte) 0);
        dest.writeByte(share ? (byte) 1 : (byte) 0);
        dest.writeByte(action ? (byte) 1 : (byte) 0);
        dest.writeByte(showExtPanel ? (byte) 1 : (byte) 0);
        dest.writeByte(liked ? (byte) 1 : (byte) 0);
        dest.writeString(this.actionName);
        dest.writeInt(this.actionType);
        dest.writeInt(this.likesCount);
        dest.writeInt(this.commentsCount);
        dest.writeString(this.actionUrl);
        dest.writeString(this.commentsAction);
        dest.writeString(this.shareTitle);
        dest.writeString(this.shareText);
        dest.writeString(this.shareImage);
        dest.writeString(this.eventUrl);
        dest.writeString(this.shareUrl);
        dest.writeByte((byte) (hasMask ? 1 : 0));
    }

    protected EventVO(Parcel in) {
        // Must mirror the write order field for field; adding a field on one side only shifts
        // every later read onto the wrong value.
        this.routes = in.createTypedArrayList(DiscoveryItemVO.CREATOR);
        this.themes = in.createTypedArrayList(DiscoveryItemVO.CREATOR);
        this.others = in.createTypedArrayList(AlbumVO.CREATOR);
        this.name = in.readString();
        this.type = in.readInt();
        this.image1 = in.readString();
        this.image2 = in.readString();
        this.url = in.readString();
        this.comments = in.readByte() != 0;
        this.share = in.readByte() != 0;
        this.action = in.readByte() != 0;
        this.showExtPanel = in.readByte() != 0;
        this.liked = in.readByte() != 0;
        this.actionName = in.readString();
        this.actionType = in.readInt();
        this.likesCount = in.readInt();
        this.commentsCount = in.readInt();
        this.actionUrl = in.readString();
        this.commentsAction = in.readString();
        this.shareTitle = in.readString();
        this.shareText = in.readString();
        this.shareImage = in.readString();
        this.eventUrl = in.readString();
        this.shareUrl = in.readString();
        this.hasMask = in.readByte() != 0;
    }

    public static final Creator<EventVO> CREATOR = new Creator<EventVO>() {
        @Override
        public EventVO createFromParcel(Parcel source) {
            return new EventVO(source);
        }

        @Override
        public EventVO[] newArray(int size) {
            return new EventVO[size];
        }
    };
}
