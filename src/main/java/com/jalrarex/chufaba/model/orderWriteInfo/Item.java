/*
 * Describes one field of the order-writing form as read from JSON. It holds the texts to show,
 * input settings, numeric bounds and prices, option lists, links to other fields through Depends,
 * and attached Quan and Specification lists. Jackson fills the private fields by their snake_case
 * keys. Only name, title, title1, title2, subtitle, default_value, min_value, max_value, price and
 * specifications have setters, so those are the values callers can rewrite after parsing. Items
 * travel inside a section Datum as Parcelables and are cloned field by field when the section is
 * cloned.
 */
package com.jalrarex.chufaba.model.orderWriteInfo;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.jalrarex.chufaba.model.Voucher.Quan;
import com.jalrarex.chufaba.model.calendarInfo.Specification;

import java.util.ArrayList;
import java.util.List;

/**
 * One field of the order form; type tells which view shows it ("num", "date_double",
 * "calendar", "hidden", ...).
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonPropertyOrder({
        "name",
        "type",
        "title",
        "title1",
        "title2",
        "subtitle",
        "placeholder",
        "keyboard",
        "image",
        "unit",
        "default_value",
        "min_value",
        "max_value",
        "price",
        "price_limit",
        "amount",
        "multiply",
        "max",
        "limit",
        "options",
        "values",
        "depends",
        "update",
        "quans",
        "specifications"
})
public class Item implements Parcelable, Cloneable {

    @JsonProperty("name")
    private String name;
    // Read as plain text; nothing here checks it against a fixed set of types, so an unfamiliar
    // type string still parses without error.
    @JsonProperty("type")
    private String type;
    @JsonProperty("title")
    private String title;
    @JsonProperty("title1")
    private String title1;
    @JsonProperty("title2")
    private String title2;
    @JsonProperty("subtitle")
    private String subtitle;
    @JsonProperty("placeholder")
    private String placeholder;
    @JsonProperty("keyboard")
    private String keyboard;
    @JsonProperty("image")
    private String image;
    @JsonProperty("unit")
    private String unit;
    // default_value, min_value and max_value are kept as strings whatever they hold, so any
    // numeric use has to parse them first. By contrast, max and limit below are Integers.
    @JsonProperty("default_value")
    private String defaultValue;
    @JsonProperty("min_value")
    private String minValue;
    @JsonProperty("max_value")
    private String maxValue;
    // Boxed like the other numbers, so a key missing from the JSON stays null rather than 0, and
    // writeValue carries that null through the parcel.
    @JsonProperty("price")
    private Double price;
    @JsonProperty("price_limit")
    private Double priceLimit;
    @JsonProperty("amount")
    private Integer amount;
    @JsonProperty("multiply")
    private Integer multiply;
    @JsonProperty("max")
    private Integer max;
    @JsonProperty("limit")
    private Integer limit;
    // options and values start as empty lists, so a field without those keys still gives lists to
    // loop over. After a trip through a parcel they are whatever was written, including null.
    @JsonProperty("options")
    private List<String> options = new ArrayList<String>();
    @JsonProperty("values")
    private List<String> values = new ArrayList<String>();
    // depends and update are separate Depends objects, each null when its key is absent.
    // writeParcelable stores a null one, and readParcelable returns null for it.
    @JsonProperty("depends")
    private Depends depends;
    @JsonProperty("update")
    private Depends update;
    @JsonProperty("quans")
    private List<Quan> quans = new ArrayList<Quan>();
    @JsonProperty("specifications")
    private List<Specification> specifications = new ArrayList<Specification>();

    public Item() {
    }

    @JsonProperty("name")
    public String getName() {
        return name;
    }

    @JsonProperty("name")
    public void setName(String name) {
        this.name = name;
    }

    @JsonProperty("type")
    public String getType() {
        return type;
    }

    @JsonProperty("title")
    public String getTitle() {
        return title;
    }

    @JsonProperty("title")
    public void setTitle(String title) {
        this.title = title;
    }

    @JsonProperty("title1")
    public String getTitle1() {
        return title1;
    }

    @JsonProperty("title1")
    public void setTitle1(String title1) {
        this.title1 = title1;
    }

    @JsonProperty("title2")
    public String getTitle2() {
        return title2;
    }

    @JsonProperty("title2")
    public void setTitle2(String title2) {
        this.title2 = title2;
    }

    @JsonProperty("subtitle")
    public String getSubtitle() {
        return subtitle;
    }

    @JsonProperty("subtitle")
    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    @JsonProperty("placeholder")
    public String getPlaceholder() {
        return placeholder;
    }

    @JsonProperty("keyboard")
    public String getKeyboard() {
        return keyboard;
    }

    @JsonProperty("image")
    public String getImage() {
        return image;
    }

    @JsonProperty("unit")
    public String getUnit() {
        return unit;
    }

    @JsonProperty("default_value")
    public String getDefaultValue() {
        return defaultValue;
    }

    @JsonProperty("default_value")
    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    @JsonProperty("min_value")
    public String getMinValue() {
        return minValue;
    }

    @JsonProperty("min_value")
    public void setMinValue(String minValue) {
        this.minValue = minValue;
    }

    @JsonProperty("max_value")
    public String getMaxValue() {
        return maxValue;
    }

    @JsonProperty("max_value")
    public void setMaxValue(String maxValue) {
        this.maxValue = maxValue;
    }

    @JsonProperty("price")
    public Double getPrice() {
        return price;
    }

    @JsonProperty("price")
    public void setPrice(Double price) {
        this.price = price;
    }

    @JsonProperty("price_limit")
    public Double getPriceLimit() {
        return priceLimit;
    }

    @JsonProperty("amount")
    public Integer getAmount() {
        return amount;
    }

    @JsonProperty("multiply")
    public Integer getMultiply() {
        return multiply;
    }

    @JsonProperty("max")
    public Integer getMax() {
        return max;
    }

    @JsonProperty("limit")
    public Integer getLimit() {
        return limit;
    }

    @JsonProperty("options")
    public List<String> getOptions() {
        return options;
    }

    @JsonProperty("values")
    public List<String> getValues() {
        return values;
    }

    @JsonProperty("depends")
    public Depends getDepends() {
        return depends;
    }

    @JsonProperty("update")
    public Depends getUpdate() {
        return update;
    }

    @JsonProperty("quans")
    public List<Quan> getQuans() {
        return quans;
    }

    @JsonProperty("specifications")
    public List<Specification> getSpecifications() {
        return specifications;
    }

    // Replaces the list reference on this object only, so a clone made before the call keeps
    // pointing at the old list.
    @JsonProperty("specifications")
    public void setSpecifications(List<Specification> specifications) {
        this.specifications = specifications;
    }

    @Override
    public Item clone() {
        try {
            // Object.clone copies every field by value, so a clone's strings and numbers can be
            // set independently. options, values, quans, specifications and the two Depends
            // objects, however, are the same instances as in the original, so changing a list's
            // contents through one shows in the other.
            return (Item) super.clone();
        } catch (CloneNotSupportedException e) {
            // Item implements Cloneable, so this path cannot be reached.
            throw new AssertionError(e);
        }
    }

    // Reads the fields in the order writeToParcel writes them.
    protected Item(Parcel in) {
        // Twenty-five values are read back in exactly the order of writeToParcel: thirteen
        // strings, two Doubles, four Integers, two string lists, two Depends and two typed lists.
        // Reading one of them out of place shifts every field after it.
        name = in.readString();
        type = in.readString();
        title = in.readString();
        title1 = in.readString();
        title2 = in.readString();
        subtitle = in.readString();
        placeholder = in.readString();
        keyboard = in.readString();
        image = in.readString();
        unit = in.readString();
        defaultValue = in.readString();
        minValue = in.readString();
        maxValue = in.readString();
        // readValue pairs with writeValue and returns the boxed Double or Integer, or null when
        // null was written.
        price = (Double) in.readValue(Double.class.getClassLoader());
        priceLimit = (Double) in.readValue(Double.class.getClassLoader());
        amount = (Integer) in.readValue(Integer.class.getClassLoader());
        multiply = (Integer) in.readValue(Integer.class.getClassLoader());
        max = (Integer) in.readValue(Integer.class.getClassLoader());
        limit = (Integer) in.readValue(Integer.class.getClassLoader());
        // createStringArrayList matches writeStringList: it reads the size, then each string, and
        // a size of -1 comes back as a null list.
        options = in.createStringArrayList();
        values = in.createStringArrayList();
        // readParcelable reads the class name that writeParcelable stored, finds that class
        // through Depends' class loader, and then builds the object with its CREATOR.
        depends = in.readParcelable(Depends.class.getClassLoader());
        update = in.readParcelable(Depends.class.getClassLoader());
        // Both lists are rebuilt through Quan.CREATOR and Specification.CREATOR, so each of those
        // classes must read its fields in the order it writes them. A mismatch in Quan's layout
        // would also corrupt the specifications read after it.
        quans = in.createTypedArrayList(Quan.CREATOR);
        specifications = in.createTypedArrayList(Specification.CREATOR);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(type);
        dest.writeString(title);
        dest.writeString(title1);
        dest.writeString(title2);
        dest.writeString(subtitle);
        dest.writeString(placeholder);
        dest.writeString(keyboard);
        dest.writeString(image);
        dest.writeString(unit);
        dest.writeString(defaultValue);
        dest.writeString(minValue);
        dest.writeString(maxValue);
        dest.writeValue(price);
        dest.writeValue(priceLimit);
        dest.writeValue(amount);
        dest.writeValue(multiply);
        dest.writeValue(max);
        dest.writeValue(limit);
        dest.writeStringList(options);
        dest.writeStringList(values);
        // flags are passed on unchanged to the nested Depends writes.
        dest.writeParcelable(depends, flags);
        dest.writeParcelable(update, flags);
        dest.writeTypedList(quans);
        dest.writeTypedList(specifications);
    }

    public static final Parcelable.Creator<Item> CREATOR = new Parcelable.Creator<Item>() {
        @Override
        public Item createFromParcel(Parcel in) {
            return new Item(in);
        }

        @Override
        public Item[] newArray(int size) {
            return new Item[size];
        }
    };
}
