/*
 * The top of the product list response: the data key becomes a list of Datum tabs, each holding
 * its own products and recommends. The whole tree is parcelled with writeTypedList, so each Datum
 * writes its nested Banner, Product and Recommend entries in turn.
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

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonPropertyOrder({
        "data"
})
public class AllProduct implements Parcelable {

    @JsonProperty("data")
    private List<Datum> data = new ArrayList<Datum>();

    public AllProduct() {
    }

    @JsonProperty("data")
    public List<Datum> getData() {
        return data;
    }

    // Stores the given list reference itself without copying it, so later changes to that list
    // show through getData.
    @JsonProperty("data")
    public void setData(List<Datum> data) {
        this.data = data;
    }

    // Reads the fields in the order writeToParcel writes them.
    protected AllProduct(Parcel in) {
        // Rebuilds each Datum through Datum.CREATOR; a null list written by writeToParcel comes
        // back as null, not empty.
        data = in.createTypedArrayList(Datum.CREATOR);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(data);
    }

    public static final Parcelable.Creator<AllProduct> CREATOR = new Parcelable.Creator<AllProduct>() {
        @Override
        public AllProduct createFromParcel(Parcel in) {
            return new AllProduct(in);
        }

        @Override
        public AllProduct[] newArray(int size) {
            return new AllProduct[size];
        }
    };
}
