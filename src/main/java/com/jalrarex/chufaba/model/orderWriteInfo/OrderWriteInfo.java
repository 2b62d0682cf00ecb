/*
 * Binds a server response that carries a status string and a list of Datum entries, and makes it
 * Parcelable so it can travel in an Intent or Bundle. Jackson fills the fields from JSON and skips
 * unknown keys. The Parcel constructor and writeToParcel together define the binary layout: the
 * status first, then the typed list.
 */
package com.jalrarex.chufaba.model.orderWriteInfo;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.util.ArrayList;
import java.util.List;

/**
 * The order form of a product: sections of items, as the server describes them.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonPropertyOrder({
        "status",
        "data"
})
public class OrderWriteInfo implements Parcelable {

    // Raw status text from the response; nothing here checks or interprets its value.
    @JsonProperty("status")
    private String status;
    // Starts as an empty list, so a response with no data key gives an empty list instead of null.
    @JsonProperty("data")
    private List<Datum> data = new ArrayList<Datum>();

    public OrderWriteInfo() {
    }

    @JsonProperty("status")
    public String getStatus() {
        return status;
    }

    @JsonProperty("data")
    public List<Datum> getData() {
        return data;
    }

    // Reads the fields in the order writeToParcel writes them.
    protected OrderWriteInfo(Parcel in) {
        status = in.readString();
        // Each Datum is rebuilt through its own CREATOR, which must read exactly what Datum's
        // writeToParcel writes; a list written as null reads back as null, not empty.
        data = in.createTypedArrayList(Datum.CREATOR);
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so there are no special contents flags.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(status);
        // Writes the list as a count followed by each element's own writeToParcel output; the
        // constructor's createTypedArrayList depends on this shape.
        dest.writeTypedList(data);
    }

    public static final Parcelable.Creator<OrderWriteInfo> CREATOR = new Parcelable.Creator<OrderWriteInfo>() {
        @Override
        public OrderWriteInfo createFromParcel(Parcel in) {
            return new OrderWriteInfo(in);
        }

        @Override
        public OrderWriteInfo[] newArray(int size) {
            return new OrderWriteInfo[size];
        }
    };
}
