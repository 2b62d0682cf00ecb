/*
 * Holds the top level of the region tree read from JSON: a province name and its City entries,
 * each of which carries its own area names. The city list starts empty, so a province without the
 * key still gives a list to loop over.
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
        "city"
})
public class Province {

    @JsonProperty("name")
    private String name;
    @JsonProperty("city")
    private List<City> city = new ArrayList<City>();

    public Province() {
    }

    @JsonProperty("name")
    public String getName() {
        return name;
    }

    @JsonProperty("city")
    public List<City> getCity() {
        return city;
    }
}
