/*
 * Represents the header row for one day of a journal: it reports itself as a section to the
 * ListItem contract and exposes the day's number, date, weekday, destinations, highlight text and
 * location count through IDaily. The fields cross a Parcel in a fixed order that the private
 * constructor repeats.
 */
package com.jalrarex.chufaba.model.VO;

import android.os.Parcel;
import android.os.Parcelable;

import com.jalrarex.chufaba.common.logic.ListItem;
import com.jalrarex.chufaba.model.service.IDaily;

public class JournalItemHeaderVO implements Parcelable, ListItem, IDaily {
    private static final long serialVersionUID = 1L;
    public int day;
    public int locationCount;
    public String departureDate;
    public String weekDay;
    public String destinations;
    public String dailyHighLights;

    public JournalItemHeaderVO() {
    }

    private JournalItemHeaderVO(Parcel in) {
        this.day = in.readInt();
        this.departureDate = in.readString();
        this.weekDay = in.readString();
        this.destinations = in.readString();
        this.dailyHighLights = in.readString();
        this.locationCount = in.readInt();
    }

    @Override
    public boolean isSection() {
        // Always true, which lets a list that mixes these with JournalItemVO rows, whose isSection
        // is false, tell header rows from entries.
        return true;
    }

    @Override
    public int getDay() {
        return day;
    }

    @Override
    public String getDesc() {
        // The IDaily description is the dailyHighLights text, and getDate below returns
        // departureDate.
        return dailyHighLights;
    }

    @Override
    public String getDate() {
        return departureDate;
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
        return weekDay;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.day);
        dest.writeString(this.departureDate);
        dest.writeString(this.weekDay);
        dest.writeString(this.destinations);
        dest.writeString(this.dailyHighLights);
        // locationCount is written last, after the strings rather than in field order, and the
        // constructor reads it last as well.
        dest.writeInt(locationCount);
    }

    public static final Creator<JournalItemHeaderVO> CREATOR = new Creator<JournalItemHeaderVO>() {
        @Override
        public JournalItemHeaderVO createFromParcel(Parcel source) {
            return new JournalItemHeaderVO(source);
        }

        @Override
        public JournalItemHeaderVO[] newArray(int size) {
            return new JournalItemHeaderVO[size];
        }
    };
}
