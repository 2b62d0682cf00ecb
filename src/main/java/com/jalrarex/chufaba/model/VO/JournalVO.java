/*
 * Carries one travel journal entry for list display. The getters give an item interface a title, a
 * subtitle built from the departure date, day count and destination names, a cover image and a
 * link. The Parcel constructor and writeToParcel copy every field across a Parcel. The two must
 * keep the same field order and the same kind of write and read call for each field, since a
 * Parcel holds values by position only.
 */
package com.jalrarex.chufaba.model.VO;

import android.os.Parcel;
import android.os.Parcelable;

import com.jalrarex.chufaba.common.logic.ListItem;
import com.jalrarex.chufaba.model.PlanDestination;
import com.jalrarex.chufaba.moudles.sync.FavoriteType;
import com.jalrarex.chufaba.util.CommonUtils;
import com.jalrarex.chufaba.util.StringUtils2;

import java.util.List;

public class JournalVO implements IFindItemVO {
    public int id;
    public int type;
    public int duration;
    public int locations;
    public int user_id;
    public boolean isVipUser;
    public String summary;
    public String intro;
    public List<PlanDestination> destinations;
    public String avatar;
    public String url;
    public String username;
    public String background_image;
    public String title;
    public String departure_date;
    public List<ListItem> listItems;
    /**
     * Starts at 1 for objects built with the no-argument constructor; a copy made from a Parcel
     * takes whatever value was written.
     */
    public int status = 1;
    public int comments;
    public int hot;
    public FindLikeAndCommentVO likeAndCommentVO;
    public JournalRecommendVO journalRecommendVO;
    public String compact;
    public String average;
    public String gowith;
    public String label;
    public int favs;
    public boolean products;


    public static final int HOT_VALUE_ESSENCE = 0x01;
    public static final int HOT_VALUE_SPECIAL = 0x02;


    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public String getSubTitle() {
        StringBuilder sb = new StringBuilder();
        // The date part, converted with the given pattern and followed by " / ", is added only
        // when departure_date is not blank.
        if (!StringUtils2.isBlank(departure_date)) {
            sb.append(CommonUtils.convertToDotDate(departure_date, "yyyy/MM/dd")).append(" / ");
        }
        StringBuilder sbTemp = new StringBuilder();
        if (destinations != null) {
            // Joins destination names with "、"; a null destinations list skips this block and
            // leaves the names part empty.
            for (int i = 0; i < destinations.size(); i++) {
                sbTemp.append(destinations.get(i).name).append("、");
            }
            // Drops the single trailing "、". Example: duration 3, no date and destinations A and B
            // give "3天 / A、B"; with no destinations the result is "3天 / ".
            if (sbTemp.length() > 0)
                sbTemp.deleteCharAt(sbTemp.length() - 1);
        }
        sb.append(duration).append("天 / ").append(sbTemp.toString());
        return sb.toString();
    }

    @Override
    public String getImage() {
        return background_image;
    }

    @Override
    public String getUrl() {
        return url;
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
        // Returns the journal favorite kind whatever the type field holds; type is only carried
        // through the Parcel.
        return FavoriteType.JOURNAL.value();
    }

    public JournalVO() {
    }

    protected JournalVO(Parcel in) {
        id = in.readInt();
        type = in.readInt();
        duration = in.readInt();
        locations = in.readInt();
        user_id = in.readInt();
        // Booleans travel as one byte, 1 for true and 0 for false, matching the writeByte calls in
        // writeToParcel.
        isVipUser = in.readByte() != 0;
        summary = in.readString();
        intro = in.readString();
        destinations = in.createTypedArrayList(PlanDestination.CREATOR);
        avatar = in.readString();
        url = in.readString();
        username = in.readString();
        background_image = in.readString();
        title = in.readString();
        departure_date = in.readString();
        // Reads back the untyped list written by writeList, so every element must be a value the
        // Parcel can write and restore.
        listItems = in.readArrayList(ListItem.class.getClassLoader());
        status = in.readInt();
        comments = in.readInt();
        hot = in.readInt();
        // writeParcelable accepts null, so a missing like-and-comment or recommendation object
        // comes back as null.
        likeAndCommentVO = in.readParcelable(FindLikeAndCommentVO.class.getClassLoader());
        journalRecommendVO = in.readParcelable(JournalRecommendVO.class.getClassLoader());
        compact = in.readString();
        average = in.readString();
        gowith = in.readString();
        label = in.readString();
        favs = in.readInt();
        products = in.readByte() != 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Must mirror the Parcel constructor field by field; a new field has to be added at the
        // same position in both.
        dest.writeInt(id);
        dest.writeInt(type);
        dest.writeInt(duration);
        dest.writeInt(locations);
        dest.writeInt(user_id);
        dest.writeByte((byte) (isVipUser ? 1 : 0));
        dest.writeString(summary);
        dest.writeString(intro);
        dest.writeTypedList(destinations);
        dest.writeString(avatar);
        dest.writeString(url);
        dest.writeString(username);
        dest.writeString(background_image);
        dest.writeString(title);
        dest.writeString(departure_date);
        dest.writeList(listItems);
        dest.writeInt(status);
        dest.writeInt(comments);
        dest.writeInt(hot);
        dest.writeParcelable(likeAndCommentVO, 0);
        dest.writeParcelable(journalRecommendVO, 0);
        dest.writeString(compact);
        dest.writeString(average);
        dest.writeString(gowith);
        dest.writeString(label);
        dest.writeInt(favs);
        dest.writeByte((byte) (products ? 1 : 0));
    }

    public static final Parcelable.Creator<JournalVO> CREATOR = new Parcelable.Creator<JournalVO>() {
        @Override
        public JournalVO createFromParcel(Parcel in) {
            return new JournalVO(in);
        }

        @Override
        public JournalVO[] newArray(int size) {
            return new JournalVO[size];
        }
    };
}
