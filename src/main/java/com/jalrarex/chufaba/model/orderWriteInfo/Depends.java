/*
 * Holds a link from one form item to another: the other item's name and a value kept as text. It
 * appears in Item as depends and update, and in a section's updates list. Jackson reads it from
 * JSON, and it is written into a parcel as part of those objects.
 */
package com.jalrarex.chufaba.model.orderWriteInfo;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

/**
 * Names another item of the form; value is the index (as text) that item must have.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonPropertyOrder({
        "name",
        "value"
})
public class Depends implements Parcelable {

    @JsonProperty("name")
    private String name;
    @JsonProperty("value")
    private String value;

    public Depends() {
    }

    @JsonProperty("name")
    public String getName() {
        return name;
    }

    @JsonProperty("value")
    public String getValue() {
        return value;
    }

    // Reads the fields in the order writeToParcel writes them.
    protected Depends(Parcel in) {
        // Both strings are read in the order writeToParcel writes them. Either can be null, and
        // readString and writeString carry that null across.
        name = in.readString();
        value = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(value);
    }

    public static final Parcelable.Creator<Depends> CREATOR = new Parcelable.Creator<Depends>() {
        @Override
        public Depends createFromParcel(Parcel in) {
            return new Depends(in);
        }

        @Override
        public Depends[] newArray(int size) {
            return new Depends[size];
        }
    };
}
