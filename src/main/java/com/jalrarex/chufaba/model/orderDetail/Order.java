/*
 * Holds one order as read from JSON and passed between screens as a Parcelable. It carries the id,
 * a status code, the creation time as a string, the total price, the bought Items and the
 * AppOrderInfo blocks. Writing an Order also writes each Item, which writes its Product and
 * People, so the whole tree goes into one parcel. status is the only field with a setter, so it is
 * the one value callers can change after parsing.
 */
package com.jalrarex.chufaba.model.orderDetail;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.jalrarex.chufaba.model.app_order_info.AppOrderInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * An order. status takes the OrserStatus codes.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonPropertyOrder({
        "id",
        "status",
        "created_at",
        "total_price",
        "items",
        "app_order_info"
})
public class Order implements Parcelable {

    @JsonProperty("id")
    private Integer id;
    @JsonProperty("status")
    private Integer status;
    @JsonProperty("created_at")
    private String createdAt;
    @JsonProperty("total_price")
    private Double totalPrice;
    @JsonProperty("items")
    private List<Item> items = new ArrayList<Item>();
    @JsonProperty("app_order_info")
    private List<AppOrderInfo> appOrderInfo = new ArrayList<AppOrderInfo>();

    public Order() {
    }

    @JsonProperty("id")
    public Integer getId() {
        return id;
    }

    @JsonProperty("status")
    public Integer getStatus() {
        return status;
    }

    // Changes only this object; a copy already written into a parcel keeps the old status.
    @JsonProperty("status")
    public void setStatus(Integer status) {
        this.status = status;
    }

    @JsonProperty("created_at")
    public String getCreatedAt() {
        return createdAt;
    }

    @JsonProperty("total_price")
    public Double getTotalPrice() {
        return totalPrice;
    }

    @JsonProperty("items")
    public List<Item> getItems() {
        return items;
    }

    @JsonProperty("app_order_info")
    public List<AppOrderInfo> getAppOrderInfo() {
        return appOrderInfo;
    }

    // Reads the fields in the order writeToParcel writes them.
    protected Order(Parcel in) {
        // id, status and totalPrice are read with readValue to match the writeValue calls, which
        // keep null apart from 0. The reads must stay in the same order as the writes, or every
        // later field is misread.
        id = (Integer) in.readValue(Integer.class.getClassLoader());
        status = (Integer) in.readValue(Integer.class.getClassLoader());
        createdAt = in.readString();
        totalPrice = (Double) in.readValue(Double.class.getClassLoader());
        items = in.createTypedArrayList(Item.CREATOR);
        appOrderInfo = in.createTypedArrayList(AppOrderInfo.CREATOR);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(id);
        dest.writeValue(status);
        dest.writeString(createdAt);
        dest.writeValue(totalPrice);
        // writeTypedList writes the size, then each element through its own writeToParcel. A null
        // list is written as -1, and createTypedArrayList returns null for it.
        dest.writeTypedList(items);
        dest.writeTypedList(appOrderInfo);
    }

    public static final Parcelable.Creator<Order> CREATOR = new Parcelable.Creator<Order>() {
        @Override
        public Order createFromParcel(Parcel in) {
            return new Order(in);
        }

        @Override
        public Order[] newArray(int size) {
            return new Order[size];
        }
    };
}
