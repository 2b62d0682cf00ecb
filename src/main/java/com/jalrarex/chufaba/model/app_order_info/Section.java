/*
 * Holds one block of an order's display data: a product, or a grid of styled Rows. It can be read
 * from JSON or passed on as a Parcelable. rows is a list of lines, and each line is a list of
 * Rows. It starts empty, so a JSON reply without the key gives an empty grid rather than null.
 */
package com.jalrarex.chufaba.model.app_order_info;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.util.ArrayList;
import java.util.List;

/**
 * Either a product or rows of styled text.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonPropertyOrder({
        "product",
        "rows"
})
public class Section implements Parcelable {

    @JsonProperty("product")
    private Product product;
    @JsonProperty("rows")
    private List<List<Row>> rows = new ArrayList<List<Row>>();

    public Section() {
    }

    @JsonProperty("product")
    public Product getProduct() {
        return product;
    }

    @JsonProperty("rows")
    public List<List<Row>> getRows() {
        return rows;
    }

    // Reads the fields in the order writeToParcel writes them.
    protected Section(Parcel in) {
        // Written first by writeToParcel, so it must be read first; readParcelable returns null
        // when a null product was written.
        product = in.readParcelable(Product.class.getClassLoader());
        // Each line is written as its size followed by its rows; -1 stands for a null list.
        int lines = in.readInt();
        if (lines < 0) {
            rows = null;
        } else {
            rows = new ArrayList<List<Row>>(lines);
            for (int i = 0; i < lines; i++) {
                rows.add(in.createTypedArrayList(Row.CREATOR));
            }
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(product, flags);
        if (rows == null) {
            // An empty outer list is written as 0 and read back as an empty list, so only a null
            // one maps to -1.
            dest.writeInt(-1);
        } else {
            dest.writeInt(rows.size());
            for (List<Row> line : rows) {
                // For rows = [[a, b], [c]] the parcel holds 2, then a list of two rows, then a
                // list of one. The reader loops twice and gets back the same two lines. A null
                // inner line is written as -1 and read back as null.
                dest.writeTypedList(line);
            }
        }
    }

    public static final Parcelable.Creator<Section> CREATOR = new Parcelable.Creator<Section>() {
        @Override
        public Section createFromParcel(Parcel in) {
            return new Section(in);
        }

        @Override
        public Section[] newArray(int size) {
            return new Section[size];
        }
    };
}
