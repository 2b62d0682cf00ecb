/*
 * Binds a JSON object with domestic and abroad keys to two typed parts, using Jackson. Each part
 * is set through its annotated setter, and any other key goes to additionalProperties, which the
 * any-getter writes back out. NON_NULL leaves a missing part out when serializing, and equality,
 * hashing and the string form all walk the fields by reflection.
 */
package com.jalrarex.chufaba.model.Destination;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.builder.ToStringBuilder;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({
        "domestic",
        "abroad"
})
public class Data {

    @JsonProperty("domestic")
    private Domestic domestic;
    @JsonProperty("abroad")
    private Abroad abroad;
    // Catches JSON keys other than domestic and abroad; it starts empty and is never replaced, so
    // it is never null.
    @JsonIgnore
    private Map<String, Object> additionalProperties = new HashMap<String, Object>();

    /**
     *
     * @return
     * The domestic
     */
    @JsonProperty("domestic")
    public Domestic getDomestic() {
        return domestic;
    }

    /**
     *
     * @param domestic
     * The domestic
     */
    @JsonProperty("domestic")
    public void setDomestic(Domestic domestic) {
        this.domestic = domestic;
    }

    /**
     *
     * @return
     * The abroad
     */
    @JsonProperty("abroad")
    public Abroad getAbroad() {
        return abroad;
    }

    /**
     *
     * @param abroad
     * The abroad
     */
    @JsonProperty("abroad")
    public void setAbroad(Abroad abroad) {
        this.abroad = abroad;
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this);
    }

    @Override
    public int hashCode() {
        return HashCodeBuilder.reflectionHashCode(this);
    }

    @Override
    public boolean equals(Object other) {
        // Compares domestic, abroad and additionalProperties by reflection, so the result also
        // depends on how Domestic and Abroad define equals.
        return EqualsBuilder.reflectionEquals(this, other);
    }

    @JsonAnyGetter
    public Map<String, Object> getAdditionalProperties() {
        // Returns the live map, so edits by a caller show up in the next JSON output.
        return this.additionalProperties;
    }

    @JsonAnySetter
    public void setAdditionalProperty(String name, Object value) {
        // Jackson calls this for each unmatched key; a repeated key keeps the last value.
        this.additionalProperties.put(name, value);
    }

}
