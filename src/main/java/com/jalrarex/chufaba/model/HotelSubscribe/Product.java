/*
 * Holds one hotel offer read from JSON: the vendor's name, an image address, a link and a lowest
 * price, all exposed only through getters.
 */
package com.jalrarex.chufaba.model.HotelSubscribe;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

/**
 * A hotel offer; url opens its booking page.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonPropertyOrder({
        "vendor",
        "image",
        "url",
        "min_price"
})
public class Product {

    @JsonProperty("vendor")
    private String vendor;
    @JsonProperty("image")
    private String image;
    @JsonProperty("url")
    private String url;
    // min_price is an Integer, so it holds whole units only. An absent key leaves it null, and
    // unboxing that null into an int, for example in arithmetic or a comparison, throws
    // NullPointerException.
    @JsonProperty("min_price")
    private Integer minPrice;

    public Product() {
    }

    @JsonProperty("vendor")
    public String getVendor() {
        return vendor;
    }

    @JsonProperty("image")
    public String getImage() {
        return image;
    }

    @JsonProperty("url")
    public String getUrl() {
        return url;
    }

    @JsonProperty("min_price")
    public Integer getMinPrice() {
        return minPrice;
    }
}
