/*
 * Holds a charge's orderInfo string and binds it to JSON with Jackson. The known orderInfo
 * property maps to the field. The any-setter sends every other incoming JSON property into
 * additionalProperties, and the any-getter writes those properties back out beside orderInfo. Null
 * values are left out of the output. toString, hashCode and equals are built by reflection over
 * the instance fields, so the extra properties count toward equality as well.
 */
package com.jalrarex.chufaba.model.getCharge;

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
    "orderInfo"
})
public class Alipay {

    @JsonProperty("orderInfo")
    private String orderInfo;
    @JsonIgnore
    private Map<String, Object> additionalProperties = new HashMap<String, Object>();

    /**
     * 
     * @return
     *     The orderInfo
     */
    @JsonProperty("orderInfo")
    public String getOrderInfo() {
        return orderInfo;
    }

    /**
     * 
     * @param orderInfo
     *     The orderInfo
     */
    @JsonProperty("orderInfo")
    public void setOrderInfo(String orderInfo) {
        this.orderInfo = orderInfo;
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
        // Two instances are equal only when both orderInfo and the additional-property maps match.
        // hashCode uses the same fields, so the two methods stay consistent.
        return EqualsBuilder.reflectionEquals(this, other);
    }

    @JsonAnyGetter
    public Map<String, Object> getAdditionalProperties() {
        return this.additionalProperties;
    }

    @JsonAnySetter
    public void setAdditionalProperty(String name, Object value) {
        // Setting a name that is already present replaces its earlier value.
        this.additionalProperties.put(name, value);
    }

}
