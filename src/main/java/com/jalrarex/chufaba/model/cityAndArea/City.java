/*
 * Holds a city's name and the names of its areas, as nested under a Province in the region JSON.
 * Jackson fills the private fields directly. area starts empty, so a city listed without areas
 * gives an empty list, not null.
 */
package com.jalrarex.chufaba.model.cityAndArea;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.util.ArrayList;
import java.util.List;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonPropertyOrder({
        "name",
        "area"
})
public class City {

    @JsonProperty("name")
    private String name;
    @JsonProperty("area")
    private List<String> area = new ArrayList<String>();

    public City() {
    }

    @JsonProperty("name")
    public String getName() {
        return name;
    }

    @JsonProperty("area")
    public List<String> getArea() {
        return area;
    }
}
