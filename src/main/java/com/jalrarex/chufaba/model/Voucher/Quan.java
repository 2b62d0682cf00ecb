/*
 * A voucher entry read from JSON by Jackson and passed on through an Android Parcel. Every field
 * keeps its parsed value except status, whose setter lets code change it afterwards. The five
 * boxed fields go through writeValue so that nulls survive, and the three strings follow them; the
 * parcel constructor reads in that same sequence.
 */
package com.jalrarex.chufaba.model.Voucher;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

/**
 * A voucher: amount off an order of at least limit. status 0 is usable; other values are shown
 * greyed.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonPropertyOrder({
        "id",
        "amount",
        "limit",
        "status",
        "category_valid",
        "category",
        "reason",
        "expire"
})
public class Quan implements Parcelable {

    @JsonProperty("id")
    private Integer id;
    @JsonProperty("amount")
    private Integer amount;
    @JsonProperty("limit")
    private Integer limit;
    @JsonProperty("status")
    private Integer status;
    // A boxed Boolean, so callers see three states: true, false, and null when the key is absent.
    @JsonProperty("category_valid")
    private Boolean categoryValid;
    @JsonProperty("category")
    private String category;
    @JsonProperty("reason")
    private String reason;
    @JsonProperty("expire")
    private String expire;

    public Quan() {
    }

    @JsonProperty("id")
    public Integer getId() {
        return id;
    }

    @JsonProperty("amount")
    public Integer getAmount() {
        return amount;
    }

    @JsonProperty("limit")
    public Integer getLimit() {
        return limit;
    }

    @JsonProperty("status")
    public Integer getStatus() {
        return status;
    }

    // The only setter in the class. It carries the same key as the getter, so reading and writing
    // JSON both use status.
    @JsonProperty("status")
    public void setStatus(Integer status) {
        this.status = status;
    }

    @JsonProperty("category_valid")
    public Boolean getCategoryValid() {
        return categoryValid;
    }

    @JsonProperty("category")
    public String getCategory() {
        return category;
    }

    @JsonProperty("reason")
    public String getReason() {
        return reason;
    }

    @JsonProperty("expire")
    public String getExpire() {
        return expire;
    }

    // Reads the fields in the order writeToParcel writes them.
    protected Quan(Parcel in) {
        id = (Integer) in.readValue(Integer.class.getClassLoader());
        amount = (Integer) in.readValue(Integer.class.getClassLoader());
        limit = (Integer) in.readValue(Integer.class.getClassLoader());
        status = (Integer) in.readValue(Integer.class.getClassLoader());
        // The class loader argument matters only for parcelable or serializable values; a Boolean,
        // like the Integers above, is read back from its type tag.
        categoryValid = (Boolean) in.readValue(Boolean.class.getClassLoader());
        category = in.readString();
        reason = in.readString();
        expire = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    // Writes five tagged values and then three strings. With amount 50 and limit 200, a round trip
    // yields 50 and 200 again, and a null categoryValid comes back as null.
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(id);
        dest.writeValue(amount);
        dest.writeValue(limit);
        dest.writeValue(status);
        dest.writeValue(categoryValid);
        dest.writeString(category);
        dest.writeString(reason);
        dest.writeString(expire);
    }

    // Android finds this by the name CREATOR when rebuilding a Quan, so the field must keep that
    // name and stay public and static.
    public static final Parcelable.Creator<Quan> CREATOR = new Parcelable.Creator<Quan>() {
        @Override
        public Quan createFromParcel(Parcel in) {
            return new Quan(in);
        }

        @Override
        public Quan[] newArray(int size) {
            return new Quan[size];
        }
    };
}
