/*
 * Holds one guide that Jackson reads from JSON and that Android can pass between components as a
 * Parcel. Jackson fills the seven fields through the annotated setters or fields, ignores unknown
 * keys and omits nulls when writing. The Parcel path runs through writeToParcel on the sending
 * side and through CREATOR, which calls the Parcel constructor, on the receiving side. Both paths
 * share the same fields, and the Parcel path depends on writing and reading them in one fixed
 * order.
 */
package com.jalrarex.chufaba.model.Destination;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

/**
 * A destination guide.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonPropertyOrder({
        "id",
        "country",
        "img",
        "name",
        "name_en",
        "route_count",
        "theme_count"
})
public class Guide implements Parcelable {

    // The Integer fields are boxed, so an absent id or count stays null rather than becoming 0.
    @JsonProperty("id")
    private Integer id;
    @JsonProperty("country")
    private String country;
    @JsonProperty("img")
    private String img;
    @JsonProperty("name")
    private String name;
    @JsonProperty("name_en")
    private String nameEn;
    @JsonProperty("route_count")
    private Integer routeCount;
    @JsonProperty("theme_count")
    private Integer themeCount;

    public Guide() {
    }

    @JsonProperty("id")
    public Integer getId() {
        return id;
    }

    @JsonProperty("id")
    public void setId(Integer id) {
        this.id = id;
    }

    @JsonProperty("country")
    public String getCountry() {
        return country;
    }

    @JsonProperty("country")
    public void setCountry(String country) {
        this.country = country;
    }

    @JsonProperty("img")
    public String getImg() {
        return img;
    }

    @JsonProperty("img")
    public void setImg(String img) {
        this.img = img;
    }

    @JsonProperty("name")
    public String getName() {
        return name;
    }

    @JsonProperty("name")
    public void setName(String name) {
        this.name = name;
    }

    @JsonProperty("name_en")
    public String getNameEn() {
        return nameEn;
    }

    @JsonProperty("name_en")
    public void setNameEn(String nameEn) {
        this.nameEn = nameEn;
    }

    @JsonProperty("route_count")
    public Integer getRouteCount() {
        return routeCount;
    }

    @JsonProperty("route_count")
    public void setRouteCount(Integer routeCount) {
        this.routeCount = routeCount;
    }

    @JsonProperty("theme_count")
    public Integer getThemeCount() {
        return themeCount;
    }

    @JsonProperty("theme_count")
    public void setThemeCount(Integer themeCount) {
        this.themeCount = themeCount;
    }

    // Reads the fields in the order writeToParcel writes them.
    protected Guide(Parcel in) {
        // readValue pairs with writeValue, which stores a type marker before the value, so a null
        // Integer comes back as null; a plain readInt could not carry null.
        id = (Integer) in.readValue(Integer.class.getClassLoader());
        // readString likewise returns null when writeString was given null.
        country = in.readString();
        img = in.readString();
        name = in.readString();
        nameEn = in.readString();
        routeCount = (Integer) in.readValue(Integer.class.getClassLoader());
        themeCount = (Integer) in.readValue(Integer.class.getClassLoader());
    }

    // Returns 0 because no file descriptors are written into the Parcel.
    @Override
    public int describeContents() {
        return 0;
    }

    // flags are not consulted, and every field is written the same way. Adding, removing or
    // reordering a write here must be mirrored in the Parcel constructor; otherwise each later
    // read picks up another field's bytes.
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(id);
        dest.writeString(country);
        dest.writeString(img);
        dest.writeString(name);
        dest.writeString(nameEn);
        dest.writeValue(routeCount);
        dest.writeValue(themeCount);
    }

    // Android looks up this public static CREATOR field by name when it rebuilds a Guide from a
    // Parcel, for instance from an Intent extra or a Bundle; without it unparceling throws.
    public static final Parcelable.Creator<Guide> CREATOR = new Parcelable.Creator<Guide>() {
        @Override
        public Guide createFromParcel(Parcel in) {
            return new Guide(in);
        }

        @Override
        public Guide[] newArray(int size) {
            // Used when an array of Guide is unparceled; the slots start null and are filled by
            // the caller.
            return new Guide[size];
        }
    };
}
