/*
 * Contract for one entry in a plan's daily list: identity, a type code and description, its day
 * and order within that day, and editable detail, alarm, plan id and read-only flag; it is
 * Parcelable.
 */
package com.jalrarex.chufaba.model.base;

import android.os.Parcelable;

public interface IPlanDetailItem extends Parcelable {

    String getUUID();
    int getId();
    int getRevision();

    int getItemType();
    String getItemDesc();

    boolean isReadOnly();
    int getWhichDay();
    int getSeqofDay();

    void setAlarmTime(String alarmTime);
    String getAlarmTime();

    String getDetail();

    void setPlanId(int planId);
    int getPlanId();

    void setDetail(String detail);

    void setReadOnly(boolean readOnly);
    void setSeqOfDay(int seqOfDay);
    void setWhichDay(int whichDay);
}
