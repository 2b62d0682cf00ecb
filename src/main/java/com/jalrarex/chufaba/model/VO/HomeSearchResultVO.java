/*
 * Holds the result of a home search split into journals, themes, users, points of interest with
 * images, guides, and a product block, with each list paired with its own count. Parcelling writes
 * and reads each count followed by its list in the same fixed sequence, ending with the product
 * object.
 */
package com.jalrarex.chufaba.model.VO;

import android.os.Parcel;
import android.os.Parcelable;

import com.jalrarex.chufaba.model.Destination.Guide;
import com.jalrarex.chufaba.model.Location;
import com.jalrarex.chufaba.model.SearchDestination.SerchProduct;
import com.jalrarex.chufaba.model.VO.discovery.DiscoveryItemVO;

import java.util.ArrayList;
import java.util.List;

public class HomeSearchResultVO implements Parcelable {
    public int journalCount;
    /**
     * The lists are final and created at construction, so readTypedList and readStringList fill
     * them in place and writeTypedList never receives null.
     */
    public final List<DiscoveryItemVO> journalList = new ArrayList<>();
    public int themeCount;
    public final List<DiscoveryItemVO> themeList = new ArrayList<>();
    public int userCount;
    public final List<UserVO> userList = new ArrayList<>();
    public int poiCount;
    public final List<Location> poiList = new ArrayList<>();
    public final List<String> poiImage = new ArrayList<>();
    public int strategyCount;
    public final List<Guide> guideList = new ArrayList<>();
    public SerchProduct serchProducts;

    public HomeSearchResultVO() {
    }

    private HomeSearchResultVO(Parcel in) {
        this.journalCount = in.readInt();
        in.readTypedList(journalList, DiscoveryItemVO.CREATOR);
        this.themeCount = in.readInt();
        in.readTypedList(themeList, DiscoveryItemVO.CREATOR);
        this.userCount = in.readInt();
        in.readTypedList(userList, UserVO.CREATOR);
        // poiCount is followed by two lists, poiList and then poiImage, so the reader must take
        // both before reading strategyCount.
        this.poiCount = in.readInt();
        in.readTypedList(poiList, Location.CREATOR);
        in.readStringList(poiImage);
        this.strategyCount = in.readInt();
        in.readTypedList(guideList, Guide.CREATOR);
        // writeParcelable records the class name with the object, so the product block comes back
        // as the written type, or as null if none was set.
        this.serchProducts = in.readParcelable(SerchProduct.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.journalCount);
        dest.writeTypedList(journalList);
        dest.writeInt(this.themeCount);
        dest.writeTypedList(themeList);
        dest.writeInt(this.userCount);
        dest.writeTypedList(userList);
        dest.writeInt(this.poiCount);
        dest.writeTypedList(poiList);
        dest.writeStringList(poiImage);
        dest.writeInt(this.strategyCount);
        dest.writeTypedList(guideList);
        dest.writeParcelable(this.serchProducts, flags);
    }

    public static final Creator<HomeSearchResultVO> CREATOR = new Creator<HomeSearchResultVO>() {
        @Override
        public HomeSearchResultVO createFromParcel(Parcel source) {
            return new HomeSearchResultVO(source);
        }

        @Override
        public HomeSearchResultVO[] newArray(int size) {
            return new HomeSearchResultVO[size];
        }
    };
}
