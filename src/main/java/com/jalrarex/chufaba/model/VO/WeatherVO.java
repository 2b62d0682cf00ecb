/*
 * Holds a city's current weather and a list of daily forecasts, and offers lookups from numeric
 * condition codes to display text and image names. It also maps English weekday abbreviations to
 * Chinese labels. WeatherItem is the per-day entry and parcels itself the same way the outer class
 * does. The outer parcel writes the scalar fields and then the forecast list, which is read back
 * through WeatherItem.CREATOR. Equality rests only on a non-blank city name.
 */
package com.jalrarex.chufaba.model.VO;

import android.os.Parcel;
import android.os.Parcelable;

import com.jalrarex.chufaba.util.StringUtils2;

import java.util.ArrayList;
import java.util.List;

public class WeatherVO implements Parcelable {
    /**
     * Parallel to mWeekdays: index i in one array matches index i in the other, starting from Sun
     * at 0.
     */
    private static final String[] mWeekdaysEng = new String[]{"Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat"};
    private static final String[] mWeekdays = new String[]{"周日", "周一", "周二", "周三", "周四", "周五", "周六"};
    /**
     * Indexed directly by condition code and kept the same length as mImageNames (49 entries), so
     * one code selects a matching label and image name.
     */
    private static final String[] desc = {
            "台风", "台风", "台风", "雷暴", "雷暴",
            "雨雪", "雨雪", "雨雪", "小雨", "小雨", "大雨",
            "大雨", "大雨", "小雪", "小雪", "大雪",
            "大雪", "大雪", "雨雪", "阴", "阴", "阴",
            "阴", "大风", "大风", "阴", "阴", "多云",
            "多云", "多云转晴", "多云转晴", "晴", "晴", "晴",
            "晴", "雨雪", "晴", "雷暴", "小雨",
            "小雨", "小雨", "小雪", "小雪",
            "大雪", "多云转晴", "大雨", "大雪", "大雨", "暂无数据"};

    private static final String[] mImageNames = {
            "taifeng", "taifeng", "taifeng", "leibao", "leibao",
            "yuxue", "yuxue", "yuxue", "xiaoyu", "xiaoyu", "dayu",
            "dayu", "dayu", "xiaoxue", "xiaoxue", "daxue",
            "daxue", "daxue", "yuxue", "yin", "yin", "yin",
            "yin", "dafeng", "dafeng", "yin", "yin", "duoyun",
            "duoyun", "duoyunzhuanqing", "duoyunzhuanqing", "qing", "qing", "qing",
            "qing", "yuxue", "qing", "leibao", "xiaoyu",
            "xiaoyu", "xiaoyu", "xiaoxue", "xiaoxue",
            "daxue", "duoyunzhuanqing", "dayu", "daxue", "dayu", "nodata"};

    public String city;
    /**
     * MIN_VALUE means no temperature has been set; with cacheTime at -1L, it tells a fresh object
     * from a filled one.
     */
    public int currentTemp = Integer.MIN_VALUE;
    public int currentCode;
    public String currentCondition;
    public String currentConditionImageName;
    public long cacheTime = -1L;
    public List<WeatherItem> forecast;

    public WeatherVO() {
    }

    private WeatherVO(Parcel in) {
        this.city = in.readString();
        this.currentTemp = in.readInt();
        this.currentCode = in.readInt();
        this.cacheTime = in.readLong();
        this.currentCondition = in.readString();
        this.currentConditionImageName = in.readString();
        if (this.forecast == null) this.forecast = new ArrayList<>();
        in.readTypedList(this.forecast, WeatherItem.CREATOR);
    }

    /**
     * Case-sensitive exact match: "Mon" gives "周一", while "mon", null or any unknown text gives
     * null.
     */
    public static String parseWeekday(String strWeekday) {
        for (int i = 0; i < mWeekdaysEng.length; i++) {
            if (mWeekdaysEng[i].equals(strWeekday)) {
                return mWeekdays[i];
            }
        }
        return null;
    }

    /**
     * Codes outside 0 to 48 give null rather than throwing; for example, 48 gives the last entry
     * and 49 or -1 gives null.
     */
    public static String getConditionImageNameByCode(int code) {
        if (code >= 0 && code < mImageNames.length) return mImageNames[code];
        return null;
    }

    public static String getConditionNameByCode(int code) {
        if (code >= 0 && code < desc.length) return desc[code];
        return null;
    }

    @Override
    public boolean equals(Object o) {
        // A blank own city never equals anything, not even this same object.
        if (o == null || StringUtils2.isBlank(city)) return false;
        if (o instanceof WeatherVO) {
            // The instanceof check inside the negation is always true here, so this reduces to:
            // the other city is not blank and equals this city.
            return !(o instanceof WeatherVO && StringUtils2.isBlank(((WeatherVO) o).city))
                    && city.equals(((WeatherVO) o).city);
        } else if (o instanceof CharSequence) {
            // Compares a text value against city through the argument's equals, so a String
            // "Beijing" matches a city of "Beijing". A StringBuilder's equals compares identity,
            // so a StringBuilder never matches.
            return o.equals(city);
        }
        return false;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes the forecast list last; the constructor must read the six scalar fields first in this
     * same order.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.city);
        dest.writeInt(this.currentTemp);
        dest.writeInt(this.currentCode);
        dest.writeLong(this.cacheTime);
        dest.writeString(this.currentCondition);
        dest.writeString(this.currentConditionImageName);
        dest.writeTypedList(this.forecast);
    }

    public static final Parcelable.Creator<WeatherVO> CREATOR = new Parcelable.Creator<WeatherVO>() {
        @Override
        public WeatherVO createFromParcel(Parcel source) {
            return new WeatherVO(source);
        }

        @Override
        public WeatherVO[] newArray(int size) {
            return new WeatherVO[size];
        }
    };

    /**
     * One day's forecast. highestTemp and lowestTemp start at MIN_VALUE to mark them as not set.
     */
    public static class WeatherItem implements Parcelable {
        public String weekday;
        public int code;
        public String conditionImageName;
        public String condition;
        public int highestTemp = Integer.MIN_VALUE;
        public int lowestTemp = Integer.MIN_VALUE;

        public WeatherItem() {

        }

        private WeatherItem(Parcel in) {
            this.weekday = in.readString();
            this.code = in.readInt();
            // condition is parcelled before conditionImageName, the reverse of their declaration
            // order, to match writeToParcel.
            this.condition = in.readString();
            this.conditionImageName = in.readString();
            this.highestTemp = in.readInt();
            this.lowestTemp = in.readInt();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.weekday);
            dest.writeInt(this.code);
            dest.writeString(this.condition);
            dest.writeString(this.conditionImageName);
            dest.writeInt(this.highestTemp);
            dest.writeInt(this.lowestTemp);
        }

        public static final Parcelable.Creator<WeatherItem> CREATOR = new Parcelable.Creator<WeatherItem>() {
            @Override
            public WeatherItem createFromParcel(Parcel source) {
                return new WeatherItem(source);
            }

            @Override
            public WeatherItem[] newArray(int size) {
                return new WeatherItem[size];
            }
        };
    }
}
