package com.jalrarex.chufaba.model.app_order_info;

import android.os.Parcel;
import android.os.Parcelable;

import com.jalrarex.chufaba.model.allProduct.Product;

/**
 * The product of an order section. It has the fields of a shop product, so it is one: the order
 * screen opens it in the product detail screen like any product.
 */
public class Product_ extends Product {

    public Product_() {
    }

    protected Product_(Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator<Product_> CREATOR = new Parcelable.Creator<Product_>() {
        @Override
        public Product_ createFromParcel(Parcel in) {
            return new Product_(in);
        }

        @Override
        public Product_[] newArray(int size) {
            return new Product_[size];
        }
    };
}
