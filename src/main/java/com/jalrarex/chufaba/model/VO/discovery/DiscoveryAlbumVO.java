/*
 * Holds one destination album entry for a discovery list, serves it through the IFindItemVO
 * getters and passes it between Android components as a Parcel. The subtitle is built on each call
 * from the two counts. writeToParcel and the Parcel constructor must keep the same field order.
 */
package com.jalrarex.chufaba.model.VO.discovery;

import android.os.Parcel;
import android.os.Parcelable;

import com.jalrarex.chufaba.model.VO.IFindItemVO;

public class DiscoveryAlbumVO implements Parcelable, IFindItemVO {
    public String image;  // 目的地图片
    public String url;  // 跳转链接
    public String shareUrl;
    public int type; // 类型
    public String name;  // 目地名
    public int routesCount;  // 路线数量
    public int themesCount;  // 去处数量
    public boolean hasMask;  // 是否有默认蒙层

    @Override
    public String getTitle() {
        return name;
    }

    @Override
    public String getSubTitle() {
        // Joins only the non-zero counts, with " · " between them. For example, routesCount 3 and
        // themesCount 2 give "行程X3 · 去处X2", themesCount 2 alone gives "去处X2", and two zeros give
        // an empty string.
        StringBuilder sb = new StringBuilder();
        if (routesCount > 0) {
            sb.append("行程X" + routesCount);
        }
        if (themesCount > 0) {
            if (sb.length() > 0) {
                sb.append(" · ");
            }
            sb.append("去处X" + themesCount);
        }
        return sb.toString();
    }

    @Override
    public String getImage() {
        return image;
    }

    @Override
    public String getUrl() {
        return url;
    }

    @Override
    public String getEvent() {
        // Album entries carry no event, so callers get an empty string instead of null.
        return "";
    }

    @Override
    public boolean getHasMask() {
        return hasMask;
    }

    @Override
    public int getType() {
        return type;
    }

    public static final Creator<DiscoveryAlbumVO> CREATOR = new Creator<DiscoveryAlbumVO>() {
        @Override
        public DiscoveryAlbumVO createFromParcel(Parcel source) {
            return new DiscoveryAlbumVO(source);
        }

        @Override
        public DiscoveryAlbumVO[] newArray(int size) {
            return new DiscoveryAlbumVO[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.image);
        dest.writeString(this.url);
        dest.writeString(this.shareUrl);
        dest.writeInt(this.type);
        dest.writeString(this.name);
        dest.writeInt(this.routesCount);
        dest.writeInt(this.themesCount);
        // The boolean is stored as one byte, 1 or 0, and the constructor reads any non-zero byte
        // back as true.
        dest.writeByte(this.hasMask ? (byte) 1 : (byte) 0);
    }

    public DiscoveryAlbumVO() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; adding or moving a field in one
     * method but not the other shifts every later read.
     */
    private DiscoveryAlbumVO(Parcel in) {
        this.image = in.readString();
        this.url = in.readString();
        this.shareUrl = in.readString();
        this.type = in.readInt();
        this.name = in.readString();
        this.routesCount = in.readInt();
        this.themesCount = in.readInt();
        this.hasMask = in.readByte() != 0;
    }
}
