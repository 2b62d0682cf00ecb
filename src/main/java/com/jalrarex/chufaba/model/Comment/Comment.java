/*
 * Holds one comment as Jackson reads it from JSON or writes it back, each field bound to the
 * snake_case key named in its annotation. Keys the class does not declare are skipped on reading,
 * fields that are null are left out on writing, and the keys that are written follow the listed
 * order. The from fields describe the author, and the to fields are filled only when the JSON
 * carries them.
 */
package com.jalrarex.chufaba.model.Comment;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

/**
 * A comment on a place comment; the to_ fields name the user it answers, if any.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonPropertyOrder({
        "id",
        "content",
        "time",
        "from_id",
        "from_name",
        "from_avatar",
        "from_vip",
        "to_id",
        "to_name",
        "to_avatar"
})
public class Comment {

    // Every field uses a boxed type, so a key missing from the JSON stays null and, because of
    // NON_NULL, is then dropped when the object is written back out.
    @JsonProperty("id")
    private Integer id;
    @JsonProperty("content")
    private String content;
    @JsonProperty("time")
    private String time;
    @JsonProperty("from_id")
    private Integer fromId;
    @JsonProperty("from_name")
    private String fromName;
    @JsonProperty("from_avatar")
    private String fromAvatar;
    // Boolean rather than boolean: null means the key was absent, which is kept apart from false
    // and is not written out.
    @JsonProperty("from_vip")
    private Boolean fromVip;
    // A comment that answers no one leaves to_id, to_name and to_avatar null, so all three are
    // then left out of the output.
    @JsonProperty("to_id")
    private Integer toId;
    @JsonProperty("to_name")
    private String toName;
    @JsonProperty("to_avatar")
    private String toAvatar;

    public Comment() {
    }

    @JsonProperty("id")
    public Integer getId() {
        return id;
    }

    @JsonProperty("id")
    public void setId(Integer id) {
        this.id = id;
    }

    @JsonProperty("content")
    public String getContent() {
        return content;
    }

    @JsonProperty("content")
    public void setContent(String content) {
        this.content = content;
    }

    // time has no setter, so Jackson fills it through the annotated private field and other code
    // cannot change it after reading.
    @JsonProperty("time")
    public String getTime() {
        return time;
    }

    @JsonProperty("from_id")
    public Integer getFromId() {
        return fromId;
    }

    @JsonProperty("from_id")
    public void setFromId(Integer fromId) {
        this.fromId = fromId;
    }

    @JsonProperty("from_name")
    public String getFromName() {
        return fromName;
    }

    @JsonProperty("from_name")
    public void setFromName(String fromName) {
        this.fromName = fromName;
    }

    @JsonProperty("from_avatar")
    public String getFromAvatar() {
        return fromAvatar;
    }

    @JsonProperty("from_avatar")
    public void setFromAvatar(String fromAvatar) {
        this.fromAvatar = fromAvatar;
    }

    @JsonProperty("from_vip")
    public Boolean getFromVip() {
        return fromVip;
    }

    @JsonProperty("from_vip")
    public void setFromVip(Boolean fromVip) {
        this.fromVip = fromVip;
    }

    @JsonProperty("to_id")
    public Integer getToId() {
        return toId;
    }

    @JsonProperty("to_id")
    public void setToId(Integer toId) {
        this.toId = toId;
    }

    @JsonProperty("to_name")
    public String getToName() {
        return toName;
    }

    @JsonProperty("to_name")
    public void setToName(String toName) {
        this.toName = toName;
    }

    @JsonProperty("to_avatar")
    public String getToAvatar() {
        return toAvatar;
    }

    @JsonProperty("to_avatar")
    public void setToAvatar(String toAvatar) {
        this.toAvatar = toAvatar;
    }
}
