/*
 * Jackson reads a response carrying two lists of the same Topic type, under the keys topics and
 * data, into this holder; other keys are ignored.
 */
package com.jalrarex.chufaba.model.SerchTopics;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.util.ArrayList;
import java.util.List;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonPropertyOrder({
        "topics",
        "data"
})
public class SerchTopics {

    // Both lists start empty, so a response that omits either key still returns a usable empty
    // list from its getter.
    @JsonProperty("topics")
    private List<Topic> topics = new ArrayList<Topic>();
    @JsonProperty("data")
    private List<Topic> data = new ArrayList<Topic>();

    public SerchTopics() {
    }

    @JsonProperty("topics")
    public List<Topic> getTopics() {
        return topics;
    }

    @JsonProperty("data")
    public List<Topic> getData() {
        return data;
    }
}
