/*
 * Binds one recommended entry: a link, its image URLs, and like and comment counts. It is
 * Parcelable so it can be nested inside User and copied across screens. The counts are boxed
 * Integers, and the Parcel code writes them with writeValue, which also writes a type tag, so a
 * null count survives the round trip and is not turned into zero.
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
 * Unknown keys are ignored and null fields are left out when serialised back to JSON.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonPropertyOrder({
        "url",
        "images",
        "likes",
        "comments"
})
public class RecommendPc implements Parcelable {

    @JsonProperty("url")
    private String url;
    // Empty by default, so a missing images key gives an empty list.
    @JsonProperty("images")
    private List<String> images = new ArrayList<String>();
    // Stays null when the JSON has no likes key; callers that unbox it must handle that case.
    @JsonProperty("likes")
    private Integer likes;
    @JsonProperty("comments")
    private Integer comments;

    public RecommendPc() {
    }

    @JsonProperty("url")
    public String getUrl() {
        return url;
    }

    @JsonProperty("images")
    public List<String> getImages() {
        return images;
    }

    @JsonProperty("likes")
    public Integer getLikes() {
        return likes;
    }

    @JsonProperty("comments")
    public Integer getComments() {
        return comments;
    }

    // Reads the fields in the order writeToParcel writes them.
    protected RecommendPc(Parcel in) {
        url = in.readString();
        // Must match writeStringList on the write side; the two calls share the same
        // count-then-strings layout.
        images = in.createStringArrayList();
        // readValue reads the type tag written by writeValue, so it returns null for a missing
        // count and a boxed Integer otherwise.
        likes = (Integer) in.readValue(Integer.class.getClassLoader());
        comments = (Integer) in.readValue(Integer.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(url);
        dest.writeStringList(images);
        // The order here (url, images, likes, comments) is the order the Parcel constructor reads
        // back.
        dest.writeValue(likes);
        dest.writeValue(comments);
    }

    public static final Parcelable.Creator<RecommendPc> CREATOR = new Parcelable.Creator<RecommendPc>() {
        @Override
        public RecommendPc createFromParcel(Parcel in) {
            return new RecommendPc(in);
        }

        @Override
        public RecommendPc[] newArray(int size) {
            return new RecommendPc[size];
        }
    };
}
