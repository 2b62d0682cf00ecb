/*
 * Helpers that turn raw strings, numbers and dates into display text: a blank test that also
 * treats the literal "null" as blank, escaping for single-quoted JavaScript strings, fixed
 * six-place decimals, removal of img tag pairs, relative timestamps and star-level names.
 * formatDateString parses a timestamp string and hands the Date to formatRelativeDate, which falls
 * back to a full date whenever the gap is not a short one in the past.
 */
package com.jalrarex.chufaba.util;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtils2 {
    /**
     * <p>
     * Checks if a String is whitespace, empty (""), "null" or null.
     * </p>
     * <p/>
     * <pre>
     * StringUtils2.isBlank(null)      = true
     * StringUtils2.isBlank("")        = true
     * StringUtils2.isBlank(" ")       = true
     * StringUtils2.isBlank("null")    = true
     * StringUtils2.isBlank("bob")     = false
     * StringUtils2.isBlank("  bob  ") = false
     * </pre>
     *
     * @param str the String to check, may be null
     * @return <code>true</code> if the String is null, empty, whitespace or "null"
     */
    public static boolean isBlank( CharSequence str ) {
        // Only the exact lowercase word "null", after trimming, counts as blank; "NULL" does not.
        return str == null || "".equals( str.toString().trim() ) || "null".equals( str.toString().trim() );
    }

    /**
     * 转义反斜杠和单引号，以便放入js字符串中
     */
    public static String escapeJs( String s ) {
        // Backslashes are doubled first so the backslashes added before quotes are not doubled
        // again, e.g. a'b becomes a\'b.
        return s.replace( "\\", "\\\\" ).replace( "'", "\\'" );
    }

    public static String formatDecimal( double d ) {
        // Always six decimal places, e.g. 1.5 gives "1.500000", using the default locale's decimal
        // separator.
        DecimalFormat df = new DecimalFormat( "0.000000" );

        return df.format( d );
    }

    /**
     * 移除<img></img>标签及其中的内容
     */
    public static String stripImageTags( String content ) {
        if ( content != null ) {
            // The lazy match stops at the nearest closing tag, and the dot does not match
            // newlines, so a tag pair split across lines stays.
            Pattern pattern = Pattern.compile( "<img>.*?</img>" );
            Matcher matcher = pattern.matcher( content );
            List<String> imgTags = new ArrayList<String>();

            while ( matcher.find() ) {
                imgTags.add( matcher.group() );
            }

            // Matches are collected before any replacement; replace removes every copy of each
            // matched text.
            for ( String imgTag : imgTags ) {
                content = content.replace( imgTag, "" );
            }
        } else {
            content = "";
        }

        return content.trim();
    }

    public static String formatDateString( String createdAt ) {
        if ( !isBlank( createdAt ) ) {
            Date date = CommonUtils.parseDate( createdAt, "yyyy-MM-dd HH:mm:ss" );
            if ( date != null ) {
                return formatRelativeDate( date );
            }
        }

        // Null when the input is blank or the parser returns null.
        return null;
    }

    public static String formatRelativeDate( final Date dt ) {
        if ( dt == null ) {
            return null;
        }

        Calendar curr = Calendar.getInstance();
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis( dt.getTime() );

        // Calendar fields are compared, not elapsed time, so 13:50 seen at 14:05 the same day
        // gives one hour, not fifteen minutes.
        if ( curr.get( Calendar.YEAR ) - cal.get( Calendar.YEAR ) != 0 ) {
            return CommonUtils.formatDate( dt, "yyyy.MM.dd" );
        }

        if ( curr.get( Calendar.MONTH ) - cal.get( Calendar.MONTH ) != 0 ) {
            return CommonUtils.formatDate( dt, "yyyy.MM.dd" );
        }

        int day = curr.get( Calendar.DAY_OF_MONTH ) - cal.get( Calendar.DAY_OF_MONTH );

        // A negative difference means a date later than now, and more than three days goes back to
        // the full date.
        if ( day < 0 || day > 3 ) {
            return CommonUtils.formatDate( dt, "yyyy.MM.dd" );
        } else if ( day != 0 ) {
            return day + "天前";
        }

        int hour = curr.get( Calendar.HOUR_OF_DAY ) - cal.get( Calendar.HOUR_OF_DAY );

        if ( hour < 0 ) {
            return CommonUtils.formatDate( dt, "yyyy.MM.dd" );
        } else if ( hour != 0 ) {
            return hour + "小时前";
        }

        int minute = curr.get( Calendar.MINUTE ) - cal.get( Calendar.MINUTE );

        if ( minute < 0 ) {
            return CommonUtils.formatDate( dt, "yyyy.MM.dd" );
        } else if ( minute > 0 ) {
            return minute + "分钟前";
        }

        return "刚刚";
    }

    public static String getStarLevelName(int level) {
        // A level outside 0 to 9 throws ArrayIndexOutOfBoundsException.
        String levelName = new String[]{"零星级","一星级","二星级","三星级","四星级",
                                        "五星级","六星级","七星级","八星级\u20e3\ufe0f","\u20e3九星级"}[level];
        return levelName;
    }
}
