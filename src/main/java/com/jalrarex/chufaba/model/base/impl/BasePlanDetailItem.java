/*
 * Shared state and Parcelable support for plan list entries: public fields hold position,
 * identity, detail, alarm time and plan id, and the IPlanDetailItem accessors read and write them
 * directly. The subclasses shown change only the type code and description. writeToParcel and the
 * private Parcel constructor move the same nine fields in the same order, which lets CREATOR
 * rebuild an item.
 */
package com.jalrarex.chufaba.model.base.impl;

import android.os.Parcel;
import android.os.Parcelable;

import com.jalrarex.chufaba.model.BaseEntity;
import com.jalrarex.chufaba.model.base.IPlanDetailItem;

public class BasePlanDetailItem extends BaseEntity implements Parcelable, IPlanDetailItem {

    @Override
    public String getItemDesc() {
        return "basePlanDetailItem";
    }

    @Override
    public int getItemType() {
        // Zero is the type code of a plain base item; subclasses return their PlanDetailItemType
        // value instead.
        return 0;
    }

    @Override
    public boolean isReadOnly() {
        return isReadOnly;
    }

    @Override
    public String getUUID() {
        return uuid;
    }

    @Override
    public int getId() {
        // id is a boxed Integer that may be null; null maps to 0 here, so callers cannot tell 0
        // from unset.
        return id == null ? 0 : id;
    }

    @Override
    public int getRevision() {
        return revision;
    }

    @Override
    public String getDetail() {
        return detail;
    }

    @Override
    public int getSeqofDay() {
        return seqofday;
    }

    @Override
    public int getWhichDay() {
        return whichday;
    }

    @Override
    public void setWhichDay(int whichday) {
        this.whichday = whichday;
    }

    @Override
    public void setSeqOfDay(int seqofday) {
        this.seqofday = seqofday;
    }

    @Override
    public void setReadOnly(boolean isReadOnly) {
        this.isReadOnly = isReadOnly;
    }

    @Override
    public void setPlanId(int planId) {
        this.planId = planId;
    }

    @Override
    public int getPlanId() {
        return planId;
    }

    @Override
    public void setDetail(String detail) {
        this.detail = detail;
    }

    @Override
    public void setAlarmTime(String alarmTime) {
        this.alarmTime = alarmTime;
    }

    @Override
    public String getAlarmTime() {
        return alarmTime;
    }

    public int planId;
    public boolean isReadOnly;
    public int whichday;
    public int seqofday;
    public String uuid;
    public String alarmTime;
    public Integer id;
    public String detail;
    public int revision;


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The boolean goes out as one byte, 1 or 0; the reader treats any nonzero byte as true.
        dest.writeByte(this.isReadOnly ? (byte) 1 : (byte) 0);
        dest.writeInt(this.whichday);
        dest.writeInt(this.seqofday);
        dest.writeString(this.uuid);
        dest.writeString(this.alarmTime);
        // writeValue tags the value with its type, so a null id survives the round trip, where
        // writeInt would fail unboxing null.
        dest.writeValue(this.id);
        dest.writeString(this.detail);
        dest.writeInt(this.revision);
        dest.writeInt(this.planId);
    }

    public BasePlanDetailItem() {
    }

    private BasePlanDetailItem(Parcel in) {
        // Reads must follow writeToParcel's order exactly; adding or moving a field on one side
        // only shifts every later read.
        this.isReadOnly = in.readByte() != 0;
        this.whichday = in.readInt();
        this.seqofday = in.readInt();
        this.uuid = in.readString();
        this.alarmTime = in.readString();
        // Integer's class loader unpacks what writeValue wrote, and the cast yields null when null
        // was written.
        this.id = (Integer) in.readValue(Integer.class.getClassLoader());
        this.detail = in.readString();
        this.revision = in.readInt();
        this.planId = in.readInt();
    }

    public static final Parcelable.Creator<BasePlanDetailItem> CREATOR = new Parcelable.Creator<BasePlanDetailItem>() {
        @Override
        public BasePlanDetailItem createFromParcel(Parcel source) {
            return new BasePlanDetailItem(source);
        }

        @Override
        public BasePlanDetailItem[] newArray(int size) {
            return new BasePlanDetailItem[size];
        }
    };
}
