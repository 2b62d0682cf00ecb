/*
 * Represents one station on a train route: its name, arrival and departure times as strings and an
 * int day, parcelled field by field in a fixed order. The name-only constructor leaves the times
 * null and day 0. equals lets a station be matched against another TrainStationVO or a bare name
 * String.
 */
package com.jalrarex.chufaba.model.VO.location;

import android.os.Parcel;
import android.os.Parcelable;

import com.jalrarex.chufaba.util.StringUtils2;

public class TrainStationVO implements Parcelable {
    public String station;
    public String arrivalTime;
    public String departureTime;
    public int day;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.station);
        dest.writeString(this.arrivalTime);
        dest.writeString(this.departureTime);
        dest.writeInt(this.day);
    }

    public TrainStationVO() {
    }

    public TrainStationVO(String station) {
        this.station = station;
    }

    private TrainStationVO(Parcel in) {
        this.station = in.readString();
        this.arrivalTime = in.readString();
        this.departureTime = in.readString();
        this.day = in.readInt();
    }

    // Matches either another station or a plain station name
    @Override
    public boolean equals(Object o) {
        // A station whose name StringUtils2.isBlank rejects returns false before any comparison.
        // Otherwise names compare with case-sensitive String.equals: for "Wuhan", both a station
        // named "Wuhan" and the string "Wuhan" match.
        if (StringUtils2.isBlank(this.station)) {
            return false;
        }
        if (o instanceof TrainStationVO) {
            TrainStationVO that = (TrainStationVO) o;
            return this.station.equals(that.station);
        } else if (o instanceof String) {
            String that = (String) o;
            return this.station.equals(that);
        }
        // Any other argument type falls back to Object identity.
        return super.equals(o);
    }

    public static final Parcelable.Creator<TrainStationVO> CREATOR = new Parcelable.Creator<TrainStationVO>() {
        @Override
        public TrainStationVO createFromParcel(Parcel source) {
            return new TrainStationVO(source);
        }

        @Override
        public TrainStationVO[] newArray(int size) {
            return new TrainStationVO[size];
        }
    };
}
