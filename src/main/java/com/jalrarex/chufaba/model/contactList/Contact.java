/*
 * Holds one saved contact, read from JSON by Jackson and passed between screens as a Parcelable.
 * Snake_case keys such as id_card and en_first_name map to camelCase fields through @JsonProperty.
 * There are no setters, so the values are fixed once the object is parsed or unparceled. Null
 * fields are left out when it is written back to JSON, so a contact with only a name and phone
 * serializes just those two keys.
 */
package com.jalrarex.chufaba.model.contactList;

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
        "phone",
        "email",
        "id_card",
        "passport",
        "en_surname",
        "en_first_name",
        "birthday"
})
public class Contact implements Parcelable {

    // Boxed, so an absent id stays null; writeToParcel uses writeValue for it for the same reason.
    @JsonProperty("id")
    private Integer id;
    @JsonProperty("name")
    private String name;
    @JsonProperty("phone")
    private String phone;
    @JsonProperty("email")
    private String email;
    @JsonProperty("id_card")
    private String idCard;
    @JsonProperty("passport")
    private String passport;
    @JsonProperty("en_surname")
    private String enSurname;
    @JsonProperty("en_first_name")
    private String enFirstName;
    // Kept as the raw string from JSON; nothing here parses or checks its format.
    @JsonProperty("birthday")
    private String birthday;

    public Contact() {
    }

    @JsonProperty("id")
    public Integer getId() {
        return id;
    }

    @JsonProperty("name")
    public String getName() {
        return name;
    }

    @JsonProperty("phone")
    public String getPhone() {
        return phone;
    }

    @JsonProperty("email")
    public String getEmail() {
        return email;
    }

    @JsonProperty("id_card")
    public String getIdCard() {
        return idCard;
    }

    @JsonProperty("passport")
    public String getPassport() {
        return passport;
    }

    @JsonProperty("en_surname")
    public String getEnSurname() {
        return enSurname;
    }

    @JsonProperty("en_first_name")
    public String getEnFirstName() {
        return enFirstName;
    }

    @JsonProperty("birthday")
    public String getBirthday() {
        return birthday;
    }

    // Reads the fields in the order writeToParcel writes them.
    protected Contact(Parcel in) {
        // readValue returns the Integer, or null, as writeValue wrote it. A plain readInt here
        // would not match that layout and would shift every string read after it.
        id = (Integer) in.readValue(Integer.class.getClassLoader());
        name = in.readString();
        phone = in.readString();
        email = in.readString();
        idCard = in.readString();
        passport = in.readString();
        enSurname = in.readString();
        enFirstName = in.readString();
        birthday = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Nine values go out in a fixed order: the id, then eight strings from name to birthday.
        // Adding a field means adding it at the same place both here and in the Parcel
        // constructor.
        dest.writeValue(id);
        dest.writeString(name);
        dest.writeString(phone);
        dest.writeString(email);
        dest.writeString(idCard);
        dest.writeString(passport);
        dest.writeString(enSurname);
        dest.writeString(enFirstName);
        dest.writeString(birthday);
    }

    public static final Parcelable.Creator<Contact> CREATOR = new Parcelable.Creator<Contact>() {
        @Override
        public Contact createFromParcel(Parcel in) {
            return new Contact(in);
        }

        @Override
        public Contact[] newArray(int size) {
            return new Contact[size];
        }
    };
}
