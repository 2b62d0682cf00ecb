/*
 * Fund payload read from JSON: a total, an image address, a link and the list of Log entries, all
 * exposed only through getters.
 */
package com.jalrarex.chufaba.model.FundModel;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.util.ArrayList;
import java.util.List;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonPropertyOrder({
        "sum",
        "image",
        "url",
        "logs"
})
public class Data {

    // sum is a Double, so fractions are kept and an absent key leaves it null. Nothing here checks
    // it against the sum of the log amounts.
    @JsonProperty("sum")
    private Double sum;
    @JsonProperty("image")
    private String image;
    @JsonProperty("url")
    private String url;
    // An empty list, not null, when logs is absent.
    @JsonProperty("logs")
    private List<Log> logs = new ArrayList<Log>();

    public Data() {
    }

    @JsonProperty("sum")
    public Double getSum() {
        return sum;
    }

    @JsonProperty("image")
    public String getImage() {
        return image;
    }

    @JsonProperty("url")
    public String getUrl() {
        return url;
    }

    @JsonProperty("logs")
    public List<Log> getLogs() {
        return logs;
    }
}
