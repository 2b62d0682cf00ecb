/*
 * A plain bean of four strings with getters and setters, parcelled as four strings in a fixed
 * order. It has no Jackson annotations, so any JSON mapping goes by its accessor names.
 */
package com.jalrarex.chufaba.model.VO;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The recommendation shown with a journal: a title, a subtitle, a description and the page it
 * opens.
 */
public class JournalRecommendVO implements Parcelable {
    private String title;
    /**
     * Its accessors getSub_title and setSub_title keep the underscore, so a name-based mapper sees
     * the property as sub_title.
     */
    private String sub_title;
    private String desc;
    private String url;

    public JournalRecommendVO() {
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSub_title() {
        return sub_title;
    }

    public void setSub_title(String sub_title) {
        this.sub_title = sub_title;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    // Reads the fields in the order writeToParcel writes them.
    protected JournalRecommendVO(Parcel in) {
        // All four values are strings, so a swap here or in writeToParcel would raise no error and
        // would quietly put one field's text into another.
        title = in.readString();
        sub_title = in.readString();
        desc = in.readString();
        url = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(sub_title);
        dest.writeString(desc);
        dest.writeString(url);
    }

    /**
     * Android looks this field up by name when unparcelling; newArray serves reads of typed arrays
     * of this class.
     */
    public static final Creator<JournalRecommendVO> CREATOR = new Creator<JournalRecommendVO>() {
        public JournalRecommendVO createFromParcel(Parcel source) {
            return new JournalRecommendVO(source);
        }

        public JournalRecommendVO[] newArray(int size) {
            return new JournalRecommendVO[size];
        }
    };
}
