/*
 * Holds the strings shown on a journal preview (time, degree, common, spending and a free label)
 * and can be passed between components as a Parcelable. The Context constructor turns nulls and
 * the app's default-setting placeholder text into empty strings. getLabelSize then counts how many
 * of the four category fields hold real content.
 */
package com.jalrarex.chufaba.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.jalrarex.chufaba.R;

public class JournalLabel implements Parcelable {
    private String time;
    private String degree;
    private String common;
    private String spending;
    private String label;
    /**
     * Only getLabelString reads it, and it is never parceled, so an instance rebuilt from a Parcel
     * has it null.
     */
    private Context mContext;

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getDegree() {
        return degree;
    }

    public void setDegree(String degree) {
        this.degree = degree;
    }

    public String getCommon() {
        return common;
    }

    public void setCommon(String common) {
        this.common = common;
    }

    public String getSpending() {
        return spending;
    }

    public void setSpending(String spending) {
        this.spending = spending;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.time);
        dest.writeString(this.degree);
        dest.writeString(this.common);
        dest.writeString(this.spending);
        dest.writeString(this.label);
    }

    public static final Creator<JournalLabel> CREATOR = new Creator<JournalLabel>() {
        @Override
        public JournalLabel createFromParcel(Parcel source) {
            return new JournalLabel(source);
        }

        @Override
        public JournalLabel[] newArray(int size) {
            return new JournalLabel[size];
        }
    };

    public JournalLabel() {

    }

    public JournalLabel(Context context, String time, String degree, String common, String spending, String label) {
        // The context must be stored before the getLabelString calls below, because each of them
        // reads the resources through it.
        this.mContext = context;
        this.time = getLabelString(time);
        this.degree = getLabelString(degree);
        this.common = getLabelString(common);
        this.spending = getLabelString(spending);
        this.label = getLabelString(label);
    }

    /**
     * Returns an empty string for null or for the localized default-setting text, and passes every
     * other string through unchanged.
     */
    private String getLabelString(String string) {
        if (string == null || string.equals(mContext.getResources().getString(R.string.journal_preview_default_setting))) {
            return "";
        } else {
            return string;
        }
    }

    /**
     * Counts the non-empty fields among time, degree, common and spending, and also skips the
     * literal text "null"; label is never counted. For example, time "3 days", degree empty,
     * common "null" and spending "200" give 2. All four fields must be non-null, as the Context
     * constructor leaves them.
     */
    public int getLabelSize() {
        int count = 0;
        if (time.length() > 0 && !time.equals("null")) {
            count++;
        }
        if (degree.length() > 0 && !degree.equals("null")) {
            count++;
        }
        if (common.length() > 0 && !common.equals("null")) {
            count++;
        }
        if (spending.length() > 0 && !spending.equals("null")) {
            count++;
        }
        return count;
    }

    /**
     * Reads the strings in the order writeToParcel writes them: time, degree, common, spending,
     * label.
     */
    protected JournalLabel(Parcel in) {
        this.time = in.readString();
        this.degree = in.readString();
        this.common = in.readString();
        this.spending = in.readString();
        this.label = in.readString();
    }

}
