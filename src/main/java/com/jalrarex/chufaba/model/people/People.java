/*
 * Record with English first name and surname, a specification id and name, and a unit price.
 * Jackson maps it from snake_case JSON, and Android can pass it between components as a
 * Parcelable. JSON keys it does not declare go into a side map through the any-setter and come
 * back out through the any-getter. Parcel writing and reading use one fixed field order. Equality,
 * hashing and toString are computed by reflection over the instance fields.
 */
package com.jalrarex.chufaba.model.people;

import android.os.Parcel;
import android.os.Parcelable;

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
        "en_firstname",
        "en_surname",
        "specification_id",
        "specification_name",
        "unit_price"
})
public class People implements Parcelable {

    // Filled by setAdditionalProperty for each unrecognised JSON key, and serialized back through
    // getAdditionalProperties. @JsonIgnore keeps it from appearing as a nested
    // "additionalProperties" object. It is not written to the Parcel, so a copy rebuilt from a
    // Parcel starts with an empty map.
    @JsonIgnore
    private Map<String, Object> additionalProperties = new HashMap<String, Object>();
    @JsonProperty("en_firstname")
    private String enFirstname;
    @JsonProperty("en_surname")
    private String enSurname;
    @JsonProperty("specification_id")
    private String specificationId;
    @JsonProperty("specification_name")
    private String specificationName;
    @JsonProperty("unit_price")
    private Double unitPrice;

    /**
     * @return The unitPrice
     */
    @JsonProperty("unit_price")
    public Double getUnitPrice() {
        return unitPrice;
    }

    public People() {
    }

    // Reads fields in exactly the order writeToParcel writes them. Reordering either side alone
    // would put values into the wrong fields.
    protected People(Parcel in) {
        enFirstname = in.readString();
        enSurname = in.readString();
        specificationId = in.readString();
        specificationName = in.readString();
        // unitPrice is a boxed Double written with writeValue, so null survives the round trip.
        // readValue needs a class loader to rebuild it.
        unitPrice = (Double) in.readValue(Double.class.getClassLoader());
    }

    // Android uses this static factory to rebuild People objects and arrays from a Parcel. Being
    // static, it is not part of the reflective equals or hashCode.
    public static final Creator<People> CREATOR = new Creator<People>() {
        @Override
        public People createFromParcel(Parcel in) {
            return new People(in);
        }

        @Override
        public People[] newArray(int size) {
            return new People[size];
        }
    };

    /**
     * @param unitPrice The unitPrice
     */
    @JsonProperty("unit_price")
    public void setUnitPrice(Double unitPrice) {
        this.unitPrice = unitPrice;
    }

    /**
     * @return The enFirstname
     */
    @JsonProperty("en_firstname")
    public String getEnFirstname() {
        return enFirstname;
    }

    /**
     * @param enFirstname The en_firstname
     */
    @JsonProperty("en_firstname")
    public void setEnFirstname(String enFirstname) {
        this.enFirstname = enFirstname;
    }

    /**
     * @return The enSurname
     */
    @JsonProperty("en_surname")
    public String getEnSurname() {
        return enSurname;
    }

    /**
     * @param enSurname The en_surname
     */
    @JsonProperty("en_surname")
    public void setEnSurname(String enSurname) {
        this.enSurname = enSurname;
    }

    /**
     * @return The specificationId
     */
    @JsonProperty("specification_id")
    public String getSpecificationId() {
        return specificationId;
    }

    /**
     * @param specificationId The specification_id
     */
    @JsonProperty("specification_id")
    public void setSpecificationId(String specificationId) {
        this.specificationId = specificationId;
    }

    /**
     * @return The specificationName
     */
    @JsonProperty("specification_name")
    public String getSpecificationName() {
        return specificationName;
    }

    /**
     * @param specificationName The specification_name
     */
    @JsonProperty("specification_name")
    public void setSpecificationName(String specificationName) {
        this.specificationName = specificationName;
    }

    @Override
    public String toString() {
        // Reflection lists every instance field, including the additionalProperties map.
        return ToStringBuilder.reflectionToString(this);
    }

    @Override
    public int hashCode() {
        // Hashes all non-static, non-transient fields reflectively, so it stays consistent with
        // equals. Two objects that differ only in additionalProperties hash differently.
        return HashCodeBuilder.reflectionHashCode(this);
    }


    @Override
    public boolean equals(Object other) {
        // Compares every instance field reflectively, additionalProperties included. An object
        // rebuilt from a Parcel, whose map is empty, differs from a source that had extra keys.
        return EqualsBuilder.reflectionEquals(this, other);
    }

    @JsonAnyGetter
    public Map<String, Object> getAdditionalProperties() {
        return this.additionalProperties;
    }

    @JsonAnySetter
    public void setAdditionalProperty(String name, Object value) {
        this.additionalProperties.put(name, value);
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no special-content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order here is the contract that the Parcel constructor reads back: first name, surname,
        // specification id, specification name, price.
        dest.writeString(enFirstname);
        dest.writeString(enSurname);
        dest.writeString(specificationId);
        dest.writeString(specificationName);
        dest.writeValue(unitPrice);
    }
}
