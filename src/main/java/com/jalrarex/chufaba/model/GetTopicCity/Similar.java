/*
 * A short reference to a related topic: its name, image address and link, read from JSON by
 * Jackson and then fixed, since the class has only getters.
 */
package com.jalrarex.chufaba.model.GetTopicCity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonPropertyOrder({
        "name",
        "image",
        "url"
})
public class Similar {

    // Any of the three stays null if its key is missing, and null ones are left out when the
    // object is written.
    @JsonProperty("name")
    private String name;
    @JsonProperty("image")
    private String image;
    @JsonProperty("url")
    private String url;

    public Similar() {
    }

    @JsonProperty("name")
    public String getName() {
        return name;
    }

    @JsonProperty("image")
    public String getImage() {
        return image;
    }

    @JsonProperty("url")
    public String getUrl() {
        return url;
    }
}
