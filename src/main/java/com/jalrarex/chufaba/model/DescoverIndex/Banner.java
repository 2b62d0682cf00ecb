/*
 * Holds one banner record that Jackson binds from JSON and that Android components pass as a
 * Parcelable. Jackson creates it through the public no-arg constructor and fills each field
 * through its annotated setter. Any JSON key with no matching property goes through the any-setter
 * into additionalProperties and comes back out through the any-getter. The Parcel constructor and
 * writeToParcel carry the twenty-two typed fields in one fixed sequence, and both must keep that
 * sequence in step. Null values survive both paths: NON_NULL drops them from JSON output, and the
 * parcel keeps them as null.
 */
package com.jalrarex.chufaba.model.DescoverIndex;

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
 * With NON_NULL, Jackson leaves any null property out of the JSON it writes. The order list fixes
 * output order; actionType and actionUrl are not listed, so they are written after the listed
 * keys.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({
        "action",
        "action_name",
        "action_type",
        "action_url",
        "comments",
        "id",
        "image1",
        "image2",
        "intro",
        "name",
        "share",
        "share_image",
        "share_text",
        "share_title",
        "url",
        "banner_type",
        "type",
        "event_url",
        "hasHot",
        "res_type"
})
public class Banner implements Parcelable {

    // Boolean and Integer fields are boxed so that a key missing from the JSON stays null rather
    // than becoming false or 0, which lets NON_NULL omit it again on output.
    @JsonProperty("action")
    private Boolean action;

    // The Java name is action_uame, but the JSON key on the field, getter and setter alike is
    // action_name.
    @JsonProperty("action_name")
    private String action_uame;

    @JsonProperty("action_type")
    private Integer action_type;

    @JsonProperty("action_url")
    private String action_url;

    // action_type and actionType are separate properties bound to different JSON keys; Jackson
    // fills only the one the input carries and the other stays null.
    @JsonProperty("actionType")
    private Integer actionType;

    // actionUrl likewise sits beside action_url under its own key, and each is parcelled
    // separately.
    @JsonProperty("actionUrl")
    private String actionUrl;

    @JsonProperty("comments")
    private Boolean comments;

    @JsonProperty("id")
    private Integer id;

    @JsonProperty("image1")
    private String image1;

    @JsonProperty("image2")
    private String image2;

    @JsonProperty("intro")
    private String intro;

    @JsonProperty("name")
    private String name;

    @JsonProperty("share")
    private Boolean share;

    @JsonProperty("share_image")
    private String shareImage;

    @JsonProperty("share_text")
    private String shareText;

    @JsonProperty("share_title")
    private String shareTitle;

    @JsonProperty("url")
    private String url;

    @JsonProperty("banner_type")
    private Integer bannerType;

    @JsonProperty("type")
    private Integer type;

    @JsonProperty("event_url")
    private String eventUrl;

    @JsonProperty("hasHot")
    private Boolean hasHot;

    @JsonProperty("res_type")
    private Integer resType;

    // Holds JSON keys that match no declared property, keyed by name. It starts empty, is never
    // replaced and is not written to the parcel, so a banner rebuilt through CREATOR has an empty
    // map.
    @JsonIgnore
    private Map<String, Object> additionalProperties = new HashMap<String, Object>();

    // Jackson needs this no-arg constructor to create the instance before calling the setters; the
    // Parcel path uses the protected constructor instead.
    public Banner() {
    }

    /**
     * @return The action
     */
    @JsonProperty("action")
    public Boolean getAction() {
        return action;
    }

    @JsonProperty("action_name")
    public String getAction_uame() {
        return action_uame;
    }

    @JsonProperty("action_name")
    public void setAction_uame(String action_uame) {
        this.action_uame = action_uame;
    }

    @JsonProperty("action_type")
    public Integer getAction_type() {
        return action_type;
    }

    @JsonProperty("action_type")
    public void setAction_type(Integer action_type) {
        this.action_type = action_type;
    }

    @JsonProperty("action_url")
    public String getAction_url() {
        return action_url;
    }

    @JsonProperty("action_url")
    public void setAction_url(String action_url) {
        this.action_url = action_url;
    }

    @JsonProperty("actionType")
    public Integer getActionType() {
        return actionType;
    }

    @JsonProperty("actionType")
    public void setActionType(Integer actionType) {
        this.actionType = actionType;
    }

