/*
 * Describes a train route: departure and arrival city and time as strings, the intermediate
 * TrainStationVO stops and an int day. writeToParcel and the private Parcel constructor handle the
 * fields in one fixed order, with the stop list between the strings and day, and CREATOR rebuilds
 * instances from that layout.
 */
package com.jalrarex.chufaba.model.VO.location;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class TrainRouteVO implements Parcelable {

    public String departureCity;
    public String departureTime;
    public String arrivalCity;
    public String arrivalTime;
    public List<TrainStationVO> stops;
    public int day;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.departureCity);
        dest.writeString(this.departureTime);
        dest.writeString(this.arrivalCity);
        dest.writeString(this.arrivalTime);
        dest.writeTypedList(this.stops);
        dest.writeInt(this.day);
    }

    public TrainRouteVO() {
    }

    private TrainRouteVO(Parcel in) {
        this.departureCity = in.readString();
        this.departureTime = in.readString();
        this.arrivalCity = in.readString();
        this.arrivalTime = in.readString();
        // createTypedArrayList builds a new list, so a null stops field is written as a null
        // marker and read back as null rather than as an empty list.
        this.stops = in.createTypedArrayList(TrainStationVO.CREATOR);
        this.day = in.readInt();
    }

    public static final Parcelable.Creator<TrainRouteVO> CREATOR = new Parcelable.Creator<TrainRouteVO>() {
        @Override
        public TrainRouteVO createFromParcel(Parcel source) {
            return new TrainRouteVO(source);
        }

        @Override
        public TrainRouteVO[] newArray(int size) {
            return new TrainRouteVO[size];
        }
    };
}
