/*
 * Holds one change-log row, stored in the change_log table through ORMLite and passed between
 * Android components as a Parcelable. The nullable Integer fields go through writeValue and
 * readValue so that null survives the trip, while the primitive user field uses writeInt. The
 * private Parcel constructor must read fields in exactly the order writeToParcel writes them, or
 * every later field gets the wrong bytes.
 */
package com.jalrarex.chufaba.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * <p>ChangeLog</p>
 */

@DatabaseTable(tableName = "change_log")
public class ChangeLog extends BaseEntity implements Parcelable {

    /**
     * Primary key. With id = true ORMLite does not generate it, so it must be set before the row
     * is created.
     */
    @DatabaseField(id = true)
    public Integer id;

    /**
     * A primitive, so an unset value is 0 rather than null.
     */
    @DatabaseField
    public int user;

    @DatabaseField
    public Integer entity;

    @DatabaseField
    public String uniqueId;

    @DatabaseField
    public Integer changeType;

    @DatabaseField
    public Integer revision;

    @DatabaseField
    public String attributes;

    @DatabaseField
    public Integer timestamp;

    @DatabaseField
    public String uuid;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(id);
        dest.writeInt(user);
        dest.writeValue(entity);
        dest.writeString(uniqueId);
        dest.writeValue(changeType);
        dest.writeValue(revision);
        dest.writeString(attributes);
        dest.writeValue(timestamp);
        dest.writeString(uuid);
    }

    public ChangeLog() {
    }

    private ChangeLog(Parcel in) {
        // readValue with the Integer class loader returns the boxed value or null, matching the
        // writeValue calls above.
        this.id = (Integer) in.readValue(Integer.class.getClassLoader());
        this.user = in.readInt();
        this.entity = (Integer) in.readValue(Integer.class.getClassLoader());
        this.uniqueId = in.readString();
        this.changeType = (Integer) in.readValue(Integer.class.getClassLoader());
        this.revision = (Integer) in.readValue(Integer.class.getClassLoader());
        this.attributes = in.readString();
        this.timestamp = (Integer) in.readValue(Integer.class.getClassLoader());
        this.uuid = in.readString();
    }

    /**
     * The parcel framework uses this to rebuild instances; newArray only allocates an empty array
     * of the given size.
     */
    public static final Parcelable.Creator<ChangeLog> CREATOR = new Parcelable.Creator<ChangeLog>() {
        @Override
        public ChangeLog createFromParcel(Parcel source) {
            return new ChangeLog(source);
        }

        @Override
        public ChangeLog[] newArray(int size) {
            return new ChangeLog[size];
        }
    };
}
