/*
 * Carries status and error, the two fields a plain server reply has. Jackson reads them into
 * private fields that have no setters. Unknown keys are ignored, so replies with extra fields
 * still parse, and a missing key leaves its field null.
 */
package com.jalrarex.chufaba.model.baseEntity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

/**
 * A bare server reply: status "ok" or an error message.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonPropertyOrder({
        "status",
        "error"
})
public class BaseEntity {

    @JsonProperty("status")
    private String status;
    @JsonProperty("error")
    private String error;

    public BaseEntity() {
    }

    @JsonProperty("status")
    public String getStatus() {
        return status;
    }

    @JsonProperty("error")
    public String getError() {
        return error;
    }
}
