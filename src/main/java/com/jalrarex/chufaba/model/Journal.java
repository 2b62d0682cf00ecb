/*
 * Holds a journal row stored in the journal table through ORMLite, keyed by a boxed Integer id. It
 * is passed between components as a Parcelable. Unlike the other models here, it does not extend
 * BaseEntity. The primitive fields default to 0 when unset. writeToParcel and the private
 * constructor must keep the same field order.
 */
package com.jalrarex.chufaba.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * <p>行程信息</p>
 */

@DatabaseTable(tableName = "journal")
public class Journal implements Parcelable {

    /**
     * Primary key; ORMLite does not generate it with id = true, so it must be set before the row
     * is created.
     */
    @DatabaseField(id = true)
    public Integer id;

    @DatabaseField
    public int user_id;

    @DatabaseField
    public String plan_uuid;

    @DatabaseField
    public int status;

    @DatabaseField
    public String summary;

    @DatabaseField
    public String intro;

    @DatabaseField
    public int revision;

    @DatabaseField
    public int hot;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // id uses writeValue so a null key survives; every other field is a primitive int or a
        // String.
        dest.writeValue(id);
        dest.writeInt(user_id);
        dest.writeString(plan_uuid);
        dest.writeInt(status);
        dest.writeString(summary);
        dest.writeString(intro);
        dest.writeInt(revision);
        dest.writeInt(hot);
    }

    public Journal() {
    }

    private Journal(Parcel in) {
        this.id = (Integer) in.readValue(Integer.class.getClassLoader());
        this.user_id = in.readInt();
        this.plan_uuid = in.readString();
        this.status = in.readInt();
        this.summary = in.readString();
        this.intro = in.readString();
        this.revision = in.readInt();
        this.hot = in.readInt();
    }

    public static final Parcelable.Creator<Journal> CREATOR = new Parcelable.Creator<Journal>() {
        @Override
        public Journal createFromParcel(Parcel source) {
            return new Journal(source);
        }

        @Override
        public Journal[] newArray(int size) {
            return new Journal[size];
        }
    };
}
