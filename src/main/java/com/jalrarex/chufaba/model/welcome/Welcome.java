/*
 * Binds the splash-screen configuration: an on flag, an image, a title and a target URL. Jackson
 * fills it and skips unknown keys. It has no setters and is not Parcelable.
 */
package com.jalrarex.chufaba.model.welcome;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

/**
 * The splash ad: shown when on, img opens the page at url.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonPropertyOrder({
        "on",
        "img",
        "title",
        "url"
})
public class Welcome {

    // Boxed Boolean, so a missing key gives null rather than false; a condition that unboxes it
    // would throw on null.
    @JsonProperty("on")
    private Boolean on;
    @JsonProperty("img")
    private String img;
    @JsonProperty("title")
    private String title;
    // Stored as given, with no validation.
    @JsonProperty("url")
    private String url;

    public Welcome() {
    }

    @JsonProperty("on")
    public Boolean getOn() {
        return on;
    }

    @JsonProperty("img")
    public String getImg() {
        return img;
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
