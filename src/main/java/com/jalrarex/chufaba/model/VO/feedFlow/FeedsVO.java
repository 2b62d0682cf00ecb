/*
 * Groups the main feed's FeedItemVO list with a TopicVO list and moves both through a Parcel,
 * items first, then topics. The private Parcel constructor fills the two final lists in place in
 * that same order.
 */
package com.jalrarex.chufaba.model.VO.feedFlow;

import android.os.Parcel;
import android.os.Parcelable;

import com.jalrarex.chufaba.model.VO.topic.TopicVO;

import java.util.ArrayList;
import java.util.List;

public class FeedsVO implements Parcelable {
    /**
     * The capacities 20 and 3 are starting sizes only; either list can grow past them.
     */
    public final List<FeedItemVO> mFeedItems = new ArrayList<>(20);
    // 这里可以有话题
    public final List<TopicVO> mTopics = new ArrayList<>(3);

    public FeedsVO() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(this.mFeedItems);
        dest.writeTypedList(this.mTopics);
    }

    private FeedsVO(Parcel in) {
        in.readTypedList(this.mFeedItems, FeedItemVO.CREATOR);
        in.readTypedList(this.mTopics, TopicVO.CREATOR);
    }

    public static final Parcelable.Creator<FeedsVO> CREATOR = new Parcelable.Creator<FeedsVO>() {
        @Override
        public FeedsVO createFromParcel(Parcel source) {
            return new FeedsVO(source);
        }

        @Override
        public FeedsVO[] newArray(int size) {
            return new FeedsVO[size];
        }
    };
}
