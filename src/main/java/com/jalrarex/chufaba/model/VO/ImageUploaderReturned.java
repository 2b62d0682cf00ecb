/*
 * Pairs a Bitmap with a name string and carries both through a Parcel, bitmap first.
 */
package com.jalrarex.chufaba.model.VO;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

public class ImageUploaderReturned implements Parcelable {
    public Bitmap bitmap;
    public String uuidName;

    public ImageUploaderReturned() {
    }

    private ImageUploaderReturned(Parcel in) {
        // Bitmap is itself Parcelable, so the pixel data travels inside the parcel; readParcelable
        // returns null when null was written.
        this.bitmap = in.readParcelable(Bitmap.class.getClassLoader());
        this.uuidName = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writing uses flags 0 rather than the caller's flags.
        dest.writeParcelable(this.bitmap, 0);
        dest.writeString(this.uuidName);
    }

    public static final Creator<ImageUploaderReturned> CREATOR = new Creator<ImageUploaderReturned>() {
        public ImageUploaderReturned createFromParcel(Parcel source) {
            return new ImageUploaderReturned(source);
        }

        public ImageUploaderReturned[] newArray(int size) {
            return new ImageUploaderReturned[size];
        }
    };
}
