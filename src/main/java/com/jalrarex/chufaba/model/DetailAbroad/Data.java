/*
 * Payload holding the list of Country groups, each of which carries its own name and Guide list.
 */
package com.jalrarex.chufaba.model.DetailAbroad;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.util.ArrayList;
import java.util.List;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonPropertyOrder({
        "countries"
})
public class Data {

    // Initialised empty, so an absent countries key leaves an empty list.
    @JsonProperty("countries")
    private List<Country> countries = new ArrayList<Country>();

    public Data() {
    }

    @JsonProperty("countries")
    public List<Country> getCountries() {
        return countries;
    }
}
