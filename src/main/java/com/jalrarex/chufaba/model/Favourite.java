/*
 * Holds a favourite item whose fields carry ORMLite column annotations, and presents it through
 * the IFavouriteVO getters. The image comes from backgroundImage and the URL from resourceId,
 * while the event is always null and the mask is always false. Two extra fields, a header id and a
 * header text, live only in memory and are not parcelled. Equality is decided by uuid alone.
 * writeToParcel and the private constructor must keep the same field order.
 */
package com.jalrarex.chufaba.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DatabaseField;
import com.jalrarex.chufaba.model.VO.IFavouriteVO;

/**
 * <p>Favourite</p>
 */

public class Favourite extends BaseEntity implements IFavouriteVO {

    /**
     * Key column; it is boxed so it can be null before it is assigned.
     */
    @DatabaseField(id = true)
    public Integer favId;

    @DatabaseField
    public Integer userId;

    @DatabaseField
    public int type;

    @DatabaseField
    public String resourceId;

    @DatabaseField
    public String title;

    @DatabaseField
    public String subtitle;

    @DatabaseField
    public String backgroundImage;

    @DatabaseField
    public String uuid;

    @DatabaseField
    public Integer revision;

    @DatabaseField
    public String created_at;

    /**
     * Header id and text have no database annotation and are not written to the parcel.
     */
    private int mHeaderId;

    private String mHeaderText;

    public void setHeaderId(int headerId) {
        mHeaderId = headerId;
    }

    public int getHeaderId() {
        return this.mHeaderId;
    }

    public void setHeaderText(String headerText) {
        mHeaderText = headerText;
    }

    public String getHeaderText() {
        return this.mHeaderText;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public String getSubTitle() {
        return subtitle;
    }

    @Override
    public String getImage() {
        return backgroundImage;
    }

    /**
     * Returns resourceId as the URL, without changing it.
     */
    @Override
    public String getUrl() {
        return resourceId;
    }

    /**
     * Favourites never carry an event, so this is always null.
     */
    @Override
    public String getEvent() {
        return null;
    }

    @Override
    public boolean getHasMask() {
        return false;
    }

    @Override
    public int getType() {
        return type;
    }

    @Override
    public String getCreatedAt() {
        return created_at;
    }

    /**
     * True only when both objects are Favourites with non-null, equal uuids. For example, two
     * favourites with uuid "a" are equal even if their titles differ. If either uuid is null the
     * result is false.
     */
    @Override
    public boolean equals(Object o) {
        if (o != null && o instanceof Favourite) {
            if (this.uuid != null && ((Favourite) o).uuid != null) {
                return this.uuid.equals(((Favourite) o).uuid);
            }
        }
        return false;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The header fields are omitted, so a copy read back from the parcel has header id 0 and
        // header text null.
        dest.writeValue(favId);
        dest.writeValue(userId);
        dest.writeInt(type);
        dest.writeString(resourceId);
        dest.writeString(title);
        dest.writeString(subtitle);
        dest.writeString(backgroundImage);
        dest.writeString(uuid);
        dest.writeValue(revision);
        dest.writeString(created_at);
    }

    public Favourite() {
    }

    private Favourite(Parcel in) {
        // Reads in the same order as writeToParcel; the boxed fields use readValue so null comes
        // back as null.
        this.favId = (Integer) in.readValue(Integer.class.getClassLoader());
        this.userId = (Integer) in.readValue(Integer.class.getClassLoader());
        this.type = in.readInt();
        this.resourceId = in.readString();
        this.title = in.readString();
        this.subtitle = in.readString();
        this.backgroundImage = in.readString();
        this.uuid = in.readString();
        this.revision = (Integer) in.readValue(Integer.class.getClassLoader());
        this.created_at = in.readString();
    }

    public static final Parcelable.Creator<Favourite> CREATOR = new Parcelable.Creator<Favourite>() {
        @Override
        public Favourite createFromParcel(Parcel source) {
            return new Favourite(source);
        }

        @Override
        public Favourite[] newArray(int size) {
            return new Favourite[size];
        }
    };
}
