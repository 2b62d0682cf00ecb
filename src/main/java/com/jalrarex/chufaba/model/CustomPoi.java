/*
 * Holds a user-defined point of interest, stored in the custom_poi table through ORMLite with the
 * string uuid as its key, and passed between components as a Parcelable. The category field has no
 * database annotation, so ORMLite neither stores nor loads it, but it is carried through the
 * parcel. The constructor reads fields in the same order writeToParcel writes them; any change to
 * one must be mirrored in the other.
 */
package com.jalrarex.chufaba.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * <p>自定义PoI</p>
 */

@DatabaseTable(tableName = "custom_poi")
public class CustomPoi extends BaseEntity implements Parcelable {

    /**
     * Primary key, supplied by the caller rather than generated.
     */
    @DatabaseField(id = true)
    public String uuid;

    @DatabaseField
    public int user_id;

    @DatabaseField
    public String name;

    @DatabaseField
    public String destination;

    @DatabaseField
    public String address;

    @DatabaseField
    public String transportation;

    /**
     * Coordinates default to 0.0, so an unset position reads the same as latitude 0, longitude 0.
     */
    @DatabaseField
    public double latitude;

    @DatabaseField
    public double longitude;

    @DatabaseField
    public int poi_id;

    @DatabaseField
    public String opening;

    @DatabaseField
    public String fee;

    @DatabaseField
    public int revision;

    /**
     * Starts at the fixed string shown for every new instance, including rows loaded from the
     * database.
     */
    public String category = "其它";

    public CustomPoi() {
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uuid);
        dest.writeInt(user_id);
        dest.writeString(name);
        dest.writeString(destination);
        dest.writeString(address);
        dest.writeString(transportation);
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
        dest.writeInt(poi_id);
        dest.writeString(opening);
        dest.writeString(fee);
        dest.writeInt(revision);
        // Written last and read last. A null category comes back as null, replacing the default.
        dest.writeString(category);
    }

    private CustomPoi(Parcel in) {
        this.uuid = in.readString();
        this.user_id = in.readInt();
        this.name = in.readString();
        this.destination = in.readString();
        this.address = in.readString();
        this.transportation = in.readString();
        this.latitude = in.readDouble();
        this.longitude = in.readDouble();
        this.poi_id = in.readInt();
        this.opening = in.readString();
        this.fee = in.readString();
        this.revision = in.readInt();
        this.category = in.readString();
    }

    public static final Parcelable.Creator<CustomPoi> CREATOR = new Parcelable.Creator<CustomPoi>() {
        @Override
        public CustomPoi createFromParcel(Parcel source) {
            return new CustomPoi(source);
        }

        @Override
        public CustomPoi[] newArray(int size) {
            return new CustomPoi[size];
        }
    };
}
