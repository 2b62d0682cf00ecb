/*
 * Pairs a journal with its author as the payload of a PoiJournal feed entry. Both members are
 * Parcelable themselves, so writeToParcel delegates to each in turn. The Parcel constructor reads
 * them back in the same order, user before journal.
 */
package com.jalrarex.chufaba.model.PoiJournal;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonPropertyOrder({
        "user",
        "journal"
})
public class Payload implements Parcelable {

    // This User_ is the journal author, a separate type from the User that PoiJournal holds.
    @JsonProperty("user")
    private User_ user;
    @JsonProperty("journal")
    private Journal journal;

    public Payload() {
    }

    @JsonProperty("user")
    public User_ getUser() {
        return user;
    }

    @JsonProperty("journal")
    public Journal getJournal() {
        return journal;
    }

    // Reads the fields in the order writeToParcel writes them.
    protected Payload(Parcel in) {
        // Each class loader lets readParcelable locate that type's CREATOR.
        user = in.readParcelable(User_.class.getClassLoader());
        journal = in.readParcelable(Journal.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(user, flags);
        dest.writeParcelable(journal, flags);
    }

    public static final Parcelable.Creator<Payload> CREATOR = new Parcelable.Creator<Payload>() {
        @Override
        public Payload createFromParcel(Parcel in) {
            return new Payload(in);
        }

        @Override
        public Payload[] newArray(int size) {
            return new Payload[size];
        }
    };
}
