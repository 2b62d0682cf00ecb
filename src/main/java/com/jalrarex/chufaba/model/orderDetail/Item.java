/*
 * Holds one bought line of an order: the Product, the People it was booked for, the start date as
 * a string and the line's total price. Jackson fills it from JSON. It also travels inside Order as
 * a Parcelable, so its parcel layout is part of Order's layout.
 */
package com.jalrarex.chufaba.model.orderDetail;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.jalrarex.chufaba.model.allProduct.Product;
import com.jalrarex.chufaba.model.people.People;

import java.util.ArrayList;
import java.util.List;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonPropertyOrder({
        "product",
        "people",
        "start_date",
        "total_price"
})
public class Item implements Parcelable {

    @JsonProperty("product")
    private Product product;
    @JsonProperty("people")
    private List<People> people = new ArrayList<People>();
    @JsonProperty("start_date")
    private String startDate;
    @JsonProperty("total_price")
    private Double totalPrice;

    public Item() {
    }

    @JsonProperty("product")
    public Product getProduct() {
        return product;
    }

    @JsonProperty("people")
    public List<People> getPeople() {
        return people;
    }

    @JsonProperty("start_date")
    public String getStartDate() {
        return startDate;
    }

    @JsonProperty("total_price")
    public Double getTotalPrice() {
        return totalPrice;
    }

    // Reads the fields in the order writeToParcel writes them.
    protected Item(Parcel in) {
        // Read in write order: product, people, start date, total price. Product's class loader is
        // passed so that the class written with the product can be found when it is read back.
        product = in.readParcelable(Product.class.getClassLoader());
        people = in.createTypedArrayList(People.CREATOR);
        startDate = in.readString();
        totalPrice = (Double) in.readValue(Double.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(product, flags);
        dest.writeTypedList(people);
        dest.writeString(startDate);
        // writeValue keeps a null total price distinct from 0.0 across the parcel.
        dest.writeValue(totalPrice);
    }

    public static final Parcelable.Creator<Item> CREATOR = new Parcelable.Creator<Item>() {
        @Override
        public Item createFromParcel(Parcel in) {
            return new Item(in);
        }

        @Override
        public Item[] newArray(int size) {
            return new Item[size];
        }
    };
}
