/*
 * Jackson reads a list of Title lines and a list of allProduct Product entries into this group,
 * and a Datum holds several of them in its recommends list. Both lists are parcelled with
 * writeTypedList, titles first, and each is read back with its element type's CREATOR.
 */
package com.jalrarex.chufaba.model.allProduct;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.util.ArrayList;
import java.util.List;

/**
 * A group of recommended products under up to three styled title lines.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonPropertyOrder({
        "title",
        "products"
})
public class Recommend implements Parcelable {

    // Empty rather than null when the title key is absent, so code can iterate it without a null
    // check.
    @JsonProperty("title")
    private List<Title> title = new ArrayList<Title>();
    @JsonProperty("products")
    private List<Product> products = new ArrayList<Product>();

    public Recommend() {
    }

    @JsonProperty("title")
    public List<Title> getTitle() {
        return title;
    }

    @JsonProperty("products")
    public List<Product> getProducts() {
        return products;
    }

    // Reads the fields in the order writeToParcel writes them.
    protected Recommend(Parcel in) {
        // Titles must be read before products because they were written first;
        // createTypedArrayList returns null when a null list was written.
        title = in.createTypedArrayList(Title.CREATOR);
        products = in.createTypedArrayList(Product.CREATOR);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(title);
        dest.writeTypedList(products);
    }

    public static final Parcelable.Creator<Recommend> CREATOR = new Parcelable.Creator<Recommend>() {
        @Override
        public Recommend createFromParcel(Parcel in) {
            return new Recommend(in);
        }

        @Override
        public Recommend[] newArray(int size) {
            return new Recommend[size];
        }
    };
}
