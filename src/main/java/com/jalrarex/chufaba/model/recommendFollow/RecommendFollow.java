/*
 * Binds a response that holds only a list of recommended users, and makes it Parcelable so the
 * whole list can be handed to another screen. Each User in turn carries its own list of
 * RecommendPc entries, so parcelling this object writes the full tree.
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
 * Unknown JSON keys are skipped, so new server fields do not break parsing.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonPropertyOrder({
        "users"
})
public class RecommendFollow implements Parcelable {

    // Defaults to an empty list when the response has no users key.
    @JsonProperty("users")
    private List<User> users = new ArrayList<User>();

    public RecommendFollow() {
    }

    @JsonProperty("users")
    public List<User> getUsers() {
        return users;
    }

    // Reads the fields in the order writeToParcel writes them.
    protected RecommendFollow(Parcel in) {
        // User.CREATOR must mirror User.writeToParcel field for field, or every user after the
        // first is read out of step.
        users = in.createTypedArrayList(User.CREATOR);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(users);
    }

    public static final Parcelable.Creator<RecommendFollow> CREATOR = new Parcelable.Creator<RecommendFollow>() {
        @Override
        public RecommendFollow createFromParcel(Parcel in) {
            return new RecommendFollow(in);
        }

        @Override
        public RecommendFollow[] newArray(int size) {
            return new RecommendFollow[size];
        }
    };
}
