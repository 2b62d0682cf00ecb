/*
 * Holds one search response: a boxed total and a list of allProduct Product entries, filled by
 * Jackson from the keys total and items, and able to travel in an Android Parcel. Each Product in
 * the list is written and rebuilt through Product's own CREATOR.
 */
package com.jalrarex.chufaba.model.SearchDestination;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.jalrarex.chufaba.model.allProduct.Product;

import java.util.ArrayList;
import java.util.List;

/**
 * The products found by a search, one page of them, and how many there are in all.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonPropertyOrder({
        "total",
        "items"
})
public class SerchProduct implements Parcelable {

    @JsonProperty("total")
    private Integer total;
    // Starts as an empty list, so a response without an items key yields an empty list rather than
    // null; an explicit JSON null still replaces it.
    @JsonProperty("items")
    private List<Product> items = new ArrayList<Product>();

    public SerchProduct() {
    }

    @JsonProperty("total")
    public Integer getTotal() {
        return total;
    }

    @JsonProperty("items")
    public List<Product> getItems() {
        return items;
    }

    // Reads the fields in the order writeToParcel writes them.
    protected SerchProduct(Parcel in) {
        // readValue matches writeValue, which records a null as well as a number, so an absent
        // total stays null after a round trip.
        total = (Integer) in.readValue(Integer.class.getClassLoader());
        // Returns null if writeToParcel wrote a null list; otherwise it returns a new ArrayList
        // built element by element with Product.CREATOR.
        items = in.createTypedArrayList(Product.CREATOR);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(total);
        dest.writeTypedList(items);
    }

    public static final Parcelable.Creator<SerchProduct> CREATOR = new Parcelable.Creator<SerchProduct>() {
        @Override
        public SerchProduct createFromParcel(Parcel in) {
            return new SerchProduct(in);
        }

        @Override
        public SerchProduct[] newArray(int size) {
            return new SerchProduct[size];
        }
    };
}
