/*
 * A topic with an id, name, image and url, read from JSON by Jackson and carried in an Android
 * Parcel. writeToParcel and the parcel constructor handle the four fields in the same order, and
 * Android reaches that constructor through CREATOR.
 */
package com.jalrarex.chufaba.model.SerchTopics;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonPropertyOrder({
        "id",
        "name",
        "image",
        "url"
})
public class Topic implements Parcelable {

    // Boxed so that an absent id stays null, and for the same reason it is parcelled with
    // writeValue rather than writeInt.
    @JsonProperty("id")
    private Integer id;
    @JsonProperty("name")
    private String name;
    @JsonProperty("image")
    private String image;
    @JsonProperty("url")
    private String url;

    public Topic() {
    }

    @JsonProperty("id")
    public Integer getId() {
        return id;
    }

    @JsonProperty("name")
    public String getName() {
        return name;
    }

    @JsonProperty("image")
    public String getImage() {
        return image;
    }

    @JsonProperty("url")
    public String getUrl() {
        return url;
    }

    // Reads the fields in the order writeToParcel writes them.
    protected Topic(Parcel in) {
        // The cast relies on writeValue having written an Integer or null under a type tag;
        // reading it any other way would misread the three strings that follow.
        id = (Integer) in.readValue(Integer.class.getClassLoader());
        name = in.readString();
        image = in.readString();
        url = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(id);
        dest.writeString(name);
        dest.writeString(image);
        dest.writeString(url);
    }

    // Android finds this field by the name CREATOR when it rebuilds a Topic from a parcel, so it
    // must stay public, static and named exactly so.
    public static final Parcelable.Creator<Topic> CREATOR = new Parcelable.Creator<Topic>() {
        @Override
        public Topic createFromParcel(Parcel in) {
            return new Topic(in);
        }

        @Override
        public Topic[] newArray(int size) {
            return new Topic[size];
        }
    };
}
