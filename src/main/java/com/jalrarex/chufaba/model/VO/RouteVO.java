/*
 * Describes one travel route with its summary fields, nested place lists and like/comment data,
 * and serves as a favourite item of route type under a fixed list header. Parceling is split with
 * FindItemHeaderTypeVO. The Parcel constructor first lets super(in) read the parent's part and
 * then reads this class's fields, while inheritedWriteToParcel writes those same fields in the
 * same order.
 */
package com.jalrarex.chufaba.model.VO;

import android.os.Parcel;
import android.os.Parcelable;

import com.jalrarex.chufaba.moudles.sync.FavoriteType;

import java.util.ArrayList;
import java.util.List;

public class RouteVO extends FindItemHeaderTypeVO {
    public int id;
    public String title;
    public String desc;
    public String city;
    public int days;
    public int pois;
    public String highlights;
    public String audience;
    public String home_image;
    public String background_image;
    public List<List<PoiVO>> route;
    public List<String> dailyHighlights;
    public String url;
    public String summary;
    public int type;
    public int comments;
    public FindLikeAndCommentVO likeAndCommentVO;

    public String departure_date;
    public String compact;
    public String average;
    public String gowith;
    public String label;
    public int favs;
    public boolean products;

    public RouteVO() {
        super(null);
    }

    public RouteVO(final Parcel in) {
        // The parent's fields come first in the Parcel, so super(in) must run before any read
        // below.
        super(in);
        this.id = in.readInt();
        this.title = in.readString();
        this.desc = in.readString();
        this.city = in.readString();
        this.days = in.readInt();
        this.pois = in.readInt();
        this.highlights = in.readString();
        this.audience = in.readString();
        this.home_image = in.readString();
        this.background_image = in.readString();
        this.route = new ArrayList<>();
        // readList fills the given outer list, and the PoiVO class loader is passed so the PoiVO
        // elements inside the nested lists can be rebuilt.
        in.readList(this.route, PoiVO.class.getClassLoader());
        this.dailyHighlights = new ArrayList<>();
        in.readStringList(this.dailyHighlights);
        this.url = in.readString();
        this.summary = in.readString();
        this.type = in.readInt();
        this.comments = in.readInt();
        // Read with FindLikeAndCommentVO's class loader; it comes back null if null was written.
        this.likeAndCommentVO = in.readParcelable(FindLikeAndCommentVO.class.getClassLoader());
        this.departure_date = in.readString();
        this.compact = in.readString();
        this.average = in.readString();
        this.gowith = in.readString();
        this.label = in.readString();
        this.favs = in.readInt();
        // Any nonzero byte reads back as true.
        this.products = in.readByte() != 0;
    }

    public static final Creator<RouteVO> CREATOR = new Creator<RouteVO>() {
        @Override
        public RouteVO createFromParcel(final Parcel source) {
            return new RouteVO(source);
        }

        @Override
        public RouteVO[] newArray(final int size) {
            return new RouteVO[size];
        }
    };

    @Override
    public String getTitle() {
        return this.title;
    }

    /**
     * The favourite subtitle is the highlights text, and the favourite image below is
     * background_image, not home_image.
     */
    @Override
    public String getSubTitle() {
        return this.highlights;
    }

    @Override
    public String getImage() {
        return this.background_image;
    }

    @Override
    public String getUrl() {
        return this.url;
    }

    @Override
    public String getEvent() {
        return "";
    }

    @Override
    public boolean getHasMask() {
        return false;
    }

    @Override
    public int getType() {
        return FavoriteType.ROUTE.value();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public int getHeaderId() {
        return 1;
    }

    @Override
    public String getHeaderText() {
        return "行程";
    }

    @Override
    public void inheritedWriteToParcel(final Parcel dest, final int flags) {
        dest.writeInt(this.id);
        dest.writeString(this.title);
        dest.writeString(this.desc);
        dest.writeString(this.city);
        dest.writeInt(this.days);
        dest.writeInt(this.pois);
        dest.writeString(this.highlights);
        dest.writeString(this.audience);
        dest.writeString(this.home_image);
        dest.writeString(this.background_image);
        dest.writeList(this.route);
        dest.writeStringList(this.dailyHighlights);
        dest.writeString(this.url);
        dest.writeString(this.summary);
        dest.writeInt(this.type);
        dest.writeInt(this.comments);
        dest.writeParcelable(this.likeAndCommentVO, 0);
        dest.writeString(this.departure_date);
        dest.writeString(this.compact);
        dest.writeString(this.average);
        dest.writeString(this.gowith);
        dest.writeString(this.label);
        dest.writeInt(this.favs);
        dest.writeByte(this.products ? (byte) 1 : (byte) 0);
    }
}
