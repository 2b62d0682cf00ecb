/*
 * Wraps a DiscoveryItemVO with status, essence, special and ownership values for a profile's
 * journal list. It parcels them in field order and sorts items by the wrapped item's server_id.
 */
package com.jalrarex.chufaba.model.VO;

import android.os.Parcel;
import android.os.Parcelable;

import com.jalrarex.chufaba.model.VO.discovery.DiscoveryItemVO;

public class ProfileJournalListItemVO implements Parcelable, Comparable {

    public DiscoveryItemVO discoveryItemVO;   //游记信息
    public int status;
    public int essence;
    public int special;
    public boolean isOwned;
    public String owner;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeParcelable records the nested item's class, so the reader passes DiscoveryItemVO's
        // class loader to rebuild it. The ints, the isOwned byte and owner must follow in this
        // same order.
        dest.writeParcelable(discoveryItemVO, flags);
        dest.writeInt(status);
        dest.writeInt(essence);
        dest.writeInt(special);
        dest.writeByte(isOwned ? (byte) 1 : (byte) 0);
        dest.writeString(owner);
    }

    public ProfileJournalListItemVO() {
    }

    private ProfileJournalListItemVO(Parcel in) {
        discoveryItemVO = in.readParcelable(DiscoveryItemVO.class.getClassLoader());
        status = in.readInt();
        essence = in.readInt();
        special = in.readInt();
        isOwned = in.readByte() != 0;
        owner = in.readString();
    }

    public static final Creator<ProfileJournalListItemVO> CREATOR = new Creator<ProfileJournalListItemVO>() {
        public ProfileJournalListItemVO createFromParcel(Parcel in) {
            return new ProfileJournalListItemVO(in);
        }

        public ProfileJournalListItemVO[] newArray(int size) {
            return new ProfileJournalListItemVO[size];
        }
    };

    @Override
    public int compareTo(Object another) {
        // Sorts in descending server_id order: this 5 against a target of 9 gives 1, so the higher
        // id comes first, and equal ids give 0. Every other case gives -1, including a null or
        // foreign argument and a null discoveryItemVO on either side.
        int result = -1;
        if (another != null && another instanceof ProfileJournalListItemVO) {
            ProfileJournalListItemVO target = (ProfileJournalListItemVO) another;
            if (target.discoveryItemVO != null && discoveryItemVO != null) {
                if (discoveryItemVO.server_id < target.discoveryItemVO.server_id) {
                    result = 1;
                } else if (discoveryItemVO.server_id == target.discoveryItemVO.server_id) {
                    result = 0;
                }
            }
        }
        return result;
    }
}
