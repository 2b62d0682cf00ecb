/*
 * Holds the name and avatar of an invited user, filled by Jackson from the object under the user
 * key of User.
 */
package com.jalrarex.chufaba.model.InviteVoucher;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

/**
 * Unknown keys are skipped on reading, and null fields are left out when writing.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonPropertyOrder({
        "name",
        "avatar"
})
public class User_ {

    @JsonProperty("name")
    private String name;
    @JsonProperty("avatar")
    private String avatar;

    public User_() {
    }

    @JsonProperty("name")
    public String getName() {
        return name;
    }

    @JsonProperty("avatar")
    public String getAvatar() {
        return avatar;
    }
}
