/*
 * Carries a shared resource card sent in chat: title, subtitle, image, url, a resource type and an
 * id, plus optional free text. The static from* factories build a message from journal, place
 * comment, topic, location or find-item objects; each returns null for null input and otherwise
 * sets a resource type matching its source, except fromFindItem for unknown item types. fromJson
 * and toJson convert to and from a JSON object, and the Parcelable methods move a message between
 * Android components. The share getters join a prefix chosen by resource type, the title in 【】
 * brackets and a link built from ApiUrls.webHost, so resourceType and url should be set before
 * they are called.
 */
package com.jalrarex.chufaba.moudles.chat.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.jalrarex.chufaba.connection.callback.ApiUrls;
import com.jalrarex.chufaba.model.Location;
import com.jalrarex.chufaba.model.VO.IFindItemVO;
import com.jalrarex.chufaba.model.VO.JournalVO;
import com.jalrarex.chufaba.model.VO.topic.TopicVO;
import com.jalrarex.chufaba.model.enumType.ResourceType;
import com.jalrarex.chufaba.model.service.IPoiComment;
import com.jalrarex.chufaba.util.StringUtils2;

import org.json.JSONObject;

public class ChatMessage implements Parcelable {
    public static String resourceKey = "res";
    private String text;
    private String url;
    private String title;
    private String subTitle;
    private String image;
    private ResourceType resourceType;
    private String shareUrl;
    /**
     * Written by toJson and the parcel, but set only by fromJson or the Parcel constructor; no
     * setter writes it, so it stays 0 otherwise.
     */
    private int id;

    public void setTitle(String title) {
        this.title = title;
    }

    public void setSubTitle(String subTitle) {
        this.subTitle = subTitle;
    }

