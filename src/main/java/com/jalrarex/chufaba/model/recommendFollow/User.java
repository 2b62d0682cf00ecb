/*
 * Binds one recommended user from JSON and makes it Parcelable so it can be passed between screens
 * along with its nested RecommendPc list. Every field is read only, except the follow flag, which
 * also has a setter so a screen can change it in place after a follow or unfollow. The Parcel
 * constructor and writeToParcel share a fixed field order, and the nested entries are parcelled
 * through RecommendPc.CREATOR. That order must stay in step on both sides.
 */
package com.jalrarex.chufaba.model.recommendFollow;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.util.ArrayList;
import java.util.List;

/**
 * A user recommended to follow, with some of their place comments.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonPropertyOrder({
        "id",
        "name",
        "avatar",
        "intro",
        "is_followed",
        "recommend_pcs"
})
public class User implements Parcelable {

    // Boxed, so it is null when the key is missing.
    @JsonProperty("id")
    private Integer id;
    @JsonProperty("name")
    private String name;
    @JsonProperty("avatar")
    private String avatar;
    @JsonProperty("intro")
    private String intro;
    // Boxed, so there are three states: true, false, or null when the server leaves the key out.
    @JsonProperty("is_followed")
    private Boolean isFollowed;
    @JsonProperty("recommend_pcs")
    private List<RecommendPc> recommendPcs = new ArrayList<RecommendPc>();

    public User() {
    }

    @JsonProperty("id")
    public Integer getId() {
        return id;
    }

    @JsonProperty("name")
    public String getName() {
        return name;
    }

    @JsonProperty("avatar")
    public String getAvatar() {
        return avatar;
    }

    @JsonProperty("intro")
    public String getIntro() {
        return intro;
    }

    @JsonProperty("is_followed")
    public Boolean getIsFollowed() {
        return isFollowed;
    }

    // The only mutator in the class. The annotation lets Jackson use it when reading is_followed,
    // and screens can flip the flag locally without building a new object.
    @JsonProperty("is_followed")
    public void setIsFollowed(Boolean isFollowed) {
        this.isFollowed = isFollowed;
    }

    @JsonProperty("recommend_pcs")
    public List<RecommendPc> getRecommendPcs() {
        return recommendPcs;
    }

    // Reads the fields in the order writeToParcel writes them.
    protected User(Parcel in) {
        // readValue keeps a null id as null; writeValue on the write side adds the type tag this
        // relies on.
        id = (Integer) in.readValue(Integer.class.getClassLoader());
        name = in.readString();
        avatar = in.readString();
        intro = in.readString();
        // Same tag-based read as id, so a null follow state stays null after parcelling.
        isFollowed = (Boolean) in.readValue(Boolean.class.getClassLoader());
        // Reads the nested list last, matching writeTypedList at the end of writeToParcel;
        // inserting a field between them on only one side would corrupt the read.
        recommendPcs = in.createTypedArrayList(RecommendPc.CREATOR);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(id);
        dest.writeString(name);
        dest.writeString(avatar);
        dest.writeString(intro);
        dest.writeValue(isFollowed);
        dest.writeTypedList(recommendPcs);
    }

    public static final Parcelable.Creator<User> CREATOR = new Parcelable.Creator<User>() {
        @Override
        public User createFromParcel(Parcel in) {
            return new User(in);
        }

        @Override
        public User[] newArray(int size) {
            return new User[size];
        }
    };
}
