/*
 * Maps one liking user to an id and avatar, read from JSON by Jackson through the no-argument
 * constructor and the annotated private fields.
 */
package com.jalrarex.chufaba.model.LikesUser;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonPropertyOrder({
        "id",
        "avatar"
})
public class LikesUser {

    // Integer rather than int, so a missing id stays null instead of becoming 0.
    @JsonProperty("id")
    private Integer id;
    @JsonProperty("avatar")
    private String avatar;

    public LikesUser() {
    }

    @JsonProperty("id")
    public Integer getId() {
        return id;
    }

    @JsonProperty("avatar")
    public String getAvatar() {
        return avatar;
    }
}
