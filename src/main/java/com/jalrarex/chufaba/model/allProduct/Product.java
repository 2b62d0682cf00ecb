/*
 * Jackson maps one product object onto this class through the annotated getters and setters and,
 * for has_mask, through the public field. The methods for IFindItemVO and IEvent are all marked
 * @JsonIgnore, so none of them adds a key of its own to the JSON output. writeToParcel and the
 * parcel constructor move fourteen values in one fixed order: seven strings, three Doubles, three
 * more strings and a byte for hasMask.
 */
package com.jalrarex.chufaba.model.allProduct;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.jalrarex.chufaba.model.VO.IFindItemVO;
import com.jalrarex.chufaba.model.enumType.ResourceType;
import com.jalrarex.chufaba.model.service.IEvent;

/**
 * A product of the shop. The discovery feed lists products among its items and banners, so a
 * product is also a find item of type ORDER and a banner event.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonPropertyOrder({
        "product_id",
        "vendor",
        "title",
        "subtitle",
        "name",
        "image",
        "url",
        "price",
        "discount",
        "deposit",
        "unit",
        "city",
        "category",
        "has_mask"
})
public class Product implements Parcelable, IFindItemVO, IEvent {

    @JsonProperty("product_id")
    private String productId;
    @JsonProperty("vendor")
    private String vendor;
    @JsonProperty("title")
    private String title;
    @JsonProperty("subtitle")
    private String subtitle;
    @JsonProperty("name")
    private String name;
    @JsonProperty("image")
    private String image;
    @JsonProperty("url")
    private String url;
    // price, discount and deposit are boxed Doubles, so an absent key stays null; writeValue and
    // readValue keep that null through a parcel, which writeDouble could not.
    @JsonProperty("price")
    private Double price;
    @JsonProperty("discount")
    private Double discount;
    @JsonProperty("deposit")
    private Double deposit;
    @JsonProperty("unit")
    private String unit;
    @JsonProperty("city")
    private String city;
    @JsonProperty("category")
    private String category;
    /**
     * Whether the card draws its default shade over the image.
     */
    @JsonProperty("has_mask")
    public boolean hasMask;

    public Product() {
    }

    @JsonProperty("product_id")
    public String getProductId() {
        return productId;
    }

    // Each setter carries the same key as its getter, so Jackson treats the pair as one property,
    // and code can edit a parsed product in place.
    @JsonProperty("product_id")
    public void setProductId(String productId) {
        this.productId = productId;
    }

    @JsonProperty("vendor")
    public String getVendor() {
        return vendor;
    }

    @JsonProperty("vendor")
    public void setVendor(String vendor) {
        this.vendor = vendor;
    }

    @JsonProperty("title")
    public String getTitle() {
        return title;
    }

    @JsonProperty("title")
    public void setTitle(String title) {
        this.title = title;
    }

    @JsonProperty("subtitle")
    public String getSubtitle() {
        return subtitle;
    }

    @JsonProperty("subtitle")
    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    @JsonProperty("name")
    public String getName() {
        return name;
    }

    @JsonProperty("image")
    public String getImage() {
        return image;
    }

    @JsonProperty("image")
    public void setImage(String image) {
        this.image = image;
    }

    @JsonProperty("url")
    public String getUrl() {
        return url;
    }

    @JsonProperty("url")
    public void setUrl(String url) {
        this.url = url;
    }

    @JsonProperty("price")
    public Double getPrice() {
        return price;
    }

    @JsonProperty("price")
    public void setPrice(Double price) {
        this.price = price;
    }

    @JsonProperty("discount")
    public Double getDiscount() {
        return discount;
    }

    @JsonProperty("discount")
    public void setDiscount(Double discount) {
        this.discount = discount;
    }

    @JsonProperty("deposit")
    public Double getDeposit() {
        return deposit;
    }

    @JsonProperty("unit")
    public String getUnit() {
        return unit;
    }

    @JsonProperty("unit")
    public void setUnit(String unit) {
        this.unit = unit;
    }

    @JsonProperty("city")
    public String getCity() {
        return city;
    }

    @JsonProperty("city")
    public void setCity(String city) {
        this.city = city;
    }

    @JsonProperty("category")
    public String getCategory() {
        return category;
    }

    @JsonProperty("category")
    public void setCategory(String category) {
        this.category = category;
    }

    // Serves the interface under its own spelling and returns the same subtitle field as
    // getSubtitle, so setSubtitle changes both.
    @JsonIgnore
    @Override
    public String getSubTitle() {
        return subtitle;
    }

    // Products carry no event string.
    @JsonIgnore
    @Override
    public String getEvent() {
        return null;
    }

    @JsonIgnore
    @Override
    public boolean getHasMask() {
        return hasMask;
    }

    // Fixed for every instance: no field of the product changes the type it reports.
    @JsonIgnore
    @Override
    public int getType() {
        return ResourceType.ORDER.value();
    }

    // Reads the fields in the order writeToParcel writes them.
    protected Product(Parcel in) {
        productId = in.readString();
        vendor = in.readString();
        title = in.readString();
        subtitle = in.readString();
        name = in.readString();
        image = in.readString();
        url = in.readString();
        // Each cast expects the Double or null that writeValue recorded, so a null price reads
        // back as null rather than zero.
        price = (Double) in.readValue(Double.class.getClassLoader());
        discount = (Double) in.readValue(Double.class.getClassLoader());
        deposit = (Double) in.readValue(Double.class.getClassLoader());
        unit = in.readString();
        city = in.readString();
        category = in.readString();
        // Any non-zero byte reads as true. writeToParcel writes only 1 or 0, so a true flag
        // becomes 1 and comes back as true.
        hasMask = in.readByte() != 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(productId);
        dest.writeString(vendor);
        dest.writeString(title);
        dest.writeString(subtitle);
        dest.writeString(name);
        dest.writeString(image);
        dest.writeString(url);
        dest.writeValue(price);
        dest.writeValue(discount);
        dest.writeValue(deposit);
        dest.writeString(unit);
        dest.writeString(city);
        dest.writeString(category);
        dest.writeByte((byte) (hasMask ? 1 : 0));
    }

    // SerchProduct, Datum and Recommend all pass this to createTypedArrayList to rebuild their
    // product lists, and Android uses it for a single Product as well.
    public static final Parcelable.Creator<Product> CREATOR = new Parcelable.Creator<Product>() {
        @Override
        public Product createFromParcel(Parcel in) {
            return new Product(in);
        }

        @Override
        public Product[] newArray(int size) {
            return new Product[size];
        }
    };
}
