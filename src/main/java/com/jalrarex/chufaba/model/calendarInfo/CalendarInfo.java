/*
 * Reads a reply's data array into a list of Datum ranges through Jackson. The list starts empty,
 * so a reply without the key gives no ranges instead of null. An explicit null in the JSON still
 * sets it to null.
 */
package com.jalrarex.chufaba.model.calendarInfo;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.util.ArrayList;
import java.util.List;

/**
 * The prices of a combo, by date range.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonPropertyOrder({
        "data"
})
public class CalendarInfo {

    @JsonProperty("data")
    private List<Datum> data = new ArrayList<Datum>();

    public CalendarInfo() {
    }

    @JsonProperty("data")
    public List<Datum> getData() {
        return data;
    }
}
