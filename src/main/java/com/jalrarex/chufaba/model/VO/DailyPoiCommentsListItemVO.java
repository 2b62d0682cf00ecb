/*
 * Holds one calendar day as year, month and day, with arrays of image strings and url strings, and
 * can be parcelled. Its equals matches that day against another item, a date string or a Date, so
 * an item compares equal to any of these that falls on the same day. Month is kept 1-based, and
 * the comparisons add 1 to Calendar.MONTH to match it.
 */
package com.jalrarex.chufaba.model.VO;

import android.os.Parcel;
import android.os.Parcelable;

import com.jalrarex.chufaba.util.CommonUtils;

import java.util.Calendar;
import java.util.Date;

public class DailyPoiCommentsListItemVO implements Parcelable {

    public int year;
    public int month;
    public int day;

    /**
     * Both arrays start with three null slots; after unparcelling they take whatever length was
     * written.
     */
    public String[] images = new String[3];
    public String[] urls = new String[3];

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(year);
        dest.writeInt(month);
        dest.writeInt(day);
        dest.writeStringArray(images);
        dest.writeStringArray(urls);
    }

    public static final Parcelable.Creator<DailyPoiCommentsListItemVO> CREATOR = new Parcelable.Creator<DailyPoiCommentsListItemVO>() {

        @Override
        public DailyPoiCommentsListItemVO createFromParcel(Parcel source) {
            return new DailyPoiCommentsListItemVO(source);
        }

        @Override
        public DailyPoiCommentsListItemVO[] newArray(int size) {
            return new DailyPoiCommentsListItemVO[size];
        }

    };

    public DailyPoiCommentsListItemVO() {
    }

    private DailyPoiCommentsListItemVO(Parcel source) {
        year = source.readInt();
        month = source.readInt();
        day = source.readInt();
        // createStringArray builds an array of the written length, replacing the three-slot
        // default.
        images = source.createStringArray();
        urls = source.createStringArray();
    }

    @Override
    public boolean equals(Object o) {
        // A null argument skips every branch and falls through to false.
        if (o != null) {

            if (o instanceof DailyPoiCommentsListItemVO) {
                DailyPoiCommentsListItemVO vo = (DailyPoiCommentsListItemVO) o;
                // Only the date fields are compared; images and urls do not affect equality.
                if (year == vo.year && month == vo.month && day == vo.day) {
                    return true;
                }
            }

            if (o instanceof String) {
                // The string is parsed first with dotted separators and, if CommonUtils.parseDate
                // gives null, again with dashes; a string that matches neither returns false.
                Date date = CommonUtils.parseDate(o.toString(), "yyyy.MM.dd");
                if(date == null){
                    date = CommonUtils.parseDate(o.toString(), "yyyy-MM-dd");
                }
                if(date != null){
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTimeInMillis(date.getTime());
                    // Calendar.MONTH counts from 0, so January gives 0 and the +1 turns it into 1
                    // to match the stored month.
                    if(year == calendar.get(Calendar.YEAR) && month == calendar.get(Calendar.MONTH)+1
                            && day == calendar.get(Calendar.DAY_OF_MONTH)){
                        return true;
                    }
                }
            }

            if (o instanceof Date) {
                // Calendar.getInstance uses the default time zone, so the day a Date falls on
                // depends on the device's zone.
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(((Date) o).getTime());
                if(year == calendar.get(Calendar.YEAR) && month == calendar.get(Calendar.MONTH)+1
                        && day == calendar.get(Calendar.DAY_OF_MONTH)){
                    return true;
                }
            }
        }
        return false;
    }

}
