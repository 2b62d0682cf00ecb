/*
 * Describes one theme entry for a list that groups items under headers, with its points of
 * interest, counts and like/comment data. The getters map theme fields onto the base class's
 * generic title, subtitle, image and url slots, and fix the type to the THEME favorite value and
 * the header id to 2. Parcelling is split: the base class receives the parcel first through
 * super(in), then this class reads its own fields. Those reads mirror inheritedWriteToParcel field
 * for field.
 */
package com.jalrarex.chufaba.model.VO;

import android.os.Parcel;
import android.os.Parcelable;

import com.jalrarex.chufaba.moudles.sync.FavoriteType;

import java.util.ArrayList;
import java.util.List;

public class ThemeVO extends FindItemHeaderTypeVO {
    public int id;
    public String title;
    public String highlights;
    public String desc;
    public String image;
    public List<PoiVO> nodes;
    public String url;
    public int comments;
    public FindLikeAndCommentVO likeAndCommentVO;
    public int favs;
    public boolean products;

    /**
     * The header-item accessors below map this theme onto the base class's slots: highlights is
     * the subtitle, and no event or mask is used.
     */
    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public String getSubTitle() {
        return highlights;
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
        return null;
    }

    @Override
    public boolean getHasMask() {
        return false;
    }

    @Override
    public int getType() {
        return FavoriteType.THEME.value();
    }

    /**
     * Fixed header grouping, so every theme falls under the same header id and text.
     */
    @Override
    public int getHeaderId() {
        return 2;
    }

    @Override
    public String getHeaderText() {
        return "去处";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes only this class's fields; the order here must match the reads in the private
     * constructor one to one.
     */
    @Override
    public void inheritedWriteToParcel(Parcel dest, int flags) {
        dest.writeInt(this.id);
        dest.writeString(this.title);
        dest.writeString(this.highlights);
        dest.writeString(this.desc);
        dest.writeString(this.image);
        // The list is written as typed entries, so reading it back needs PoiVO.CREATOR, as the
        // constructor does.
        dest.writeTypedList(nodes);
        dest.writeString(this.url);
        dest.writeInt(this.comments);
        dest.writeParcelable(this.likeAndCommentVO, 0);
        dest.writeInt(this.favs);
        // Booleans go over as a single byte, and the constructor treats any non-zero byte as true.
        dest.writeByte(products ? (byte) 1 : (byte) 0);
    }

    public ThemeVO() {
        super(null);
    }

    /**
     * super(in) runs before the field reads, so the base class takes its share of the parcel first
     * and these reads begin where it stopped.
     */
    private ThemeVO(Parcel in) {
        super(in);
        this.id = in.readInt();
        this.title = in.readString();
        this.highlights = in.readString();
        this.desc = in.readString();
        this.image = in.readString();
        // readTypedList fills an existing list, so one is created first; a rebuilt theme therefore
        // has an empty, non-null nodes list where the source had none.
        if (this.nodes == null) this.nodes = new ArrayList<>();
        in.readTypedList(this.nodes, PoiVO.CREATOR);
        this.url = in.readString();
        this.comments = in.readInt();
        this.likeAndCommentVO = in.readParcelable(FindLikeAndCommentVO.class.getClassLoader());
        this.favs = in.readInt();
        this.products = in.readByte() != 0;
    }

    public static final Parcelable.Creator<ThemeVO> CREATOR = new Parcelable.Creator<ThemeVO>() {
        @Override
        public ThemeVO createFromParcel(Parcel source) {
            return new ThemeVO(source);
        }

        @Override
        public ThemeVO[] newArray(int size) {
            return new ThemeVO[size];
        }
    };
}
