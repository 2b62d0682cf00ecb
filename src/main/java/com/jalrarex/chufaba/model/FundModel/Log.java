/*
 * Holds one fund entry read from JSON. date is kept as the raw string and is not parsed, so its
 * format is whatever the JSON sends.
 */
package com.jalrarex.chufaba.model.FundModel;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

/**
 * One entry of the fund: a positive amount is income, a negative one spending.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonPropertyOrder({
        "date",
        "reason",
        "amount"
})
public class Log {

    @JsonProperty("date")
    private String date;
    @JsonProperty("reason")
    private String reason;
    // A Double, so fractional amounts keep their decimals: 12.5 stays 12.5 rather than being cut
    // to 12. It is null when the key is missing.
    @JsonProperty("amount")
    private Double amount;

    public Log() {
    }

    @JsonProperty("date")
    public String getDate() {
        return date;
    }

    @JsonProperty("reason")
    public String getReason() {
        return reason;
    }

    @JsonProperty("amount")
    public Double getAmount() {
        return amount;
    }
}
