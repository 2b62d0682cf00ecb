/*
 * Bundles a user with that user's journal items and point-of-interest comments for passing as one
 * Parcelable. The user is written as a nested Parcelable and each list as a typed list. The
 * constructor reads them in that order with the matching class loader and creators.
 */
package com.jalrarex.chufaba.model.VO;

import android.os.Parcel;
import android.os.Parcelable;

import com.jalrarex.chufaba.model.VO.discovery.DiscoveryItemVO;

import java.util.ArrayList;
import java.util.List;

public class UserAssetVO implements Parcelable {
    public UserVO userVO;
    public List<DiscoveryItemVO> journalItemVOs;
    public List<PoiCommentVO> poiCommentVOs;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Nested Parcelable; the read side needs UserVO's class loader to find its CREATOR.
        dest.writeParcelable(userVO, 0);
        dest.writeTypedList(journalItemVOs);
        dest.writeTypedList(poiCommentVOs);
    }

    public UserAssetVO() {
    }

    private UserAssetVO(Parcel in) {
        userVO = in.readParcelable(UserVO.class.getClassLoader());
        // Both lists are created before reading because readTypedList only fills an existing list,
        // so neither list is null after unparcelling.
        if (journalItemVOs == null) journalItemVOs = new ArrayList<>();
        in.readTypedList(journalItemVOs, DiscoveryItemVO.CREATOR);
        if (poiCommentVOs == null) poiCommentVOs = new ArrayList<>();
        in.readTypedList(poiCommentVOs, PoiCommentVO.CREATOR);
    }

    public static final Parcelable.Creator<UserAssetVO> CREATOR = new Parcelable.Creator<UserAssetVO>() {
        @Override
        public UserAssetVO createFromParcel(Parcel source) {
            return new UserAssetVO(source);
        }

        @Override
        public UserAssetVO[] newArray(int size) {
            return new UserAssetVO[size];
        }
    };
}
