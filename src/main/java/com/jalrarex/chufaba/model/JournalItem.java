/*
 * Bundles a comment, a location and an image index into one Parcelable so the three values can
 * travel together between Android components.
 */
package com.jalrarex.chufaba.model;

import android.os.Parcel;
import android.os.Parcelable;

public class JournalItem implements Parcelable {
    public PoiComment comment;
    public Location location;
    public int imageIndex;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Fields are written in the order comment, location, imageIndex, and the Parcel
        // constructor reads them back in that same order; changing one side alone corrupts the
        // read.
        dest.writeParcelable(comment, 0);
        dest.writeParcelable(location, 0);
        dest.writeInt(imageIndex);
    }

    public static final Parcelable.Creator<JournalItem> CREATOR = new Parcelable.Creator<JournalItem>() {
        @Override
        public JournalItem createFromParcel(Parcel source) {
            return new JournalItem(source);
        }

        @Override
        public JournalItem[] newArray(int size) {
            return new JournalItem[size];
        }
    };

    public JournalItem() {

    }

    private JournalItem(Parcel in) {
        comment = in.readParcelable(PoiComment.class.getClassLoader());
        location = in.readParcelable(Location.class.getClassLoader());
        imageIndex = in.readInt();
    }

}
