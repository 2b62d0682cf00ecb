/*
 * Bundles a discovery response into feed items and topics and parcels both. The two lists are
 * final and start empty; the private Parcel constructor refills them in place with readTypedList
 * in the order writeToParcel wrote them, items first, then topics.
 */
package com.jalrarex.chufaba.model.VO.feedFlow;

import android.os.Parcel;
import android.os.Parcelable;

import com.jalrarex.chufaba.model.VO.topic.TopicVO;

import java.util.ArrayList;
import java.util.List;

/**
 * 发现接口的feed流
 */
public class FeedsDiscoveryVO implements Parcelable {
    public final List<FeedDiscoveryItemVO> mFeedItems = new ArrayList<>();
    public final List<TopicVO> mTopics = new ArrayList<>();

    public FeedsDiscoveryVO() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Swapping these writes without swapping the reads would hand topic data to
        // FeedDiscoveryItemVO.CREATOR.
        dest.writeTypedList(this.mFeedItems);
        dest.writeTypedList(this.mTopics);
    }

    private FeedsDiscoveryVO(Parcel in) {
        in.readTypedList(this.mFeedItems, FeedDiscoveryItemVO.CREATOR);
        in.readTypedList(this.mTopics, TopicVO.CREATOR);
    }

    public static final Parcelable.Creator<FeedsDiscoveryVO> CREATOR = new Parcelable.Creator<FeedsDiscoveryVO>() {
        @Override
        public FeedsDiscoveryVO createFromParcel(Parcel source) {
            return new FeedsDiscoveryVO(source);
        }

        @Override
        public FeedsDiscoveryVO[] newArray(int size) {
            return new FeedsDiscoveryVO[size];
        }
    };
}
