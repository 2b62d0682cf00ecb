/*
 * Holds one piece of styled text that Jackson fills from JSON and Android can pass between screens
 * as a Parcelable. The class has no setters, so Jackson sets the private fields directly through
 * their @JsonProperty names. Keys it does not know are skipped, and null fields are left out when
 * it writes JSON.
 */
package com.jalrarex.chufaba.model.app_order_info;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

/**
 * A styled piece of text: color is a "#RRGGBB" string and size is in sp.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonPropertyOrder({
        "text",
        "color",
        "size"
})
public class Row implements Parcelable {

    @JsonProperty("text")
    private String text;
    @JsonProperty("color")
    private String color;
    // Boxed, so a size missing from the JSON stays null instead of turning into 0.0.
    @JsonProperty("size")
    private Double size;

    public Row() {
    }

    @JsonProperty("text")
    public String getText() {
        return text;
    }

    @JsonProperty("color")
    public String getColor() {
        return color;
    }

    @JsonProperty("size")
    public Double getSize() {
        return size;
    }

    // Reads the fields in the order writeToParcel writes them.
    protected Row(Parcel in) {
        text = in.readString();
        color = in.readString();
        size = (Double) in.readValue(Double.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(text);
        dest.writeString(color);
        // writeValue tags the value with its type, so a null size comes back from readValue as
        // null rather than as a number.
        dest.writeValue(size);
    }

    public static final Parcelable.Creator<Row> CREATOR = new Parcelable.Creator<Row>() {
        @Override
        public Row createFromParcel(Parcel in) {
            return new Row(in);
        }

        @Override
        public Row[] newArray(int size) {
            return new Row[size];
        }
    };
}
