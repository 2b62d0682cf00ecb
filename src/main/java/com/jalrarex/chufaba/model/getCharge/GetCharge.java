package com.jalrarex.chufaba.model.getCharge;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

/**
 * The payment charge of an order. charge is handed on to the payment screen as JSON, so it
 * is kept as the plain JSON value.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonPropertyOrder({
        "charge"
})
public class GetCharge {

    @JsonProperty("charge")
    private Object charge;

    public GetCharge() {
    }

    @JsonProperty("charge")
    public Object getCharge() {
        return charge;
    }
}
