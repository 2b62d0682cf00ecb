/*
 * Maps a destination search result to the list of Guide objects under its data key, read by
 * Jackson.
 */
package com.jalrarex.chufaba.model.SearchDestination;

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
        "data"
})
public class SearchDestination {

    // The field starts as an empty list, so getData returns an empty list rather than null when
    // the key is absent, but an explicit null in the JSON still replaces it.
    @JsonProperty("data")
    private List<Guide> data = new ArrayList<Guide>();

    public SearchDestination() {
    }

    @JsonProperty("data")
    public List<Guide> getData() {
        return data;
    }
}
