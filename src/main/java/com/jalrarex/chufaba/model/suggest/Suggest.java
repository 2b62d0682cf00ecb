/*
 * Binds a search-suggestion response: a status string and a list of keyword strings. It is filled
 * only by Jackson and is not Parcelable, so it cannot be put into an Intent as it stands.
 */
package com.jalrarex.chufaba.model.suggest;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.util.ArrayList;
import java.util.List;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonPropertyOrder({
        "status",
        "keywords"
})
public class Suggest {

    @JsonProperty("status")
    private String status;
    // Empty list by default, so a response without keywords gives no suggestions instead of null.
    @JsonProperty("keywords")
    private List<String> keywords = new ArrayList<String>();

    public Suggest() {
    }

    @JsonProperty("status")
    public String getStatus() {
        return status;
    }

    @JsonProperty("keywords")
    public List<String> getKeywords() {
        return keywords;
    }
}
