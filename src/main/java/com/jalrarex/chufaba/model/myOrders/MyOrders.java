/*
 * Reads a reply's orders array into Order objects, the same Order type that the order detail reply
 * uses.
 */
package com.jalrarex.chufaba.model.myOrders;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.jalrarex.chufaba.model.orderDetail.Order;

import java.util.ArrayList;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonPropertyOrder({
        "orders"
})
public class MyOrders {

    // Unlike the other lists in these models, it has no initial value, so getOrders returns null
    // when the reply has no orders key.
    @JsonProperty("orders")
    private ArrayList<Order> orders;

    public MyOrders() {
    }

    @JsonProperty("orders")
    public ArrayList<Order> getOrders() {
        return orders;
    }
}
