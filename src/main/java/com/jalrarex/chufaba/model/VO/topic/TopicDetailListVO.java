/*
 * Combines one TopicVO with the FeedItemVO entries listed under it and parcels them, topic first,
 * then the list. The topic may be null and round-trips as null through writeParcelable and
 * readParcelable. The final feed list is filled in place by readTypedList, and its capacity of 20
 * is only a starting size.
 */
package com.jalrarex.chufaba.model.VO.topic;

import android.os.Parcel;
import android.os.Parcelable;

import com.jalrarex.chufaba.model.VO.feedFlow.FeedItemVO;

import java.util.ArrayList;
import java.util.List;

public class TopicDetailListVO implements Parcelable {
    public TopicVO mTopicVO;
    public final List<FeedItemVO> mFeedList = new ArrayList<>(20);

    public TopicDetailListVO() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(this.mTopicVO, 0);
        dest.writeTypedList(this.mFeedList);
    }

    private TopicDetailListVO(Parcel in) {
        this.mTopicVO = in.readParcelable(TopicVO.class.getClassLoader());
        in.readTypedList(this.mFeedList, FeedItemVO.CREATOR);
    }

    public static final Parcelable.Creator<TopicDetailListVO> CREATOR = new Parcelable.Creator<TopicDetailListVO>() {
        @Override
        public TopicDetailListVO createFromParcel(Parcel source) {
            return new TopicDetailListVO(source);
        }

        @Override
        public TopicDetailListVO[] newArray(int size) {
            return new TopicDetailListVO[size];
        }
    };
}
