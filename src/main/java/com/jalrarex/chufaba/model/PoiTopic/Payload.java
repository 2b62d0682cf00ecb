/*
 * Holds the content of a topic feed entry: name, description, image and publisher. Jackson reads
 * it from the payload key of PoiTopic. When parcelled, the three strings go first and the
 * Publisher follows through its own writeToParcel, and the Parcel constructor reads them back in
 * the same order.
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
        "name",
        "desc",
        "image",
        "publisher"
})
public class Payload implements Parcelable {

    @JsonProperty("name")
    private String name;
    @JsonProperty("desc")
    private String desc;
    @JsonProperty("image")
    private String image;
    // This Publisher is the PoiTopic type with id, name and avatar, not the PoiEvent type of the
    // same name.
    @JsonProperty("publisher")
    private Publisher publisher;

    public Payload() {
    }

    @JsonProperty("name")
    public String getName() {
        return name;
    }

    @JsonProperty("desc")
    public String getDesc() {
        return desc;
    }

    @JsonProperty("image")
    public String getImage() {
        return image;
    }

    @JsonProperty("publisher")
    public Publisher getPublisher() {
        return publisher;
    }

    // Reads the fields in the order writeToParcel writes them.
    protected Payload(Parcel in) {
        name = in.readString();
        desc = in.readString();
        image = in.readString();
        // readParcelable uses Publisher's class loader to find its CREATOR, and a publisher
        // written as null comes back as null.
        publisher = in.readParcelable(Publisher.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(desc);
        dest.writeString(image);
        // Written last, so the Parcel constructor must read it last.
        dest.writeParcelable(publisher, flags);
    }

    public static final Parcelable.Creator<Payload> CREATOR = new Parcelable.Creator<Payload>() {
        @Override
        public Payload createFromParcel(Parcel in) {
            return new Payload(in);
        }

        @Override
        public Payload[] newArray(int size) {
            return new Payload[size];
        }
    };
}
