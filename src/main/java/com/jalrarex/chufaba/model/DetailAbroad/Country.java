/*
 * Groups Guide entries under one country name, as read from JSON by Jackson. Guide comes from the
 * Destination package, so both replies carry the same guide fields.
 */
package com.jalrarex.chufaba.model.DetailAbroad;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.jalrarex.chufaba.model.Destination.Guide;

import java.util.ArrayList;
import java.util.List;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonPropertyOrder({
        "name",
        "guides"
})
public class Country {

    @JsonProperty("name")
    private String name;
    // Empty rather than null when the JSON has no guides key for this country.
    @JsonProperty("guides")
    private List<Guide> guides = new ArrayList<Guide>();

    public Country() {
    }

    @JsonProperty("name")
    public String getName() {
        return name;
    }

    @JsonProperty("guides")
    public List<Guide> getGuides() {
        return guides;
    }
}
