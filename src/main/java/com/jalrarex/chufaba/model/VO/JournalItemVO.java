/*
 * Holds one journal entry row with a rating, a place, a comment and an image index, marked as a
 * non-section ListItem, and carries them through a Parcel.
 */
package com.jalrarex.chufaba.model.VO;

import android.os.Parcel;
import android.os.Parcelable;

import com.jalrarex.chufaba.common.logic.ListItem;
import com.jalrarex.chufaba.model.service.ILocation;
import com.jalrarex.chufaba.model.service.IPoiComment;

public class JournalItemVO implements Parcelable, ListItem {
    private static final long serialVersionUID = 1L;
    public int rating;
    public ILocation poi;
    public IPoiComment comment;
    public int imageIndex;

    public JournalItemVO() {

    }

    private JournalItemVO(Parcel in) {
        this.rating = in.readInt();
        // poi and comment are typed as interfaces; writeParcelable stores the concrete class name,
        // and readParcelable loads that class with the loader taken from the interface type.
        this.poi = in.readParcelable(ILocation.class.getClassLoader());
        this.comment = in.readParcelable(IPoiComment.class.getClassLoader());
        this.imageIndex = in.readInt();
    }

    @Override
    public boolean isSection() {
        return false;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.rating);
        // The caller's flags are passed on to the nested objects, and a null poi or comment is
        // written as a null marker and read back as null.
        dest.writeParcelable(this.poi, flags);
        dest.writeParcelable(this.comment, flags);
        dest.writeInt(imageIndex);
    }

    public static final Creator<JournalItemVO> CREATOR = new Creator<JournalItemVO>() {
        @Override
        public JournalItemVO createFromParcel(Parcel source) {
            return new JournalItemVO(source);
        }

        @Override
        public JournalItemVO[] newArray(int size) {
            return new JournalItemVO[size];
        }
    };
}
