/*
 * Holds the content of a place event: its name, intro, image, event address and publisher. It is
 * read from JSON by Jackson and passed between Android components as a Parcelable. PoiEvent
 * carries it as its payload, and it carries a Publisher in turn, so parcelling nests.
 * writeToParcel writes the four strings and then hands the publisher to its own writeToParcel, and
 * the Parcel constructor reads them back in the same order.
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
        "name",
        "intro",
        "image1",
        "event_url",
        "publisher"
})
public class Payload implements Parcelable {

    @JsonProperty("name")
    private String name;
    @JsonProperty("intro")
    private String intro;
    @JsonProperty("image1")
    private String image1;
    // Maps the snake_case key event_url onto a camelCase field.
    @JsonProperty("event_url")
    private String eventUrl;
    @JsonProperty("publisher")
    private Publisher publisher;

    public Payload() {
    }

    @JsonProperty("name")
    public String getName() {
        return name;
    }

    @JsonProperty("intro")
    public String getIntro() {
        return intro;
    }

    @JsonProperty("image1")
    public String getImage1() {
        return image1;
    }

    @JsonProperty("event_url")
    public String getEventUrl() {
        return eventUrl;
    }

    @JsonProperty("publisher")
    public Publisher getPublisher() {
        return publisher;
    }

    // Reads the fields in the order writeToParcel writes them.
    protected Payload(Parcel in) {
        name = in.readString();
        intro = in.readString();
        image1 = in.readString();
        eventUrl = in.readString();
        // readParcelable needs the class loader of Publisher to find its CREATOR, and a publisher
        // written as null by writeParcelable reads back as null.
        publisher = in.readParcelable(Publisher.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(intro);
        dest.writeString(image1);
        dest.writeString(eventUrl);
        dest.writeParcelable(publisher, flags);
    }

    // Android looks up this public static field by the name CREATOR to rebuild Payload objects and
    // arrays from a Parcel.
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
