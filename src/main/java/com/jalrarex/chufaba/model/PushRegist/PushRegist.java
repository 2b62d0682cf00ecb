/*
 * Reads a single id from JSON with Jackson, which sets the private field directly because there is
 * no setter, and ignores any other keys.
 */
package com.jalrarex.chufaba.model.PushRegist;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

/**
 * The push installation this device is registered as.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonPropertyOrder({
        "id"
})
public class PushRegist {

    // Boxed, so a missing id stays null.
    @JsonProperty("id")
    private Integer id;

    public PushRegist() {
    }

    @JsonProperty("id")
    public Integer getId() {
        return id;
    }
}
