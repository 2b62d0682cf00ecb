/*
 * Describes who published a place event by id, name, avatar and an official flag. Jackson reads it
 * from the publisher object inside Payload. writeToParcel and the Parcel constructor carry the
 * same four fields in the same order, and the boxed id and flag travel as tagged values so that
 * null stays null.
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
        "id",
        "name",
        "avatar",
        "is_offical"
})
public class Publisher implements Parcelable {

    @JsonProperty("id")
    private Integer id;
    @JsonProperty("name")
    private String name;
    @JsonProperty("avatar")
    private String avatar;
    // Jackson matches keys exactly, so this field reads only a key spelled is_offical, and the
    // field and getter keep that spelling.
    @JsonProperty("is_offical")
    private Boolean isOffical;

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

    @JsonProperty("is_offical")
    public Boolean getIsOffical() {
        return isOffical;
    }

    // Reads the fields in the order writeToParcel writes them.
    protected Publisher(Parcel in) {
        id = (Integer) in.readValue(Integer.class.getClassLoader());
        name = in.readString();
        avatar = in.readString();
        // Cast back to Boolean. writeValue wrote the flag with a type tag, so an absent flag
        // returns as null instead of false.
        isOffical = (Boolean) in.readValue(Boolean.class.getClassLoader());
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
        dest.writeValue(isOffical);
    }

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
