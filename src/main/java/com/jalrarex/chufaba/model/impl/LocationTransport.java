/*
 * Models one transport leg of a plan, a flight, train or bus, with its stops, times, a note and
 * intermediate station nodes, and can be passed along as a Parcelable. Departure and arrival are
 * each held in a single string, fromTime and toTime, laid out as yyyy.MM.dd HH:mm. The date and
 * time getters and setters slice and rebuild those strings by fixed character positions, and use
 * the dash placeholders when a part is unknown. setStopTime, toTimeAddDay and getDaySpan parse the
 * strings to compute a stop duration, shift the arrival date, or count the days between departure
 * and arrival. updateData overwrites the leg from a FlightBean.
 */
package com.jalrarex.chufaba.model.impl;

import android.os.Parcel;
import android.os.Parcelable;

import com.jalrarex.chufaba.model.base.impl.BaseTransport;
import com.jalrarex.chufaba.model.enumType.TransportType;
import com.jalrarex.chufaba.util.CommonUtils;
import com.jalrarex.chufaba.util.StringUtils2;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class LocationTransport extends BaseTransport implements Parcelable {

    public String transportNumber;

    public String company;

    public String fromStop;

    public String fromSubStop;

    /**
     * Departure date and time in one string, read by position: characters 0 to 9 hold the date, 10
     * holds a space and 11 to 15 hold HH:mm.
     */
    public String fromTime;

    public String toStop;

    public String toSubStop;

    /**
     * Arrival date and time, in the same positional layout as fromTime.
     */
    public String toTime;

    /**
     * Not written to the parcel, so a copy that comes out of a parcel has it null until
     * setStopTime runs.
     */
    public String stopTime;

    public String note;

    /**
     * May be null; it is parceled by ordinal, with -1 standing for null.
     */
    public TransportType transportType;

    public List<StationNodes> nodes;

    /**
     * Ten characters, the same length as yyyy.MM.dd, so a string with the date placeholder still
     * keeps its time at positions 11 to 15.
     */
    public static String DATE_EMPTY_HINT = "---- -- --";
    /**
     * Five characters, the same length as HH:mm.
     */
    public static String TIME_EMPTY_HINT = "-- --";

    public String getTitle() {
        if (transportType == TransportType.FLIGHT)//FLIGHT(1) 航班; TRAIN(2) 火车; BUS(3) 汽车
        {
            // A flight title joins company and number with two spaces; for trains and buses the
            // title is the number alone, which may be null.
            return company + "  " + transportNumber;
        }

        return transportNumber;
    }

    /**
     * 从fromTime获得出发日期
     */
    public String getFromDate() {
        // Needs more than 10 characters, so a stored value that holds only the 10-character date
        // still yields the placeholder.
        if (!StringUtils2.isBlank(fromTime) && fromTime.length() > 10) {
            return fromTime.substring(0, 10);
        }
        return DATE_EMPTY_HINT;
    }

    public void setFromDate(String date) {
        if (!StringUtils2.isBlank(fromTime)) {
            if (fromTime.length() >= 10) {
                String old_date = fromTime.substring(0, 10);
                // String.replace swaps every occurrence of the old date text. A non-blank value
                // shorter than 10 characters is left unchanged.
                fromTime = fromTime.replace(old_date, date);
            }
        } else {
            // When nothing is stored yet, the time part becomes the placeholder, giving the date
            // followed by a space and -- --.
            fromTime = date + " " + TIME_EMPTY_HINT;
        }
    }

    /**
     * 从fromTime获得出发时间
     */
    public String getFromTime() {
        if (!StringUtils2.isBlank(fromTime) && fromTime.length() >= 16) {
            // Index 10 is the separating space, so characters 11 to 15 hold HH:mm.
            return fromTime.substring(11, 16);
        }
        return TIME_EMPTY_HINT;
    }

    public void setFromTime(String time) {
        if (!StringUtils2.isBlank(fromTime)) {
            if (fromTime.length() >= 16) {
                // Keeps the date plus the space (the first 11 characters) and appends the new
                // time. A non-blank value shorter than 16 characters is left as it is.
                String old_date = fromTime.substring(0, 11);
                fromTime = old_date + time;
            }
        } else {
            // Setting the time 08:30 here gives ---- -- -- 08:30. getFromDate still reads that as
            // the placeholder, and getFromTime returns 08:30.
            fromTime = DATE_EMPTY_HINT + " " + time;
        }
    }

    /**
     * 从toTime获得到达日期
     */
    public String getToDate() {
        // Same positional slicing as getFromDate, applied to toTime.
        if (!StringUtils2.isBlank(toTime) && toTime.length() > 10) {
            return toTime.substring(0, 10);
        }
        return DATE_EMPTY_HINT;
    }

    public void setToDate(String date) {
        if (!StringUtils2.isBlank(toTime)) {
            if (toTime.length() >= 10) {
                String old_date = toTime.substring(0, 10);
                // Same replace-based date swap as setFromDate.
                toTime = toTime.replace(old_date, date);
            }
        } else {
            toTime = date + " " + TIME_EMPTY_HINT;
        }
    }

    /**
     * 从toTime获得到达时间
     */
    public String getToTime() {
        if (!StringUtils2.isBlank(toTime) && toTime.length() >= 16) {
            return toTime.substring(11, 16);
        }
        return TIME_EMPTY_HINT;
    }

    public void setToTime(String time) {
        if (!StringUtils2.isBlank(toTime)) {
            if (toTime.length() >= 16) {
                // Same rule as setFromTime: a value shorter than 16 characters is left unchanged.
                String old_date = toTime.substring(0, 11);
                toTime = old_date + time;
            }
        } else {
            toTime = DATE_EMPTY_HINT + " " + time;
        }
    }

    /**
     * Measures the gap between the two arguments, not the fields of the same names, in whole
     * minutes whatever their order, and stores it with 小时 (hour) and 分钟 (minute) units.
     */
    public void setStopTime(String fromTime, String toTime) {
        if (StringUtils2.isBlank(fromTime) || StringUtils2.isBlank(toTime)) {
            this.stopTime = TIME_EMPTY_HINT;
        } else {
            try {
                // Both inputs must match this pattern. Otherwise stopTime becomes the time
                // placeholder.
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy.MM.dd HH:mm");
                // DateFormat.parse reads from the start of each string, and any failure jumps to
                // the catch block below.
                Date startDate = dateFormat.parse(fromTime);
                Date endDate = dateFormat.parse(toTime);

                long diff = startDate.getTime() - endDate.getTime();
                // Integer division drops partial minutes.
                int minits = (int) (diff / (1000 * 60));
                // abs makes the result the same whichever argument is later.
                minits = Math.abs(minits);
                // For example, 08:30 to 10:45 is 135 minutes, giving 2小时15分钟; 120 minutes gives
                // 2小时, and 45 minutes gives 45分钟.
                if (minits >= 60) {
                    if (minits % 60 == 0) {
                        this.stopTime = minits / 60 + "小时";
                    } else {
                        this.stopTime = minits / 60 + "小时" + minits % 60 + "分钟";
                    }
                } else {
                    this.stopTime = minits + "分钟";
                }
            } catch (ParseException e) {
                e.printStackTrace();
                // Unparseable input, including any placeholder text, falls back to the time
                // placeholder.
                this.stopTime = TIME_EMPTY_HINT;
            }
        }

    }

    public String getStopTime() {
        // Returns the last value stored by setStopTime or assigned to the field directly.
        return stopTime;
    }

    /**
     * to时间加几天
     * @param day
     */
    public void toTimeAddDay(int day) {
        // Zero or negative days, or a blank toTime, leave toTime untouched.
        if (day > 0 && !StringUtils2.isBlank(toTime)) {
            String dateStr = getToDate();
            // A placeholder date cannot be shifted. The shifted date goes back through setToDate,
            // so the time part is kept.
            if (!DATE_EMPTY_HINT.equals(dateStr)) {
                Date date = CommonUtils.parseDate(dateStr, "yyyy.MM.dd");
                if (date != null) {
                    Date newDate = CommonUtils.addDays(date, day);
                    setToDate(CommonUtils.formatDate(newDate, "yyyy.MM.dd"));
                }
            }
        }
    }

    /**
     * Counts the days between the departure and arrival dates using CommonUtils.daysBetween(to,
     * from).
     */
    public int getDaySpan() {
        String fromDate = getFromDate();
        String toDate = getToDate();

        if (!StringUtils2.isBlank(fromDate) && !StringUtils2.isBlank(toDate)
                && !fromDate.equals(DATE_EMPTY_HINT) && !toDate.equals(DATE_EMPTY_HINT)) {
            Date to = CommonUtils.parseDate(toDate, "yyyy.MM.dd");
            Date from = CommonUtils.parseDate(fromDate, "yyyy.MM.dd");

            if (to != null && from != null) {
                return CommonUtils.daysBetween(to, from);
            }
        }
        // Also returned when either date is a placeholder or cannot be parsed.
        return 0;
    }

    @Override
    public String getDetail() {
        // getDetail returns the note rather than the inherited detail field. detail is still
        // parceled on its own.
        return note;
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        // Field order must match the private Parcel constructor exactly.
        dest.writeString(this.transportNumber);
        dest.writeString(this.company);
        dest.writeString(this.fromStop);
        dest.writeString(this.fromSubStop);
        dest.writeString(this.fromTime);
        dest.writeString(this.toStop);
        dest.writeString(this.toSubStop);
        dest.writeString(this.toTime);
        dest.writeString(this.note);
        // The type is written by ordinal, not value(): FLIGHT goes as 0 and BUS as 2. Reordering
        // the TransportType constants would change which type a given ordinal decodes to.
        dest.writeInt(this.transportType == null ? -1 : this.transportType.ordinal());

        dest.writeByte((byte) (this.isReadOnly ? 1 : 0));
        dest.writeInt(this.whichday);
        dest.writeInt(this.seqofday);
        dest.writeString(this.uuid);
        dest.writeString(this.alarmTime);

        // writeValue allows the id to be null.
        dest.writeValue(this.id);
        dest.writeString(this.detail);
        dest.writeInt(this.revision);
        dest.writeInt(this.planId);
        // Written last, so the constructor reads the nodes last.
        dest.writeTypedList(nodes);
    }

    public LocationTransport() {
    }

    private LocationTransport(Parcel in) {
        this.transportNumber = in.readString();
        this.company = in.readString();
        this.fromStop = in.readString();
        this.fromSubStop = in.readString();
        this.fromTime = in.readString();
        this.toStop = in.readString();
        this.toSubStop = in.readString();
        this.toTime = in.readString();
        this.note = in.readString();
        int tmpTransportType = in.readInt();
        // Reverses the ordinal encoding, with -1 restoring null.
        this.transportType = tmpTransportType == -1 ? null : TransportType.values()[tmpTransportType];

        this.isReadOnly = in.readByte() != 0;
        this.whichday = in.readInt();
        this.seqofday = in.readInt();
        this.uuid = in.readString();
        this.alarmTime = in.readString();

        this.id = (Integer) in.readValue(Integer.class.getClassLoader());
        this.detail = in.readString();
        this.revision = in.readInt();
        this.planId = in.readInt();
        this.nodes = in.createTypedArrayList(StationNodes.CREATOR);
    }

    public static final Parcelable.Creator<LocationTransport> CREATOR = new Parcelable.Creator<LocationTransport>() {
        public LocationTransport createFromParcel(Parcel source) {
            return new LocationTransport(source);
        }

        public LocationTransport[] newArray(int size) {
            return new LocationTransport[size];
        }
    };

    /**
     * One intermediate stop of a leg: city, station, and arrival and departure times as strings.
     * Its parcel order is city, station, arrival, departure, in both directions.
     */
    public static class StationNodes implements Parcelable {

        public String city;
        public String station;
        public String arrival_time;
        public String departure_time;

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel parcel, int i) {
            parcel.writeString(city);
            parcel.writeString(station);
            parcel.writeString(arrival_time);
            parcel.writeString(departure_time);
        }

        public StationNodes() {
        }

        protected StationNodes(Parcel in) {
            city = in.readString();
            station = in.readString();
            arrival_time = in.readString();
            departure_time = in.readString();
        }

        public static final Creator<StationNodes> CREATOR = new Creator<StationNodes>() {
            @Override
            public StationNodes createFromParcel(Parcel in) {
                return new StationNodes(in);
            }

            @Override
            public StationNodes[] newArray(int size) {
                return new StationNodes[size];
            }
        };

    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof LocationTransport) {
            LocationTransport m = (LocationTransport) o;
            // Same identity rule as LocationMemo: a shared non-blank uuid, or an equal positive id
            // that is present on both sides, means equal; otherwise the superclass decides.
            if (!StringUtils2.isBlank(uuid) && uuid.equals(m.getUUID()))
                return true;
            else if (id != null && id > 0 && m.id != null && id.equals(m.id))
                return true;

        }
        return super.equals(o);
    }

    //更新航班数据
    public void updateData(FlightBean flightBean) {
        // Copies the scheduled times, not the estimated or actual ones, into fromTime and toTime
        // as given, with no reformatting, and forces the type to FLIGHT. The note, nodes and
        // stopTime are left untouched.
        transportNumber = flightBean.flightNo;
        company = flightBean.AirLine;
        fromStop = flightBean.depCity;
        fromSubStop = flightBean.depPort;
        fromTime = flightBean.depScheduled;
        toStop = flightBean.arrCity;
        toSubStop = flightBean.arrPort;
        toTime = flightBean.arrScheduled;
        transportType = TransportType.FLIGHT;
    }
}
