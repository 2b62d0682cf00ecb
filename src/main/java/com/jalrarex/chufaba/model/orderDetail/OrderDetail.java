/*
 * Reads the order detail reply: the same status and error pair as BaseEntity, plus the Order
 * itself. A reply that carries only status and error leaves order null, so getOrder can return
 * null.
 */
package com.jalrarex.chufaba.model.orderDetail;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonPropertyOrder({
        "status",
        "error",
        "order"
})
public class OrderDetail {

    @JsonProperty("status")
    private String status;
    @JsonProperty("error")
    private String error;
    @JsonProperty("order")
    private Order order;

    public OrderDetail() {
    }

    @JsonProperty("status")
    public String getStatus() {
        return status;
    }

    @JsonProperty("error")
    public String getError() {
        return error;
    }

    @JsonProperty("order")
    public Order getOrder() {
        return order;
    }
}
