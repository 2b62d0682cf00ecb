/*
 * A response holding a single allProduct Product under the key data, unlike AllProduct's list of
 * tabs; it is not parcelable.
 */
package com.jalrarex.chufaba.model.allProduct;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonPropertyOrder({
        "data"
})
public class GetProduct {

    @JsonProperty("data")
    private Product data;

    public GetProduct() {
    }

    @JsonProperty("data")
    public Product getData() {
        return data;
    }
}
