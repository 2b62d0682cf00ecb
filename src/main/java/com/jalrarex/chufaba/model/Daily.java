/*
 * Holds one day of a plan. Six columns are stored in the daily table through ORMLite, alongside
 * four display fields that ORMLite neither stores nor loads but that are carried through the
 * parcel. The IDaily getters map straight onto these fields, and as a ListItem every Daily reports
 * itself as a section. writeToParcel and the private constructor must keep the same field order.
 */
package com.jalrarex.chufaba.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.jalrarex.chufaba.common.logic.ListItem;
import com.jalrarex.chufaba.model.service.IDaily;

/**
 * <p>Daily</p>
 */

@DatabaseTable(tableName = "daily")
public class Daily extends BaseEntity implements Parcelable, ListItem, IDaily {

    /**
     * Primary key; it is boxed so it can be null before it is assigned.
     */
    @DatabaseField(id = true)
    public Integer id;

    @DatabaseField
    public int day;

    @DatabaseField
    public String plan_uuid;

    @DatabaseField
    public String uuid;

    @DatabaseField
    public String desc;

    @DatabaseField
    public int revision;

    /**
     * Not annotated, so after a database load this and the next three fields hold null or 0 until
     * assigned.
     */
    public String weekday;

    public int locationCount;

    public String destinations;

    public String departureDate;

    @Override
    public String getDate() {
        return departureDate;
    }

    @Override
    public String getDesc() {
        return desc;
    }

    @Override
    public String getDestinations() {
        return destinations;
    }

    @Override
    public int getLocationCount() {
        return locationCount;
    }

    @Override
    public String getWeekDay() {
        return weekday;
    }

    @Override
    public int getDay() {
        return day;
    }

    @Override
    public boolean isSection() {
        return true;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // id uses writeValue so a null key survives; the remaining primitives use writeInt.
        dest.writeValue(id);
        dest.writeInt(day);
        dest.writeString(plan_uuid);
        dest.writeString(uuid);
        dest.writeString(desc);
        dest.writeInt(revision);
        dest.writeString(weekday);
        dest.writeInt(locationCount);
        dest.writeString(destinations);
        dest.writeString(departureDate);
    }

    public Daily() {
    }

    private Daily(Parcel in) {
        this.id = (Integer) in.readValue(Integer.class.getClassLoader());
        this.day = in.readInt();
        this.plan_uuid = in.readString();
        this.uuid = in.readString();
        this.desc = in.readString();
        this.revision = in.readInt();
        this.weekday = in.readString();
        this.locationCount = in.readInt();
        this.destinations = in.readString();
        this.departureDate = in.readString();
    }

    public static final Parcelable.Creator<Daily> CREATOR = new Parcelable.Creator<Daily>() {
        @Override
        public Daily createFromParcel(Parcel source) {
            return new Daily(source);
        }

        @Override
        public Daily[] newArray(int size) {
            return new Daily[size];
        }
    };
}
