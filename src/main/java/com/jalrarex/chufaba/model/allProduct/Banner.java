/*
 * An image and a link read from the img and url keys and parcelled as two strings; a Datum holds
 * at most one of these.
 */
package com.jalrarex.chufaba.model.allProduct;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonPropertyOrder({
        "img",
        "url"
})
public class Banner implements Parcelable {

    @JsonProperty("img")
    private String img;
    @JsonProperty("url")
    private String url;

    public Banner() {
    }

    @JsonProperty("img")
    public String getImg() {
        return img;
    }

    @JsonProperty("url")
    public String getUrl() {
        return url;
    }

    // Reads the fields in the order writeToParcel writes them.
    protected Banner(Parcel in) {
        // img comes first, then url, as in writeToParcel; since both are strings, a swap would
        // raise no error and would only show when the values were used.
        img = in.readString();
        url = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(img);
        dest.writeString(url);
    }

    // Datum reaches this through readParcelable, which reads the class name from the parcel and
    // then looks up this field by name.
    public static final Parcelable.Creator<Banner> CREATOR = new Parcelable.Creator<Banner>() {
        @Override
        public Banner createFromParcel(Parcel in) {
            return new Banner(in);
        }

        @Override
        public Banner[] newArray(int size) {
            return new Banner[size];
        }
    };
}
