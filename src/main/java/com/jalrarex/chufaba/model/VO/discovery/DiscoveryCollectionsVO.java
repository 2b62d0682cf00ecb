/*
 * Groups a named, linked collection with its list of discovery items so the whole group can travel
 * as a Parcel. The item list is parceled through DiscoveryItemVO's own CREATOR.
 */
package com.jalrarex.chufaba.model.VO.discovery;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class DiscoveryCollectionsVO implements Parcelable {
    public String name;
    public String url;
    /**
     * Final and created with the object, so it is never null; callers add to it rather than
     * replace it.
     */
    public final List<DiscoveryItemVO> discoveryCollectionItems = new ArrayList<>();

    public DiscoveryCollectionsVO() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.name);
        dest.writeString(this.url);
        dest.writeTypedList(discoveryCollectionItems);
    }

    public static final Creator<DiscoveryCollectionsVO> CREATOR = new Creator<DiscoveryCollectionsVO>() {
        @Override
        public DiscoveryCollectionsVO createFromParcel(Parcel source) {
            return new DiscoveryCollectionsVO(source);
        }

        @Override
        public DiscoveryCollectionsVO[] newArray(int size) {
            return new DiscoveryCollectionsVO[size];
        }
    };

    private DiscoveryCollectionsVO(Parcel in) {
        this.name = in.readString();
        this.url = in.readString();
        // Fills the list already made by the field initializer, which runs before this constructor
        // body.
        in.readTypedList(discoveryCollectionItems, DiscoveryItemVO.CREATOR);
    }
}
