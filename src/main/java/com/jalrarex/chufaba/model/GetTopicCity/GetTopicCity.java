/*
 * Holds one topic as read from JSON: a name, a description, image and link addresses, a hot flag
 * and a list of Similar entries, each carrying only a name, an image and a link. There are no
 * setters, so Jackson fills the fields through their annotations.
 */
package com.jalrarex.chufaba.model.GetTopicCity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.util.ArrayList;
import java.util.List;

/**
 * A topic; similar lists related topics.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonPropertyOrder({
        "name",
        "desc",
        "image",
        "url",
        "hasHot",
        "similar"
})
public class GetTopicCity {

    @JsonProperty("name")
    private String name;
    @JsonProperty("desc")
    private String desc;
    @JsonProperty("image")
    private String image;
    @JsonProperty("url")
    private String url;
    // Boolean, so an absent hasHot key stays null, apart from false. This key is camelCase while
    // the others in these models are snake_case.
    @JsonProperty("hasHot")
    private Boolean hasHot;
    // Empty, not null, when the JSON has no similar key.
    @JsonProperty("similar")
    private List<Similar> similar = new ArrayList<Similar>();

    public GetTopicCity() {
    }

    @JsonProperty("name")
    public String getName() {
        return name;
    }

    @JsonProperty("desc")
    public String getDesc() {
        return desc;
    }

    @JsonProperty("image")
    public String getImage() {
        return image;
    }

    @JsonProperty("url")
    public String getUrl() {
        return url;
    }

    @JsonProperty("hasHot")
    public Boolean getHasHot() {
        return hasHot;
    }

    @JsonProperty("similar")
    public List<Similar> getSimilar() {
        return similar;
    }
}