    @JsonProperty("actionUrl")
    public String getActionUrl() {
        return actionUrl;
    }

    @JsonProperty("actionUrl")
    public void setActionUrl(String actionUrl) {
        this.actionUrl = actionUrl;
    }

    /**
     * @param action The action
     */
    @JsonProperty("action")
    public void setAction(Boolean action) {
        this.action = action;
    }

    /**
     * @return The comments
     */
    @JsonProperty("comments")
    public Boolean getComments() {
        return comments;
    }

    /**
     * @param comments The comments
     */
    @JsonProperty("comments")
    public void setComments(Boolean comments) {
        this.comments = comments;
    }

    /**
     * @return The id
     */
    @JsonProperty("id")
    public Integer getId() {
        return id;
    }

    /**
     * @param id The id
     */
    @JsonProperty("id")
    public void setId(Integer id) {
        this.id = id;
    }

    /**
     * @return The image1
     */
    @JsonProperty("image1")
    public String getImage1() {
        return image1;
    }

    /**
     * @param image1 The image1
     */
    @JsonProperty("image1")
    public void setImage1(String image1) {
        this.image1 = image1;
    }

    /**
     * @return The image2
     */
    @JsonProperty("image2")
    public String getImage2() {
        return image2;
    }

    /**
     * @param image2 The image2
     */
    @JsonProperty("image2")
    public void setImage2(String image2) {
        this.image2 = image2;
    }

    /**
     * @return The intro
     */
    @JsonProperty("intro")
    public String getIntro() {
        return intro;
    }

    /**
     * @param intro The intro
     */
    @JsonProperty("intro")
    public void setIntro(String intro) {
        this.intro = intro;
    }

    /**
     * @return The name
     */
    @JsonProperty("name")
    public String getName() {
        return name;
    }

    /**
     * @param name The name
     */
    @JsonProperty("name")
    public void setName(String name) {
        this.name = name;
    }

    /**
     * @return The share
     */
    @JsonProperty("share")
    public Boolean getShare() {
        return share;
    }

    /**
     * @param share The share
     */
    @JsonProperty("share")
    public void setShare(Boolean share) {
        this.share = share;
    }

    /**
     * @return The shareImage
     */
    @JsonProperty("share_image")
    public String getShareImage() {
        return shareImage;
    }

    /**
     * @param shareImage The share_image
     */
    @JsonProperty("share_image")
    public void setShareImage(String shareImage) {
        this.shareImage = shareImage;
    }

    /**
     * @return The shareText
     */
    @JsonProperty("share_text")
    public String getShareText() {
        return shareText;
    }

    /**
     * @param shareText The share_text
     */
    @JsonProperty("share_text")
    public void setShareText(String shareText) {
        this.shareText = shareText;
    }

    /**
     * @return The shareTitle
     */
    @JsonProperty("share_title")
    public String getShareTitle() {
        return shareTitle;
    }

    /**
     * @param shareTitle The share_title
     */
    @JsonProperty("share_title")
    public void setShareTitle(String shareTitle) {
        this.shareTitle = shareTitle;
    }

    /**
     * @return The url
     */
    @JsonProperty("url")
    public String getUrl() {
        return url;
    }

    /**
     * @param url The url
     */
    @JsonProperty("url")
    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * @return The bannerType
     */
    @JsonProperty("banner_type")
    public Integer getBannerType() {
        return bannerType;
    }

    /**
     * @param bannerType The banner_type
     */
    @JsonProperty("banner_type")
    public void setBannerType(Integer bannerType) {
        this.bannerType = bannerType;
    }

    /**
     * @return The type
     */
    @JsonProperty("type")
    public Integer getType() {
        return type;
    }

    /**
     * @param type The type
     */
    @JsonProperty("type")
    public void setType(Integer type) {
        this.type = type;
    }

    /**
     * @return The eventUrl
     */
    @JsonProperty("event_url")
    public String getEventUrl() {
        return eventUrl;
    }

    /**
     * @param eventUrl The event_url
     */
    @JsonProperty("event_url")
    public void setEventUrl(String eventUrl) {
        this.eventUrl = eventUrl;
    }

    /**
     * @return The hasHot
     */
    @JsonProperty("hasHot")
    public Boolean getHasHot() {
        return hasHot;
    }

    /**
     * @param hasHot The hasHot
     */
    @JsonProperty("hasHot")
    public void setHasHot(Boolean hasHot) {
        this.hasHot = hasHot;
    }

