/*
 * Names who published a topic by id, name and avatar, read by Jackson from the publisher key of
 * the topic Payload. writeToParcel writes the id as a tagged value, then the two strings, and the
 * Parcel constructor reads them back in that order.
 */
package com.jalrarex.chufaba.model.PoiTopic;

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
        "avatar"
})
public class Publisher implements Parcelable {

    @JsonProperty("id")
    private Integer id;
    @JsonProperty("name")
    private String name;
    @JsonProperty("avatar")
    private String avatar;

    public Publisher() {
    }

    @JsonProperty("id")
    public Integer getId() {
        return id;
    }

    @JsonProperty("name")
    public String getName() {
        return name;
    }

    @JsonProperty("avatar")
    public String getAvatar() {
        return avatar;
    }

    // Reads the fields in the order writeToParcel writes them.
    protected Publisher(Parcel in) {
        // readValue returns an Integer or null, matching writeValue, so a missing id is not turned
        // into 0.
        id = (Integer) in.readValue(Integer.class.getClassLoader());
        name = in.readString();
        avatar = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(id);
        dest.writeString(name);
        dest.writeString(avatar);
    }

    // Android finds this field by the name CREATOR when PoiTopic's Payload calls readParcelable.
    public static final Parcelable.Creator<Publisher> CREATOR = new Parcelable.Creator<Publisher>() {
        @Override
        public Publisher createFromParcel(Parcel in) {
            return new Publisher(in);
        }

        @Override
        public Publisher[] newArray(int size) {
            return new Publisher[size];
        }
    };
}
