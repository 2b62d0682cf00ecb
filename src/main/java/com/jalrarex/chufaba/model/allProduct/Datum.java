/*
 * Jackson fills a category name, an optional Banner and two lists, products and recommends, from
 * one entry of the product list response. Both lists start empty, so an entry carrying only one
 * kind still returns an empty list for the other. In a parcel the banner goes through
 * writeParcelable, and the lists go through writeTypedList and are rebuilt by Product.CREATOR and
 * Recommend.CREATOR.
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
 * One tab of the product list: either a category with its products or a group of recommends.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonPropertyOrder({
        "category",
        "banner",
        "products",
        "recommends"
})
public class Datum implements Parcelable {

    @JsonProperty("category")
    private String category;
    // Null when the entry has no banner key; writeParcelable and readParcelable carry that null
    // across a parcel.
    @JsonProperty("banner")
    private Banner banner;
    @JsonProperty("products")
    private List<Product> products = new ArrayList<Product>();
    @JsonProperty("recommends")
    private List<Recommend> recommends = new ArrayList<Recommend>();

    public Datum() {
    }

    @JsonProperty("category")
    public String getCategory() {
        return category;
    }

    @JsonProperty("banner")
    public Banner getBanner() {
        return banner;
    }

    @JsonProperty("products")
    public List<Product> getProducts() {
        return products;
    }

    @JsonProperty("recommends")
    public List<Recommend> getRecommends() {
        return recommends;
    }

    // Reads the fields in the order writeToParcel writes them.
    protected Datum(Parcel in) {
        category = in.readString();
        // readParcelable needs a class loader that can see Banner. It reads the class name stored
        // by writeParcelable and returns null if a null banner was written.
        banner = in.readParcelable(Banner.class.getClassLoader());
        products = in.createTypedArrayList(Product.CREATOR);
        recommends = in.createTypedArrayList(Recommend.CREATOR);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(category);
        // Passes this object's write flags on to Banner.writeToParcel.
        dest.writeParcelable(banner, flags);
        dest.writeTypedList(products);
        dest.writeTypedList(recommends);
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
