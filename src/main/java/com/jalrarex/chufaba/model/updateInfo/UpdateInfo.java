/*
 * Wraps the update-check response, whose only bound key is data, holding a Data object. Any other
 * keys are ignored.
 */
package com.jalrarex.chufaba.model.updateInfo;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonPropertyOrder({
        "data"
})
public class UpdateInfo {

    // Null when the response has no data key, so callers must check it before reading versions.
    @JsonProperty("data")
    private Data data;

    public UpdateInfo() {
    }

    @JsonProperty("data")
    public Data getData() {
        return data;
    }
}
