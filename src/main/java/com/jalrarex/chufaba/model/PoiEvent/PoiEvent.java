/*
 * Wraps one place event of the feed as a time and a Payload. It is read from JSON by Jackson and
 * can be parcelled. The parcel holds the time as a tagged value, then the payload written through
 * its own writeToParcel.
 */
package com.jalrarex.chufaba.model.PoiEvent;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonPropertyOrder({
        "time",
        "payload"
})
public class PoiEvent implements Parcelable {

    @JsonProperty("time")
    private Long time;
    @JsonProperty("payload")
    private Payload payload;

    public PoiEvent() {
    }

    @JsonProperty("time")
    public Long getTime() {
        return time;
    }

    @JsonProperty("payload")
    public Payload getPayload() {
        return payload;
    }

    // Reads the fields in the order writeToParcel writes them.
    protected PoiEvent(Parcel in) {
        // readValue returns the boxed Long or null. This matches writeValue, which writes a type
        // tag before the value, so a null time survives the round trip.
        time = (Long) in.readValue(Long.class.getClassLoader());
        payload = in.readParcelable(Payload.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order must match the Parcel constructor: time first, then payload.
        dest.writeValue(time);
        dest.writeParcelable(payload, flags);
    }

    public static final Parcelable.Creator<PoiEvent> CREATOR = new Parcelable.Creator<PoiEvent>() {
        @Override
        public PoiEvent createFromParcel(Parcel in) {
            return new PoiEvent(in);
        }

        @Override
        public PoiEvent[] newArray(int size) {
            return new PoiEvent[size];
        }
    };
}
