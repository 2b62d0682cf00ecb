/*
 * Jackson-mapped holder for a JSON object with a "status" string and a "dests" list of Destination
 * entries. Fields are written in the order status, then dests, and NON_NULL leaves out any
 * property whose value is null.
 */
package com.jalrarex.chufaba.model.indexBuy;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.util.ArrayList;
import java.util.List;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({
        "status",
        "dests"
})
public class MoreLocation {

    @JsonProperty("status")
    private String status;
    // Starts as an empty list, so a new instance serializes "dests" as [] rather than omitting it.
    // If setDests is given null, the key is dropped from the output.
    @JsonProperty("dests")
    private List<Destination> dests = new ArrayList<Destination>();

    /**
     * @return The status
     */
    @JsonProperty("status")
    public String getStatus() {
        return status;
    }

    /**
     * @param status The status
     */
    @JsonProperty("status")
    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * @return The dests
     */
    @JsonProperty("dests")
    public List<Destination> getDests() {
        return dests;
    }

    /**
     * @param dests The dests
     */
    @JsonProperty("dests")
    public void setDests(List<Destination> dests) {
        this.dests = dests;
    }

}
