/*
 * Represents one point-of-interest review for display. It answers the IPoiComment getters from its
 * public fields, identifies itself by uuid in equals and hashCode, orders itself by creation time,
 * and can be filled from a PoiComment model. Images are stored as a JSON array in images, with
 * optional per-image sizes and captions in extra_info. getDict turns whichever is present into an
 * ordered map of image options kept in dict. writeToParcel and the Parcel constructor carry most
 * fields in one fixed order, and dict starts empty on each side.
 */
package com.jalrarex.chufaba.model.VO;

import android.os.Parcel;
import android.os.Parcelable;

import com.alibaba.fastjson.JSON;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalrarex.chufaba.model.ImageOptions.ImageOptions;
import com.jalrarex.chufaba.model.PoiComment;
import com.jalrarex.chufaba.model.extral.JSONPull;
import com.jalrarex.chufaba.model.service.IPoiComment;
import com.jalrarex.chufaba.util.CommonUtils;
import com.jalrarex.chufaba.util.StringUtils2;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class PoiCommentVO implements Parcelable, IPoiComment, Comparable<PoiCommentVO> {
    /**
     * Filled by getDict and never cleared, so repeated calls add or replace entries keyed by image
     * URL; it is not written to a Parcel.
     */
    private LinkedHashMap<String, ImageOptions> dict;
    public int id;
    public String uuid;
    public int plan_id;
    public int poi_id;
    public String poi_name;
    public int user_id;
    public String poi_category;
    public int rating;
    public String topic;
    public String desc;
    public String topics;
    public String images;
    public String username;
    public String created_at;
    public String updated_at;
    public String location_uuid;
    public String custom_poi_uuid;
    public String plan_uuid;
    public int status;
    public int likes; //点赞数量
    public boolean liked; //是否已经点赞
    public boolean followed; //是否已经关注
    /**
     * Starts at -1 when built with the public constructor; the Parcel constructor overwrites it
     * with the written value.
     */
    public int comments = -1; //本条点评下的评论
    public String avatar;
    public String url;
    public String plan_name;
    public String journalUrl;
    public int viewStatus;
    public int image_index = 0;
    public String userIntro;
    public String background;
    public boolean vipUser;
    public boolean hot;
    //拼途
    public boolean pintu;
    public String travel_date;
    public String extra_info;
    public String city;
    public String country;

    public PoiCommentVO() {
        dict = new LinkedHashMap<>();
    }

    @Override
    public boolean equals(Object o) {
        if (null == o)
            return false;
        if (o instanceof PoiCommentVO) {
            PoiCommentVO vo = (PoiCommentVO) o;
            // Equality rests only on the other object's uuid being non-blank and matching this
            // one; every other field is ignored.
            if (!StringUtils2.isBlank(vo.uuid) && vo.uuid.equals(uuid)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Objects that are equal share a uuid and so share this hash; a null uuid hashes to 0.
        return uuid == null ? 0 : uuid.hashCode();
    }

    @Override
    public int compareTo(PoiCommentVO o) {
        // A null argument counts as smaller, so this object sorts after it.
        if (o == null) {
            return 1;
        }
        int result = 0;
        try {
            // The other object's date is passed first, reversing the order compareDates gives for
            // (this, other); a date that fails to parse leaves result at 0, so the two compare as
            // equal.
            result = CommonUtils.compareDates(o.created_at, created_at, "yyyy-MM-dd HH:mm:ss");
        } catch (Exception e) {
        }

        return result;
    }

    @Override
    public List<String> getImages() {
        List<String> imgList = null;
        try {
            // images is expected to hold a JSON array of strings; any parse exception is swallowed
            // and null is returned.
            imgList = JSON.parseArray(images, String.class);
        } catch (Exception e) {
        }
        return imgList;
    }

    @Override
    public String getDesc() {
        return desc;
    }

    @Override
    public String getTopic() {
        return topic;
    }

    @Override
    public int getLikesCount() {
        return likes;
    }

    @Override
    public int getCommentCount() {
        return comments;
    }

    @Override
    public boolean isLiked() {
        return liked;
    }

    @Override
    public int getRating() {
        return rating;
    }

    @Override
    public String getUUID() {
        return uuid;
    }

    @Override
    public int getUserId() {
        return user_id;
    }

    @Override
    public String getUserName() {
        return username;
    }

    @Override
    public String getPoiName() {
        return poi_name;
    }

    @Override
    public String getUrl() {
        return url;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Copies identifiers, rating, status, text, images and travel fields from the model; id,
     * username, avatar, url, comments, city and country keep their current values.
     */
    public void setValueByPoiComment(PoiComment pc) {
        uuid = pc.uuid;
        user_id = pc.user_id;
        poi_id = pc.poi_id;
        likes = pc.likes;
        rating = pc.rating;
        status = pc.status;
        // Dates become "yyyy-MM-dd HH:mm:ss" strings, the pattern compareTo parses; a null date
        // leaves the existing string in place.
        if (pc.created_at != null)
            created_at = CommonUtils.formatDate(pc.created_at, "yyyy-MM-dd HH:mm:ss");
        if (pc.updated_at != null)
            updated_at = CommonUtils.formatDate(pc.updated_at, "yyyy-MM-dd HH:mm:ss");
        location_uuid = pc.location_uuid;
        custom_poi_uuid = pc.custom_poi_uuid;
        plan_uuid = pc.plan_uuid;
        poi_category = pc.poi_category;
        poi_name = pc.poi_name;
        images = pc.images;
        desc = pc.desc;
        topic = pc.topic;
        topics = pc.topics;
        pintu = pc.pintu;
        travel_date = pc.travel_date;
        extra_info = pc.extra_info;
    }

    private PoiCommentVO(Parcel in) {
        // dict is not parceled, so the copy starts with an empty map and getDict rebuilds it from
        // images or extra_info.
        dict = new LinkedHashMap<>();
        // Reads must match writeToParcel call for call; userIntro, background, vipUser and hot are
        // in neither list and arrive at their defaults.
        id = in.readInt();
        created_at = in.readString();
        plan_name = in.readString();
        plan_id = in.readInt();
        desc = in.readString();
        topic = in.readString();
        topics = in.readString();
        images = in.readString();
        poi_category = in.readString();
        poi_id = in.readInt();
        poi_name = in.readString();
        rating = in.readInt();
        updated_at = in.readString();
        location_uuid = in.readString();
        custom_poi_uuid = in.readString();
        plan_uuid = in.readString();
        user_id = in.readInt();
        uuid = in.readString();
        username = in.readString();
        avatar = in.readString();
        url = in.readString();
        status = in.readInt();
        likes = in.readInt();
        liked = in.readByte() != 0;
        followed = in.readByte() != 0;
        comments = in.readInt();
        journalUrl = in.readString();
        viewStatus = in.readInt();
        image_index = in.readInt();
        pintu = in.readByte() != 0;
        travel_date = in.readString();
        extra_info = in.readString();
        city = in.readString();
        country = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.id);
        dest.writeString(this.created_at);
        dest.writeString(this.plan_name);
        dest.writeInt(this.plan_id);
        dest.writeString(this.desc);
        dest.writeString(this.topic);
        dest.writeString(this.topics);
        dest.writeString(this.images);
        dest.writeString(this.poi_category);
        dest.writeInt(this.poi_id);
        dest.writeString(this.poi_name);
        dest.writeInt(this.rating);
        dest.writeString(this.updated_at);
        dest.writeString(this.location_uuid);
        dest.writeString(this.custom_poi_uuid);
        dest.writeString(this.plan_uuid);
        dest.writeInt(this.user_id);
        dest.writeString(this.uuid);
        dest.writeString(this.username);
        dest.writeString(this.avatar);
        dest.writeString(this.url);
        dest.writeInt(this.status);
        dest.writeInt(this.likes);
        dest.writeByte(liked ? (byte) 1 : (byte) 0);
        dest.writeByte(followed ? (byte) 1 : (byte) 0);
        dest.writeInt(this.comments);
        dest.writeString(journalUrl);
        dest.writeInt(viewStatus);
        dest.writeInt(image_index);
        dest.writeByte((byte) (pintu ? 1 : 0));
        dest.writeString(travel_date);
        dest.writeString(extra_info);
        dest.writeString(city);
        dest.writeString(country);
    }

    public static final Creator<PoiCommentVO> CREATOR = new Creator<PoiCommentVO>() {
        @Override
        public PoiCommentVO createFromParcel(Parcel source) {
            return new PoiCommentVO(source);
        }

        @Override
        public PoiCommentVO[] newArray(int size) {
            return new PoiCommentVO[size];
        }
    };


    public LinkedHashMap<String, ImageOptions> getDict() {
        // extra_info takes priority: when it is non-empty, images is not consulted at all, even if
        // parsing fails.
        if (!StringUtils.isEmpty(extra_info)) {
            try {
                ObjectMapper mapper = new ObjectMapper();
                // Jackson maps the JSON into JSONPull; each top-level key is then treated as an
                // image URL and its value as a map of that image's options.
                JSONPull pull = mapper.readValue(extra_info, JSONPull.class);

                ImageOptions imageOptions;
                Set<String> keys = pull.getAdditionalProperties().keySet();
                for (String key : keys) {
                    // The value is cast to a map without a check; a value that is not a JSON
                    // object throws and lands in the catch below.
                    Map<String, Object> imageInfo = (Map<String, Object>) pull.getAdditionalProperties().get(key);
                    imageOptions = new ImageOptions();
                    if (imageInfo.containsKey("w")) {
                        // The cast needs the number to arrive as an Integer; a missing width
                        // defaults to 800 and a missing height to 480. Example:
                        // {"a.jpg":{"w":1024,"intro":"x"}} yields a.jpg with width 1024, height
                        // 480 and description x.
                        imageOptions.setWidth((int) imageInfo.get("w"));
                    } else {
                        imageOptions.setWidth(800);
                    }
                    if (imageInfo.containsKey("h")) {
                        imageOptions.setHeight((int) imageInfo.get("h"));
                    } else {
                        imageOptions.setHeight(480);
                    }
                    if (imageInfo.containsKey("intro")) {
                        imageOptions.setDesc((String) imageInfo.get("intro"));
                    }
                    imageOptions.setUrl(key);
                    dict.put(key, imageOptions);
                }
            } catch (Exception ex) {
                // Any failure ends the loop after printing the stack trace; entries put before the
                // failure stay in dict.
                ex.printStackTrace();
            }
        } else {
            // Without extra_info, each URL from the images array gets the default 800 by 480 size
            // and no description, in list order.
            List<String> list = getImages();
            if (list != null && list.size() > 0) {
                ImageOptions imageOptions;
                for (String imgStr : list) {
                    imageOptions = new ImageOptions();
                    imageOptions.setWidth(800);
                    imageOptions.setHeight(480);
                    imageOptions.setUrl(imgStr);
                    dict.put(imgStr, imageOptions);
                }
            }
        }
        // Returns the field itself rather than a copy, so a caller that changes the map changes
        // what later calls see.
        return dict;
    }
}
