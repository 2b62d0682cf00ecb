/*
 * Describes the author of a journal by id, name, intro, avatar, an official flag and a followed
 * flag. Jackson fills it from the user key of PoiJournal's Payload. followed alone has a setter,
 * so it can be updated after loading. writeToParcel and the Parcel constructor share one order,
 * with the three boxed fields written as tagged values and the three strings in between.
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
        "id",
        "name",
        "intro",
        "avatar",
        "is_offical",
        "followed"
})
public class User_ implements Parcelable {

    @JsonProperty("id")
    private Integer id;
    @JsonProperty("name")
    private String name;
    @JsonProperty("intro")
    private String intro;
    @JsonProperty("avatar")
    private String avatar;
    // Jackson matches keys exactly, so this field reads only a key spelled is_offical, and the
    // field and getter keep that spelling.
    @JsonProperty("is_offical")
    private Boolean isOffical;
    @JsonProperty("followed")
    private Boolean followed;

    public User_() {
    }

    @JsonProperty("id")
    public Integer getId() {
        return id;
    }

    @JsonProperty("name")
    public String getName() {
        return name;
    }

    @JsonProperty("intro")
    public String getIntro() {
        return intro;
    }

    @JsonProperty("avatar")
    public String getAvatar() {
        return avatar;
    }

    @JsonProperty("is_offical")
    public Boolean getIsOffical() {
        return isOffical;
    }

    @JsonProperty("followed")
    public Boolean getFollowed() {
        return followed;
    }

    // Annotated like the getter, so Jackson reads and writes the same followed key, and a null set
    // here is dropped on writing because of NON_NULL.
    @JsonProperty("followed")
    public void setFollowed(Boolean followed) {
        this.followed = followed;
    }

    // Reads the fields in the order writeToParcel writes them.
    protected User_(Parcel in) {
        id = (Integer) in.readValue(Integer.class.getClassLoader());
        name = in.readString();
        intro = in.readString();
        avatar = in.readString();
        isOffical = (Boolean) in.readValue(Boolean.class.getClassLoader());
        // followed is read last because writeToParcel writes it last, and reading it as a Boolean
        // through readValue keeps null apart from false.
        followed = (Boolean) in.readValue(Boolean.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(id);
        dest.writeString(name);
        dest.writeString(intro);
        dest.writeString(avatar);
        dest.writeValue(isOffical);
        dest.writeValue(followed);
    }

    public static final Parcelable.Creator<User_> CREATOR = new Parcelable.Creator<User_>() {
        @Override
        public User_ createFromParcel(Parcel in) {
            return new User_(in);
        }

        @Override
        public User_[] newArray(int size) {
            return new User_[size];
        }
    };
}
