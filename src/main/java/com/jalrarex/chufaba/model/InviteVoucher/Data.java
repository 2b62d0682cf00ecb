/*
 * Invite payload read from JSON: a link, an integer amount, three display texts and a list of User
 * entries. Jackson fills the fields through their annotations, and the class exposes them only
 * through getters.
 */
package com.jalrarex.chufaba.model.InviteVoucher;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.util.ArrayList;
import java.util.List;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonPropertyOrder({
        "url",
        "amount",
        "text1",
        "text2",
        "text3",
        "users"
})
public class Data {

    @JsonProperty("url")
    private String url;
    // Integer, so a missing amount stays null; unboxing it into an int would throw
    // NullPointerException.
    @JsonProperty("amount")
    private Integer amount;
    // text1 to text3 are plain strings taken as given; each may be null and is then left out when
    // the object is written.
    @JsonProperty("text1")
    private String text1;
    @JsonProperty("text2")
    private String text2;
    @JsonProperty("text3")
    private String text3;
    // Starts empty, so an invite without a users key gives an empty list that can be iterated
    // without a null check.
    @JsonProperty("users")
    private List<User> users = new ArrayList<User>();

    public Data() {
    }

    @JsonProperty("url")
    public String getUrl() {
        return url;
    }

    @JsonProperty("amount")
    public Integer getAmount() {
        return amount;
    }

    @JsonProperty("text1")
    public String getText1() {
        return text1;
    }

    @JsonProperty("text2")
    public String getText2() {
        return text2;
    }

    @JsonProperty("text3")
    public String getText3() {
        return text3;
    }

    @JsonProperty("users")
    public List<User> getUsers() {
        return users;
    }
}
