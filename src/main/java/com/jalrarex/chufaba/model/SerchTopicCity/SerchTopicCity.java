/*
 * Jackson maps a response with the keys exists and topic onto this object; unknown keys are
 * skipped, and null fields are left out when it is written back.
 */
package com.jalrarex.chufaba.model.SerchTopicCity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.jalrarex.chufaba.model.SerchTopics.Topic;

/**
 * The topic of a city, when the city has one.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonPropertyOrder({
        "exists",
        "topic"
})
public class SerchTopicCity {

    // Boxed, so a response without exists leaves null rather than false, and callers that test it
    // must allow for null.
    @JsonProperty("exists")
    private Boolean exists;
    @JsonProperty("topic")
    private Topic topic;

    public SerchTopicCity() {
    }

    @JsonProperty("exists")
    public Boolean getExists() {
        return exists;
    }

    @JsonProperty("topic")
    public Topic getTopic() {
        return topic;
    }
}