    public void setResourceType(ResourceType resourceType) {
        this.resourceType = resourceType;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * Falls back to the share prefix chosen by resource type, so a message without its own text
     * still has a line such as 分享：.
     */
    public String getText() {
        if (!StringUtils2.isBlank(text)) {
            return text;
        }
        return getSharePrefix();
    }

    /**
     * The title, subtitle, image and url getters return an empty string whenever
     * StringUtils2.isBlank reports the field blank, so the share strings below can join them
     * without their own checks.
     */
    public String getTitle() {
        if (!StringUtils2.isBlank(title)) {
            return title;
        }
        return "";
    }

    public String getSubTitle() {
        if (!StringUtils2.isBlank(subTitle)) {
            return subTitle;
        }
        return "";
    }

    public String getImage() {
        if (!StringUtils2.isBlank(image)) {
            return image;
        }
        return "";
    }

    public ResourceType getResourceType() {
        return resourceType;
    }

    public String getUrl() {
        if (!StringUtils2.isBlank(url)) {
            return url;
        }
        return "";
    }

    /**
     * Writes the card fields and id but not text or shareUrl; "type" is added only when a resource
     * type is set, as the int that fromJson reads back. An exception thrown inside put is
     * swallowed, and the partly filled object is returned.
     */
    public JSONObject toJson() {
        JSONObject object = new JSONObject();
        try {
            object.put("title", title);
            object.put("subTitle", subTitle);
            object.put("image", image);
            object.put("url", url);
            if (resourceType != null) {
                object.put("type", resourceType.value());
            }
            object.put("id", id);
        } catch (Exception e) {
        }
        return object;
    }

    /**
     * The prefix is picked by resourceType.value(); values 1 and 3 give the same text, and a null
     * type or an unlisted value such as 5 or 7 gets the generic 分享：. Every returned prefix ends in
     * a full-width colon, which getShareText and getShareHeader strip off.
     */
    public String getSharePrefix() {
        if (resourceType != null) {
            switch (resourceType.value()) {
                case 1:
                    return "分享行程：";
                case 2:
                    return "分享去处：";
                case 3:
                    return "分享行程：";
                case 4:
                    return "分享地点：";
                case 6:
                    return "分享印象：";
                case 8:
                    return "分享话题：";
                default:
                    break;
            }
        }
        return "分享：";

    }

    /**
     * A null type gives the bare web host and value 4 gives no link at all; every other value goes
     * to the default branch.
     */
    public String getShareLink() {
        if (resourceType != null) {
            switch (resourceType.value()) {
                case 4:
                    return "";
                default:
                    // A share url is used as is, otherwise the url is appended to the web host
                    return !StringUtils2.isBlank(shareUrl) ? shareUrl : ApiUrls.webHost + getUrl();
            }
        }
        return ApiUrls.webHost;
    }

    /**
     * Drops the last character of the prefix, its colon, then appends the bracketed title and the
     * link. For example, with value 6, title T, url /p and a blank shareUrl, the result is 分享印象【T】
     * followed by ApiUrls.webHost + /p.
     */
    public String getShareText() {
        String prefix = getSharePrefix();
        return (!StringUtils2.isBlank(prefix) ? prefix.substring(0, prefix.length() - 1) : "") + "【" + getTitle()
                + "】" + getShareLink();
    }

    /**
     * Builds the same string as getShareText, but without the link at the end.
     */
    public String getShareHeader() {
        String prefix = getSharePrefix();
        return (!StringUtils2.isBlank(prefix) ? prefix.substring(0, prefix.length() - 1) : "") + "【" + getTitle()
                + "】";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(text);
        out.writeString(title);
        out.writeString(subTitle);
        out.writeString(image);
        out.writeString(url);
        // Resource type is stored by ordinal, -1 when missing
        out.writeInt(resourceType == null ? -1 : resourceType.ordinal());
        out.writeInt(id);
    }

    public static final Parcelable.Creator<ChatMessage> CREATOR = new Parcelable.Creator<ChatMessage>() {
        public ChatMessage createFromParcel(Parcel in) {
            return new ChatMessage(in);
        }

        public ChatMessage[] newArray(int size) {
            return new ChatMessage[size];
        }
    };

    public ChatMessage() {

    }

    private ChatMessage(Parcel in) {
        text = in.readString();
        title = in.readString();
        subTitle = in.readString();
        image = in.readString();
        url = in.readString();
        int ri = in.readInt();
        // The ordinal indexes ResourceType.values(), so the writing and reading sides must use the
        // same enum order; -1 restores null.
        resourceType = ri == -1 ? null : ResourceType.values()[ri];
        id = in.readInt();
    }

    /**
     * Returns null for a null object or one with no keys. Missing strings come back from optString
     * as empty strings and a missing id as 0; a type of 0 or less, including a missing one, leaves
     * resourceType null.
     */
    public static ChatMessage fromJson(JSONObject object) {
        ChatMessage message = null;
        if (object != null && object.keys().hasNext()) {
            message = new ChatMessage();
            message.url = object.optString("url");
            message.title = object.optString("title");
            message.subTitle = object.optString("subTitle");
            message.image = object.optString("image");
            message.text = object.optString("text");
            message.id = object.optInt("id");
            if (object.optInt("type") > 0) {
                message.resourceType = ResourceType.valueOf(object.optInt("type"));
            }
        }
        return message;
    }

    /**
     * Copies the journal's fields unchanged and marks the card JOURNAL.
     */
    public static ChatMessage fromJournal(JournalVO journalVO) {
        ChatMessage message = null;
        if (journalVO != null) {
            message = new ChatMessage();
            message.setTitle(journalVO.getTitle());
            message.setSubTitle(journalVO.getSubTitle());
            message.setResourceType(ResourceType.JOURNAL);
            message.setUrl(journalVO.getUrl());
            message.setImage(journalVO.getImage());
        }
        return message;
    }

    /**
     * Keeps only the first image of the comment, and builds the title from the place name followed
     * by 的印象.
     */
    public static ChatMessage fromPoiComment(IPoiComment poiComment) {
        ChatMessage message = null;
        if (poiComment != null) {
            message = new ChatMessage();
            if (poiComment.getImages() != null && poiComment.getImages().size() > 0) {
                message.setImage(poiComment.getImages().get(0));
            }
            message.setTitle(poiComment.getPoiName() + " 的印象");
            message.setSubTitle(poiComment.getDesc());
            message.setResourceType(ResourceType.POI_COMMENT);
            message.setUrl(poiComment.getUrl());
        }
        return message;
    }

    /**
     * Topics have no subtitle, so it is set to an empty string explicitly.
     */
    public static ChatMessage fromTopic(TopicVO topicVO) {
        ChatMessage message = null;
        if (topicVO != null) {
            message = new ChatMessage();
            message.setTitle(topicVO.getName());
            message.setSubTitle("");
            message.setResourceType(ResourceType.TOPIC);
            message.setUrl(topicVO.getUrl());
            message.setImage(topicVO.getImage());
        }
        return message;
    }

    /**
     * Marks the card POI and takes its image from the location's remote image.
     */
    public static ChatMessage fromLocation(Location location) {
        ChatMessage message = null;
        if (location != null) {
            message = new ChatMessage();
            message.setTitle(location.getTitle());
            message.setSubTitle(location.getSubTitle());
            message.setResourceType(ResourceType.POI);
            message.setUrl(location.getUrl());

            message.setImage(location.getRemoteImage());
        }
        return message;
    }

    /**
     * Maps the item's numeric type onto a resource type, then copies url and image.
     */
    public static ChatMessage fromFindItem(IFindItemVO vo) {
        ChatMessage message = null;
        if (vo != null) {
            message = new ChatMessage();
            message.setTitle(vo.getTitle());
            message.setSubTitle(vo.getSubTitle());
            // Types other than 1 to 3 leave resourceType null. toJson then leaves out "type".
            if (vo.getType() == 1) {
                message.setResourceType(ResourceType.ROUTE);
            } else if (vo.getType() == 2) {
                message.setResourceType(ResourceType.THEME);
            } else if (vo.getType() == 3) {
                message.setResourceType(ResourceType.JOURNAL);
            }
            message.setUrl(vo.getUrl());
            message.setImage(vo.getImage());
        }
        return message;
    }
}
