/*
 * Holds one section of the order-writing form as read from JSON: a name, title and subtitle, the
 * form Items shown in it, and the Depends entries listed under updates. It passes between screens
 * as a Parcelable. It can be cloned so that each view works on its own Item objects. Only the
 * title has a setter; getItems returns the live list, so changes made through it affect this
 * section.
 */
package com.jalrarex.chufaba.model.orderWriteInfo;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.util.ArrayList;
import java.util.List;

/**
 * One section of the order form.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonPropertyOrder({
        "name",
        "title",
        "subtitle",
        "items",
        "updates"
})
public class Datum implements Parcelable, Cloneable {

    @JsonProperty("name")
    private String name;
    @JsonProperty("title")
    private String title;
    @JsonProperty("subtitle")
    private String subtitle;
    @JsonProperty("items")
    private List<Item> items = new ArrayList<Item>();
    @JsonProperty("updates")
    private List<Depends> updates = new ArrayList<Depends>();

    public Datum() {
    }

    @JsonProperty("name")
    public String getName() {
        return name;
    }

    @JsonProperty("title")
    public String getTitle() {
        return title;
    }

    @JsonProperty("title")
    public void setTitle(String title) {
        this.title = title;
    }

    @JsonProperty("subtitle")
    public String getSubtitle() {
        return subtitle;
    }

    @JsonProperty("items")
    public List<Item> getItems() {
        return items;
    }

    @JsonProperty("updates")
    public List<Depends> getUpdates() {
        return updates;
    }

    /**
     * The copy gets its own item copies, so views bound to it change neither this section nor
     * another copy.
     */
    @Override
    public Datum clone() {
        try {
            // Object.clone copies the fields as they are, so at this point the copy shares both
            // the items and updates lists with the original.
            Datum copy = (Datum) super.clone();
            if (items != null) {
                // Only items is rebuilt, with each Item cloned in turn, so setters on a copied
                // Item leave the original's Item unchanged. updates stays shared between both
                // sections, and a null items list stays null in the copy.
                copy.items = new ArrayList<Item>();
                for (Item item : items) {
                    copy.items.add(item.clone());
                }
            }
            return copy;
        } catch (CloneNotSupportedException e) {
            // Datum implements Cloneable, so super.clone cannot throw here; the AssertionError
            // marks this path as unreachable.
            throw new AssertionError(e);
        }
    }

    // Reads the fields in the order writeToParcel writes them.
    protected Datum(Parcel in) {
        name = in.readString();
        title = in.readString();
        subtitle = in.readString();
        // items and updates come back through their CREATORs in write order; a list written as
        // null is read back as null, not as an empty list.
        items = in.createTypedArrayList(Item.CREATOR);
        updates = in.createTypedArrayList(Depends.CREATOR);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(title);
        dest.writeString(subtitle);
        dest.writeTypedList(items);
        dest.writeTypedList(updates);
    }

    public static final Parcelable.Creator<Datum> CREATOR = new Parcelable.Creator<Datum>() {
        @Override
        public Datum createFromParcel(Parcel in) {
            return new Datum(in);
        }

        @Override
        public Datum[] newArray(int size) {
            return new Datum[size];
        }
    };
}
