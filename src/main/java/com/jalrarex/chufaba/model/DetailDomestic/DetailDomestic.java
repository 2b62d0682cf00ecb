/*
 * Reply wrapper that Jackson fills from a status string and a data payload holding the guide list.
 * It has no setters, so only deserialization sets the values.
 */
package com.jalrarex.chufaba.model.DetailDomestic;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonPropertyOrder({
        "status",
        "data"
})
public class DetailDomestic {

    // status is kept verbatim; callers decide what its values mean.
    @JsonProperty("status")
    private String status;
    @JsonProperty("data")
    private Data data;

    public DetailDomestic() {
    }

    @JsonProperty("status")
    public String getStatus() {
        return status;
    }

    @JsonProperty("data")
    public Data getData() {
        return data;
    }
}