    /**
     * @return The resType
     */
    @JsonProperty("res_type")
    public Integer getResType() {
        return resType;
    }

    /**
     * @param resType The res_type
     */
    @JsonProperty("res_type")
    public void setResType(Integer resType) {
        this.resType = resType;
    }

    @Override
    public String toString() {
        // Lists every field by reflection, additionalProperties included, so adding a field
        // changes the output without further edits.
        return ToStringBuilder.reflectionToString(this);
    }

    @Override
    public int hashCode() {
        // Hashes the non-static, non-transient fields by reflection, the same set that equals
        // compares, so the two stay consistent when fields are added.
        return HashCodeBuilder.reflectionHashCode(this);
    }

    @Override
    public boolean equals(Object other) {
        // Equal only when each field of other, additionalProperties included, equals the matching
        // field here; two null boxed fields count as equal, and a null other gives false.
        return EqualsBuilder.reflectionEquals(this, other);
    }

    @JsonAnyGetter
    public Map<String, Object> getAdditionalProperties() {
        // Returns the field itself, so a caller that edits the map changes this banner and its
        // next JSON output.
        return this.additionalProperties;
    }

    @JsonAnySetter
    public void setAdditionalProperty(String name, Object value) {
        // Jackson calls this once per unknown key; a repeated key overwrites the earlier value, as
        // HashMap.put does.
        this.additionalProperties.put(name, value);
    }

    /*------------------  序列化部分   -----------------*/
    protected Banner(Parcel in) {
        // Reads in exactly the order writeToParcel writes, so the five action fields come last
        // here although they are declared near the top. readValue gives back null where writeValue
        // stored null, so boxed fields keep their nulls.
        action = (Boolean) in.readValue(Boolean.class.getClassLoader());
        comments = (Boolean) in.readValue(Boolean.class.getClassLoader());
        id = (Integer) in.readValue(Integer.class.getClassLoader());
        image1 = in.readString();
        image2 = in.readString();
        intro = in.readString();
        name = in.readString();
        share = (Boolean) in.readValue(Boolean.class.getClassLoader());
        shareImage = in.readString();
        shareText = in.readString();
        shareTitle = in.readString();
        url = in.readString();
        bannerType = (Integer) in.readValue(Integer.class.getClassLoader());
        type = (Integer) in.readValue(Integer.class.getClassLoader());
        eventUrl = in.readString();
        hasHot = (Boolean) in.readValue(Boolean.class.getClassLoader());
        resType = (Integer) in.readValue(Integer.class.getClassLoader());
        action_uame = in.readString();
        action_type = (Integer) in.readValue(Integer.class.getClassLoader());
        action_url = in.readString();
        actionType = (Integer) in.readValue(Integer.class.getClassLoader());
        actionUrl = in.readString();
    }

    @Override
    public int describeContents() {
        // Returns 0 because no file descriptors are written into the parcel.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Any change here must be mirrored in the Parcel constructor: adding, dropping or moving
        // one write shifts every later read onto the wrong field. writeValue is used for the boxed
        // types so that null can be stored.
        dest.writeValue(action);
        dest.writeValue(comments);
        dest.writeValue(id);
        dest.writeString(image1);
        dest.writeString(image2);
        dest.writeString(intro);
        dest.writeString(name);
        dest.writeValue(share);
        dest.writeString(shareImage);
        dest.writeString(shareText);
        dest.writeString(shareTitle);
        dest.writeString(url);
        dest.writeValue(bannerType);
        dest.writeValue(type);
        dest.writeString(eventUrl);
        dest.writeValue(hasHot);
        dest.writeValue(resType);
        // The five action fields are written last, matching the tail of the Parcel constructor.
        dest.writeString(action_uame);
        dest.writeValue(action_type);
        dest.writeString(action_url);
        dest.writeValue(actionType);
        dest.writeString(actionUrl);
    }

    // Android calls createFromParcel to rebuild a banner and newArray to size arrays when a list
    // or array of banners is unparcelled.
    public static final Parcelable.Creator<Banner> CREATOR = new Parcelable.Creator<Banner>() {
        @Override
        public Banner createFromParcel(Parcel in) {
            return new Banner(in);
        }

        @Override
        public Banner[] newArray(int size) {
            return new Banner[size];
        }
    };
}
