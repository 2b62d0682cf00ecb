/*
 * Describes one date range as read from JSON. It holds the start and end dates as the raw strings,
 * the id of the default specification, and the Specification list for that range. Nothing here
 * parses the dates, compares them, or looks up the default id in the list.
 */
package com.jalrarex.chufaba.model.calendarInfo;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.util.ArrayList;
import java.util.List;

/**
 * A date range (inclusive, "yyyy-MM-dd") and the specifications sold in it.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonPropertyOrder({
        "start_date",
        "end_date",
        "default_specification_id",
        "specifications"
})
public class Datum {

    @JsonProperty("start_date")
    private String startDate;
    @JsonProperty("end_date")
    private String endDate;
    @JsonProperty("default_specification_id")
    private String defaultSpecificationId;
    // Starts empty, so a range with no specifications key gives an empty list rather than null.
    @JsonProperty("specifications")
    private List<Specification> specifications = new ArrayList<Specification>();

    public Datum() {
    }

    @JsonProperty("start_date")
    public String getStartDate() {
        return startDate;
    }

    @JsonProperty("end_date")
    public String getEndDate() {
        return endDate;
    }

    @JsonProperty("default_specification_id")
    public String getDefaultSpecificationId() {
        return defaultSpecificationId;
    }

    @JsonProperty("specifications")
    public List<Specification> getSpecifications() {
        return specifications;
    }
}
