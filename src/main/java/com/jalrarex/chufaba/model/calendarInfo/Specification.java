/*
 * Jackson-mapped record of a specification id, minimum and maximum numbers and a price, all kept
 * as strings. Named JSON keys go to the typed fields, while any other key lands in
 * additionalProperties through the any-setter and is written back out by the any-getter. It is
 * also Parcelable, and toString, hashCode and equals are built by reflection over its fields.
 */
package com.jalrarex.chufaba.model.calendarInfo;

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

/**
 * NON_NULL leaves null fields out of written JSON, and the order puts the four known keys first in
 * output.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({ "specification_id", "min_num", "max_num", "price" })
public class Specification implements Parcelable {

	@JsonProperty("specification_id")
	private String specificationId;
	@JsonProperty("min_num")
	private String minNum;
	@JsonProperty("max_num")
	private String maxNum;
	@JsonProperty("price")
	private String price;
	// Not a JSON property itself; the any-getter and any-setter below carry its entries instead.
	@JsonIgnore
	private Map<String, Object> additionalProperties = new HashMap<String, Object>();

	/**
	 * No args constructor for use in serialization
	 * 
	 */
	public Specification() {}

	// Reads the four strings in the order writeToParcel writes them; additionalProperties is not
	// in the parcel, so a rebuilt object starts with an empty map.
	protected Specification(Parcel in) {
		specificationId = in.readString();
		minNum = in.readString();
		maxNum = in.readString();
		price = in.readString();
	}

	@JsonProperty("specification_id")
	public String getSpecificationId() {
		return specificationId;
	}

	@JsonProperty("specification_id")
	public void setSpecificationId(String specificationId) {
		this.specificationId = specificationId;
	}

	@JsonProperty("min_num")
	public String getMinNum() {
		return minNum;
	}

	@JsonProperty("min_num")
	public void setMinNum(String minNum) {
		this.minNum = minNum;
	}

	@JsonProperty("max_num")
	public String getMaxNum() {
		return maxNum;
	}

	@JsonProperty("max_num")
	public void setMaxNum(String maxNum) {
		this.maxNum = maxNum;
	}

	@JsonProperty("price")
	public String getPrice() {
		return price;
	}

	@JsonProperty("price")
	public void setPrice(String price) {
		this.price = price;
	}

	@Override
	public String toString() {
		return ToStringBuilder.reflectionToString(this);
	}

	// Reflection covers every field including additionalProperties, so objects with equal four
	// values but different extra keys differ; hashCode and equals agree because both use the same
	// fields.
	@Override
	public int  hashCode() {
		return HashCodeBuilder.reflectionHashCode(this);
	}

	@Override
	public boolean  equals(final Object  other) {
		return EqualsBuilder.reflectionEquals(this, other);
	}

	@JsonAnyGetter
	public Map<String, Object> getAdditionalProperties() {
		return this.additionalProperties;
	}

	@JsonAnySetter
	public void setAdditionalProperty(String name, Object value) {
		// A repeated key replaces the earlier value, since this is a plain HashMap put.
		this.additionalProperties.put(name, value);
	}

	public static final Creator<Specification> CREATOR = new Creator<Specification>() {
		public Specification createFromParcel(Parcel in) {
			return new Specification(in);
		}

		public Specification[] newArray(int size) {
			return new Specification[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(specificationId);
		dest.writeString(minNum);
		dest.writeString(maxNum);
		dest.writeString(price);
	}

}
