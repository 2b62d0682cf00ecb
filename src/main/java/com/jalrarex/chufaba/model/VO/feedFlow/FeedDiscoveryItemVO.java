/*
 * Holds one discovery-feed entry (id, a long time, an int type, a PoiVO and its PoiCommentVO list)
 * and moves it through an Android Parcel. writeToParcel and the private Parcel constructor handle
 * the five fields in the same order, so a field added or moved in one must change in the other
 * too. CREATOR calls that constructor to rebuild entries. Identity rests on id alone.
 */
package com.jalrarex.chufaba.model.VO.feedFlow;

import android.os.Parcel;
import android.os.Parcelable;

import com.jalrarex.chufaba.model.VO.PoiCommentVO;
import com.jalrarex.chufaba.model.VO.PoiVO;

import java.util.List;

public class FeedDiscoveryItemVO implements Parcelable {

    public int id;
    public long time;
    public int type;
    public PoiVO poi;
    public List<PoiCommentVO> poiCommentList;

    /**
     * Two entries with the same id are equal even if time, poi or comments differ, so id 7 fetched
     * twice counts as one item; hashCode returns that id so hashed collections agree.
     */
    @Override
    public boolean equals(Object o) {
        return o != null && o instanceof FeedDiscoveryItemVO && id == ((FeedDiscoveryItemVO)o).id;
    }

    @Override
    public int hashCode() {
        return id;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.id);
        dest.writeLong(this.time);
        dest.writeInt(this.type);
        dest.writeParcelable(this.poi, 0);
        dest.writeTypedList(this.poiCommentList);
    }

    public FeedDiscoveryItemVO() {
    }

    private FeedDiscoveryItemVO(Parcel in) {
        this.id = in.readInt();
        this.time = in.readLong();
        this.type = in.readInt();
        this.poi = in.readParcelable(PoiVO.class.getClassLoader());
        // A null comment list round-trips as null, because createTypedArrayList returns null for
        // the marker writeTypedList writes.
        this.poiCommentList = in.createTypedArrayList(PoiCommentVO.CREATOR);
    }

    public static final Parcelable.Creator<FeedDiscoveryItemVO> CREATOR = new Parcelable.Creator<FeedDiscoveryItemVO>() {
        @Override
        public FeedDiscoveryItemVO createFromParcel(Parcel source) {
            return new FeedDiscoveryItemVO(source);
        }

        @Override
        public FeedDiscoveryItemVO[] newArray(int size) {
            return new FeedDiscoveryItemVO[size];
        }
    };
}
