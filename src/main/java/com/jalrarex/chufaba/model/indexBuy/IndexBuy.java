/*
 * Reads a reply's products array into a list of shop Product objects through Jackson. The list
 * starts empty, so a reply without the key gives an empty list. Unknown keys around it are
 * ignored.
 */
package com.jalrarex.chufaba.model.indexBuy;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.jalrarex.chufaba.model.allProduct.Product;

import java.util.ArrayList;
import java.util.List;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonPropertyOrder({
        "products"
})
public class IndexBuy {

    @JsonProperty("products")
    private List<Product> products = new ArrayList<Product>();

    public IndexBuy() {
    }

    @JsonProperty("products")
    public List<Product> getProducts() {
        return products;
    }
}
