/*
 * A text with its color and size, read by Jackson from the keys text, color and size and parcelled
 * as two strings followed by a tagged Integer.
 */
package com.jalrarex.chufaba.model.allProduct;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

/**
 * A styled line of text: color is a "#RRGGBB" string and size is in sp.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonPropertyOrder({
        "text",
        "color",
        "size"
})
public class Title implements Parcelable {

    @JsonProperty("text")
    private String text;
    @JsonProperty("color")
    private String color;
    // A boxed Integer, so an absent size stays null, and code that turns it into a text size must
    // handle null before unboxing.
    @JsonProperty("size")
    private Integer size;

    public Title() {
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
    public Integer getSize() {
        return size;
    }

    // Reads the fields in the order writeToParcel writes them.
    protected Title(Parcel in) {
        text = in.readString();
        color = in.readString();
        // readValue returns the Integer or null that writeValue recorded. For size 14 the parcel
        // holds a type tag followed by 14, and 14 comes back.
        size = (Integer) in.readValue(Integer.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(text);
        dest.writeString(color);
        dest.writeValue(size);
    }

    // Recommend passes this to createTypedArrayList, and Android finds it by the name CREATOR, so
    // the field must keep that name.
    public static final Parcelable.Creator<Title> CREATOR = new Parcelable.Creator<Title>() {
        @Override
        public Title createFromParcel(Parcel in) {
            return new Title(in);
        }

        @Override
        public Title[] newArray(int size) {
            return new Title[size];
        }
    };
}
