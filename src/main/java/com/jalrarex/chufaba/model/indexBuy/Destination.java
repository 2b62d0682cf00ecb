/*
 * Holds a titled link read from JSON: a title and a url string, with no setters. Jackson ignores
 * unknown keys and leaves either field null when its key is missing. Nothing here checks the url.
 */
package com.jalrarex.chufaba.model.indexBuy;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonPropertyOrder({
        "title",
        "url"
})
public class Destination {

    @JsonProperty("title")
    private String title;
    @JsonProperty("url")
    private String url;

    public Destination() {
    }

    @JsonProperty("title")
    public String getTitle() {
        return title;
    }

    @JsonProperty("url")
    public String getUrl() {
        return url;
    }
}
