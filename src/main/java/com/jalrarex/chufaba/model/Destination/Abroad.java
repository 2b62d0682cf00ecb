/*
 * Holds a count and a list of Guide entries, bound to the JSON keys total and guides and exposed
 * only through getters.
 */
package com.jalrarex.chufaba.model.Destination;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.util.ArrayList;
import java.util.List;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonPropertyOrder({
        "total",
        "guides"
})
public class Abroad {

    // total is taken from the JSON as given; nothing here checks it against the size of guides.
    @JsonProperty("total")
    private Integer total;
    // Starts as an empty list, so a reply without a guides key yields an empty list rather than
    // null.
    @JsonProperty("guides")
    private List<Guide> guides = new ArrayList<Guide>();

    public Abroad() {
    }

    @JsonProperty("total")
    public Integer getTotal() {
        return total;
    }

    @JsonProperty("guides")
    public List<Guide> getGuides() {
        return guides;
    }
}
