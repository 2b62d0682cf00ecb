/*
 * One line of the order info: a vendor, a boxed amount and a nested Product_ object. It shares its
 * simple name with allProduct.Product, so code using both must qualify one of them by package. In
 * a parcel it writes vendor, then amount, then the nested Product_ through writeParcelable.
 */
package com.jalrarex.chufaba.model.app_order_info;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonPropertyOrder({
        "vendor",
        "amount",
        "product"
})
public class Product implements Parcelable {

    @JsonProperty("vendor")
    private String vendor;
    // Boxed so an absent amount stays null, and writeValue keeps that null in the parcel.
    @JsonProperty("amount")
    private Integer amount;
    @JsonProperty("product")
    private Product_ product;

    public Product() {
    }

    @JsonProperty("vendor")
    public String getVendor() {
        return vendor;
    }

    @JsonProperty("amount")
    public Integer getAmount() {
        return amount;
    }

    @JsonProperty("product")
    public Product_ getProduct() {
        return product;
    }

    // Reads the fields in the order writeToParcel writes them.
    protected Product(Parcel in) {
        vendor = in.readString();
        amount = (Integer) in.readValue(Integer.class.getClassLoader());
        // readParcelable reads the class name that writeParcelable stored and needs a loader that
        // can load Product_; it returns null if product was null when written.
        product = in.readParcelable(Product_.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(vendor);
        dest.writeValue(amount);
        // Passes the caller's flags on to Product_.writeToParcel.
        dest.writeParcelable(product, flags);
    }

    public static final Parcelable.Creator<Product> CREATOR = new Parcelable.Creator<Product>() {
        @Override
        public Product createFromParcel(Parcel in) {
            return new Product(in);
        }

        @Override
        public Product[] newArray(int size) {
            return new Product[size];
        }
    };
}
