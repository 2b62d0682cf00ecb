/*
 * Holds a journal inside a feed entry: title, address, background image, destinations and
 * publication time, all kept as the strings the JSON gives. Jackson fills the private fields
 * through the no-argument constructor. For passing between Android components, writeToParcel
 * writes the five strings in declared order and the Parcel constructor reads them back in the same
 * order. Adding a field therefore means adding it at the same position in both.
 */
package com.jalrarex.chufaba.model.PoiJournal;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonPropertyOrder({
        "title",
        "url",
        "background_image",
        "destinations",
        "published_at"
})
public class Journal implements Parcelable {

    @JsonProperty("title")
    private String title;
    @JsonProperty("url")
    private String url;
    @JsonProperty("background_image")
    private String backgroundImage;
    @JsonProperty("destinations")
    private String destinations;
    // published_at is kept as the raw string, and nothing here parses it into a date.
    @JsonProperty("published_at")
    private String publishedAt;

    public Journal() {
    }

    @JsonProperty("title")
    public String getTitle() {
        return title;
    }

    @JsonProperty("url")
    public String getUrl() {
        return url;
    }

    @JsonProperty("background_image")
    public String getBackgroundImage() {
        return backgroundImage;
    }

    @JsonProperty("destinations")
    public String getDestinations() {
        return destinations;
    }

    @JsonProperty("published_at")
    public String getPublishedAt() {
        return publishedAt;
    }

    // Reads the fields in the order writeToParcel writes them.
    protected Journal(Parcel in) {
        title = in.readString();
        url = in.readString();
        backgroundImage = in.readString();
        destinations = in.readString();
        publishedAt = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(url);
        dest.writeString(backgroundImage);
        dest.writeString(destinations);
        dest.writeString(publishedAt);
    }

    // Android finds this field by this exact name and uses it to rebuild a Journal, or an array of
    // them, from a Parcel; PoiJournal's Payload reaches it through readParcelable.
    public static final Parcelable.Creator<Journal> CREATOR = new Parcelable.Creator<Journal>() {
        @Override
        public Journal createFromParcel(Parcel in) {
            return new Journal(in);
        }

        @Override
        public Journal[] newArray(int size) {
            return new Journal[size];
        }
    };
}
