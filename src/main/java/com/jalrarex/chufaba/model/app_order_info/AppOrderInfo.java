/*
 * Holds order information as a title and a list of Section entries, read by Jackson from the keys
 * title and sections and carried in an Android Parcel. The parcel holds the title string and then
 * the typed section list, which Section.CREATOR rebuilds, so Section must stay Parcelable with a
 * CREATOR for this class to unparcel.
 */
package com.jalrarex.chufaba.model.app_order_info;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.util.ArrayList;
import java.util.List;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonPropertyOrder({
        "title",
        "sections"
})
public class AppOrderInfo implements Parcelable {

    @JsonProperty("title")
    private String title;
    // Starts empty, so a response without sections gives an empty list; a null list set by an
    // explicit JSON null still comes back as null from a parcel.
    @JsonProperty("sections")
    private List<Section> sections = new ArrayList<Section>();

    public AppOrderInfo() {
    }

    @JsonProperty("title")
    public String getTitle() {
        return title;
    }

    @JsonProperty("sections")
    public List<Section> getSections() {
        return sections;
    }

    // Reads the fields in the order writeToParcel writes them.
    protected AppOrderInfo(Parcel in) {
        title = in.readString();
        sections = in.createTypedArrayList(Section.CREATOR);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeTypedList(sections);
    }

    public static final Parcelable.Creator<AppOrderInfo> CREATOR = new Parcelable.Creator<AppOrderInfo>() {
        @Override
        public AppOrderInfo createFromParcel(Parcel in) {
            return new AppOrderInfo(in);
        }

        @Override
        public AppOrderInfo[] newArray(int size) {
            return new AppOrderInfo[size];
        }
    };
}
