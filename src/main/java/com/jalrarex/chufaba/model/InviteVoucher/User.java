/*
 * Maps one invited-user entry: a nested user object with name and avatar, plus the buy and amount
 * numbers. Jackson reads them into private fields through the no-argument constructor.
 */
package com.jalrarex.chufaba.model.InviteVoucher;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

/**
 * An invited user; buy is non-zero once they have spent, which earns the reward amount.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonPropertyOrder({
        "user",
        "buy",
        "amount"
})
public class User {

    @JsonProperty("user")
    private User_ user;
    // Boxed Integer, so getBuy returns null rather than 0 when the key is absent, and callers must
    // check before unboxing.
    @JsonProperty("buy")
    private Integer buy;
    @JsonProperty("amount")
    private Integer amount;

    public User() {
    }

    @JsonProperty("user")
    public User_ getUser() {
        return user;
    }

    @JsonProperty("buy")
    public Integer getBuy() {
        return buy;
    }

    @JsonProperty("amount")
    public Integer getAmount() {
        return amount;
    }
}
