/*
 * Static helpers that turn Date objects and second-based timestamp strings into formatted text,
 * parse text back into Dates, count days between times, sort dates, name weekdays and undo
 * backslash escapes. Most methods build a fresh SimpleDateFormat, store it in the shared static sf
 * (and sf2 for the second half of a range) and use it at once, so no formatter state carries over
 * between calls. Timestamp strings go through ConvertUtils.stringToLong and are multiplied by 1000
 * before becoming a Date, and output uses the default time zone. Parse helpers print failures and
 * return null; most day counters swallow them and return 0 or -1.
 */
package com.jalrarex.chufaba.moudles.custom.utils;

import android.text.TextUtils;
import android.text.format.DateUtils;

import com.jalrarex.common.utils.ConvertUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class DateUtilsl {
	/**
	 * 时间帮助类
	 */
	private static SimpleDateFormat sf = null;
    /**
     * Holds the pattern for the second half of a two-date string while sf formats the first half.
     * Both fields are reassigned before each use.
     */
    private static SimpleDateFormat sf2 = null;

	/*时间转化 为字符窜 */
	public static String  getChangTime(Date data){
		// The pattern uses Chinese year, month, day, hour and minute markers and has no seconds;
		// StringChangTime is the date-only form.
		sf = new SimpleDateFormat("yyyy年MM月dd日HH时mm分");
		return  sf.format(data);
	}
	/*时间转化 为字符窜 */
	public static String  DatetoStr(Date data){
		 // Dash-separated date with a colon-separated time including seconds; StrToDate parses
		 // this same pattern back.
		 sf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return  sf.format(data);
	}

    /*时间转化 为字符窜 */
    public static String  DesignerDatetoStr(Date data){
        // Same as DatetoStr but with dots between the date fields, matching what DateToString
        // produces from a seconds string.
        sf = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss");
        return  sf.format(data);
    }

	/*时间转化 为字符窜 */
	public static String  StrChangTime(Date data){
		sf = new SimpleDateFormat("yyyy-MM-dd");
		return  sf.format(data);
	}
	/*字符窜 转化为时间 */
	public static Date  TimeChangStr(String str){
		// Stays null if str does not start with a "yyyy-MM-dd" date, because the ParseException is
		// only printed. Text after the matched date is ignored, since parsing stops once the
		// pattern is used up.
		Date data = null;
        sf = new SimpleDateFormat("yyyy-MM-dd");
		try {
			data=  sf.parse(str);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return  data;
	}


	/*字符窜 转化为时间 */
	public static Date  StrToDate(String str){
		Date data = null;
        // Parses the full date-time pattern written by DatetoStr; a date without its time part
        // fails, and null is returned.
        sf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		try {
			data=  sf.parse(str);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return  data;
	}

    /*字符窜 转化为时间 */
    public static Date  StrToDate2(String str){
        Date data = null;
        // Slash-separated form; dashes or dots in the input make the parse fail and return null.
        sf = new SimpleDateFormat("yyyy/MM/dd");
        try {
            data=  sf.parse(str);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return  data;
    }
	/**
	 * 获取当前日期 yyyy-MM-dd
	 * @return  String
	 */
	public static String getCurrentDate(){
		Date date = new Date();
		sf = new SimpleDateFormat("yyyy-MM-dd");
		return sf.format(date);
	}
	
	public static String getCurrentDateTime(){
		Date date = new Date();
		// Fourteen digits with no separators, year through seconds, read from the device clock in
		// the default time zone.
		sf = new SimpleDateFormat("yyyyMMddHHmmss");
		return sf.format(date);
	}

	/**
	 * 输入秒字符串，输出日期字符串 yyyy年MM月dd日
     * @param str
	 * @return  String
	 */
	public static String getDateToString(String str) {
		sf = new SimpleDateFormat("yyyy年MM月dd日");
        // A value of 86400 becomes Date(86400000), one day after the epoch, shown in the device's
        // default time zone.
        long second = ConvertUtils.stringToLong(str);
        Date date = new Date(second * 1000);
		return sf.format(date);
	}

    /**
     * 输入秒字符串，输出日期字符串 yyyy.MM.dd
     * @param str
     * @return  String
     */
    public static String getDateToString2(String str) {
        sf = new SimpleDateFormat("yyyy.MM.dd");
        long second = ConvertUtils.stringToLong(str);
        Date date = new Date(second * 1000);
        return sf.format(date);
    }


    /**
     * 输入秒字符串，输出日期字符串 yyyy.MM.dd
     * @param str
     * @return  String
     */
    public static String getDateToString3(String str) {
        sf = new SimpleDateFormat("yyyy.MM.dd");
        // Produces the same text as getDateToString2 and HomeDateToString for the same input.
        long ls = ConvertUtils.stringToLong(str);
        Date date = new Date(ls * 1000L);
        return sf.format(date);
    }

	/**
	 * 输入秒字符串，输出日期字符串 yyyy-MM-dd HH:mm
	 * @param str
	 * @return  String
	 */
	public static String getDateToString4(String str) {
		sf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        long ls = ConvertUtils.stringToLong(str);
        Date date = new Date(ls * 1000L);
		return sf.format(date);
	}

    /**
     * 输入秒字符串，输出日期字符串 yyyy-MM-dd
     * @param str
     * @return  String
     */
    public static String getDateToString5(String str) {
        // Unlike the neighbouring single-value formatters, this one returns "" for null or empty
        // input instead of formatting whatever stringToLong yields.
        if(!TextUtils.isEmpty(str)){
            sf = new SimpleDateFormat("yyyy-MM-dd");
            long ls = ConvertUtils.stringToLong(str);
            Date date = new Date(ls * 1000L);
            return sf.format(date);
        }else {
            return "";
        }

    }


	/**
	 * 输入秒字符串，输出日期字符串 yyyy.MM.dd HH:mm
	 * @param str
	 * @return  String
	 */
	public static String getDateToString6(String str) {
		sf = new SimpleDateFormat("yyyy.MM.dd HH:mm");
        long ls = ConvertUtils.stringToLong(str);
        Date date = new Date(ls * 1000L);
		return sf.format(date);
	}



	/**
	 * 输入秒字符串，输出日期字符串 HH:mm
     *
	 * @return  String
	 */
	public static String getFlightBookDate(String str) {
		// Keeps only the hour and minute, so two times on different days can give the same text.
		sf = new SimpleDateFormat("HH:mm");
        long ls = ConvertUtils.stringToLong(str);
        Date date = new Date(ls * 1000L);
		return sf.format(date);
	}

	/**
	 * 输入秒字符串，输出日期字符串 MM-dd
     * @param str
	 * @return  String
	 */
	public static String getHotelBookDate(String str) {
		sf = new SimpleDateFormat("MM-dd");
        long ls = ConvertUtils.stringToLong(str);
        Date date = new Date(ls * 1000L);
		return sf.format(date);
	}

    /**
     * 输入秒字符串，输出日期字符串 MM月dd日
     * @param str
     * @return  String
     */
    public static String getHotelBookDate2(String str) {
        sf = new SimpleDateFormat("MM月dd日");
        long ls = ConvertUtils.stringToLong(str);
        Date date = new Date(ls * 1000L);
        return sf.format(date);
    }

    /**
     * 输入秒字符串，输出日期字符串 MM-dd 加星期
     * @param str
     * @return  String
     */
    public static String getTrainBookDate(String str) {
        sf = new SimpleDateFormat("MM-dd");
        long ls = ConvertUtils.stringToLong(str);
        Date date = new Date(ls * 1000L);
        // Appends the weekday from getWeekStr for the same seconds value, with no separator. The
        // weekday text depends on the default locale; under Chinese it takes a form like "周三".
        return sf.format(date)+getWeekStr(ls);
    }

    /**
     * 输入秒字符串，输出日期字符串 yyyy.MM.dd HH:mm:ss
     * @param str
     * @return  String
     */
    public static String DateToString(String str) {
        sf = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss");
        long ls = ConvertUtils.stringToLong(str);
        Date date = new Date(ls * 1000L);
        return sf.format(date);
    }

    /**
     * 输入秒字符串，输出日期字符串 yyyy.MM.dd
     * @param str
     * @return  String
     */
    public static String HomeDateToString(String str) {
        sf = new SimpleDateFormat("yyyy.MM.dd");
        long ls = ConvertUtils.stringToLong(str);
        Date date = new Date(ls * 1000L);
        return sf.format(date);
    }

    /**
     * 输入秒字符串，输出日期字符串 yyyy.MM.dd - HH:mm
     * @param str
     * @return  String
     */
    public static String DesignerDateToString(String str) {
        // The spaced dash separates the date from the time of day.
        sf = new SimpleDateFormat("yyyy.MM.dd - HH:mm");
        long ls = ConvertUtils.stringToLong(str);
        Date date = new Date(ls * 1000L);
        return sf.format(date);
    }

    /**
     * 输入秒字符串，输出日期字符串 yyyy-MM-dd HH:mm-HH:mm
     * @param startStr,endStr
     * @return  String、
     */

    public static String getIntervelTimeString(String startStr,String endStr) {
        // The start keeps its full date and time, while the end adds only "-HH:mm" through sf2. An
        // end on a later day therefore still shows under the start date: 09:00 to 11:30 gives the
        // start date followed by "09:00-11:30".
        sf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        long ls = ConvertUtils.stringToLong(startStr);
        Date date1 = new Date(ls * 1000L);
        String startDate=sf.format(date1);

        sf2 = new SimpleDateFormat("-HH:mm");
        long ls2 = ConvertUtils.stringToLong(endStr);
        Date date2 = new Date(ls2 * 1000L);
        String endDate=sf2.format(date2);

        return startDate+endDate;
    }
    /**
     * 输入秒字符串，输出日期字符串 yyyy.MM.dd HH:mm-HH:mm
     * @param startStr,endStr
     * @return  String、
     */

    public static String getIntervelTimeString2(String startStr,String endStr) {
        sf = new SimpleDateFormat("yyyy.MM.dd HH:mm");
        long ls = ConvertUtils.stringToLong(startStr);
        Date date1 = new Date(ls * 1000L);
        String startDate=sf.format(date1);

        sf2 = new SimpleDateFormat("-HH:mm");
        long ls2 = ConvertUtils.stringToLong(endStr);
        Date date2 = new Date(ls2 * 1000L);
        String endDate=sf2.format(date2);

        return startDate+endDate;
    }


    /**
     * 输入秒字符串，输出日期字符串yyyy-MM-dd至MM-dd
     * @param startStr,endStr
     * @return  String、
     */

    public static String getIntervelDateString(String startStr,String endStr) {
        // The end keeps its month and day but drops its year, and is joined to the start by " 至 ".
        sf = new SimpleDateFormat("yyyy-MM-dd");
        long ls = ConvertUtils.stringToLong(startStr);
        Date date1 = new Date(ls * 1000L);
        String startDate=sf.format(date1);

         sf2 = new SimpleDateFormat(" 至 MM-dd");
        long ls2 = ConvertUtils.stringToLong(endStr);
        Date date2 = new Date(ls2 * 1000L);
        String endDate=sf2.format(date2);

        return startDate+endDate;
    }
    /**
     * 输出日期-日期 yyyy.MM.dd - MM.dd
     * @param startStr,endStr
     * @return  String、
     */
    public static String getBetweenDateString2(String startStr,String endStr) {
        // Both seconds strings must be non-empty; otherwise "" is returned and neither value is
        // formatted.
        if (!TextUtils.isEmpty(startStr) && !TextUtils.isEmpty(endStr)) {
            sf = new SimpleDateFormat("yyyy.MM.dd");
            long ls = ConvertUtils.stringToLong(startStr);
            Date date1 = new Date(ls * 1000L);
            String startDate=sf.format(date1);

            sf2 = new SimpleDateFormat(" - MM.dd");
            long ls2 = ConvertUtils.stringToLong(endStr);
            Date date2 = new Date(ls2 * 1000L);
            String endDate=sf2.format(date2);

            return startDate+endDate;
        }else{
            return "";
        }
    }

    /**
     * 输出日期至日期 yyyy-MM-dd 至 yyyy-MM-dd
     * @param startStr,endStr
     * @return  String、
     */

    public static String getBetweenDateString(String startStr,String endStr) {
        // Unlike getIntervelDateString, both halves keep their year.
        if(!TextUtils.isEmpty(startStr) && !TextUtils.isEmpty(endStr)){
            sf = new SimpleDateFormat("yyyy-MM-dd");
            long ls = ConvertUtils.stringToLong(startStr);
            Date date1 = new Date(ls * 1000L);
            String startDate=sf.format(date1);

            sf2 = new SimpleDateFormat(" 至 yyyy-MM-dd");
            long ls2 = ConvertUtils.stringToLong(endStr);
            Date date2 = new Date(ls2 * 1000L);
            String endDate=sf2.format(date2);

            return startDate+endDate;
        }else{
            return "";
        }
    }


    /**
     * 输出日期-日期 yyyy.MM.dd - yyyy.MM.dd
     * @param startStr,endStr
     * @return  String、
     */

    public static String getBetweenDateDotString(String startStr,String endStr) {
        if(!TextUtils.isEmpty(startStr) && !TextUtils.isEmpty(endStr)){
            sf = new SimpleDateFormat("yyyy.MM.dd");
            long ls = ConvertUtils.stringToLong(startStr);
            Date date1 = new Date(ls * 1000L);
            String startDate=sf.format(date1);

            // The separator is part of the second pattern, so the end half carries its own leading
            // " - ".
            sf2 = new SimpleDateFormat(" - yyyy.MM.dd");
            long ls2 = ConvertUtils.stringToLong(endStr);
            Date date2 = new Date(ls2 * 1000L);
            String endDate=sf2.format(date2);

            return startDate+endDate;
        }else{
            return "";
        }
    }


    /**
	 * 输入秒字符串，获得时间间隔
	 * @param startStr,endStr 秒字符串
	 * @return  int 天数间隔
	 */

	public static int getIntervelDate(String startStr,String endStr ) {
		int result = 0;
		try {
			// Long.parseLong throws on non-numeric or empty text, and the catch below then leaves
			// result at 0.
			long startSecond = Long.parseLong(startStr);
			long endSecond = Long.parseLong(endStr);

			SimpleDateFormat sd = new SimpleDateFormat("yyyy-MM-dd");
			Calendar cal = Calendar.getInstance();
			// Formatting to "yyyy-MM-dd" and parsing back cuts each time to local midnight. So
			// 23:00 and 01:00 the next day count as 1 day, while two times on the same day count
			// as 0.
			cal.setTime(sd.parse(sd.format(new Date(startSecond * 1000L))));
			long time1 = cal.getTimeInMillis();
			cal.setTime(sd.parse(sd.format(new Date(endSecond * 1000L))));
			long time2 = cal.getTimeInMillis();
			// 得到2个时间相差的毫秒数
			long between_days_millisecond = time2 - time1;
			// 除以一天的毫秒数
			long between_days = between_days_millisecond / (1000 * 3600 * 24);
			// Integer.parseInt fails for values outside the int range, and the catch turns that
			// into 0.
			result = Integer.parseInt(String.valueOf(between_days));
		} catch (Exception e) {
		}
		return result;
	}

	
	/**
	 * 获取2个时间之间的间隔
	 * @param begin
	 * @param end
	 * @return
	 */
	public static int getBetweenDay(String begin ,String end){
		// The result is negative when end is before begin, and 0 when either string fails to
		// parse.
		int result = 0;
		try {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			Date beginDay = sdf.parse(begin);
			Date endDay = sdf.parse(end);
			// 得到2个时间相差的毫秒数
			long between_days_millisecond = endDay.getTime() - beginDay.getTime();
			// 除以一天的毫秒数
			long between_days = between_days_millisecond / (1000 * 3600 * 24);
			result = Integer.parseInt(String.valueOf(between_days));
		} catch (Exception e) {
		}
		return result;
	}
	
	/**
     * 获取2个时间之间的间隔
     * @param begin
     * @param end
     * @return
     */
    public static int  getBetweenDay(Date begin ,Date end){
        // -1 marks begin later than end; otherwise the day count is not negative.
        int result = -1;
        if (begin.getTime() <= end.getTime()) {
            try {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                // The round trip through the date pattern drops the time of day, so inputs on the
                // same day give 0.
                Date beginDay = sdf.parse(sdf.format(begin));
                Date endDay = sdf.parse(sdf.format(end));
                // 得到2个时间相差的毫秒数
                long between_days_millisecond = endDay.getTime() - beginDay.getTime();
                // 除以一天的毫秒数
                long between_days = between_days_millisecond / (1000 * 3600 * 24);
                result = Integer.parseInt(String.valueOf(between_days));
            } catch (Exception e) {
            }
        }
        return result;
    }

	/**
	 * 输入日期字符串，获得时间戳
	 * @param str 日期字符串
	 * @return  String 前十位  时间戳
	 */
	public static String getStringToDate(String str) {
		String time_str = null;
		sf = new SimpleDateFormat("yyyy年MM月dd日HH时mm分");
		try {
			Date date = sf.parse(str);
			long timestamp = date.getTime();
			String time = String.valueOf(timestamp);
			// The first ten characters of a 13-digit millisecond value are its seconds; for
			// example, 1500000000000 gives "1500000000". On a parse failure the method returns
			// null.
			time_str = time.substring(0, 10);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return time_str;
	}
	/**
	 * 输入日期字符串，获得时间戳
	 * @param str 日期字符串
	 * @return  String 前十位  时间戳
	 */
	public static String getStringToDateTwo(String str) {
		String time_str = null;
		// The pattern ends at the day number, so a trailing "日" in the input is left unparsed and
		// ignored.
		sf = new SimpleDateFormat("yyyy年MM月dd");
		try {
			Date date = sf.parse(str);
			long timestamp = date.getTime();
			String time = String.valueOf(timestamp);
			time_str = time.substring(0, 10);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return time_str;
	}

    /**
     * 输入2个长整型时间戳，获得间隔天数
     * @param start         开始时间戳
     * @param end           结束时间戳
     * @return              2个时间戳之间的间隔天数
     */
    public static String getDistanceTime(long start, long end) {
        // Treats start and end as seconds: a gap of 172800 becomes 172800000 ms, and dividing by
        // DateUtils.DAY_IN_MILLIS gives 2, returned as "2".
        long day = 0L;
        if(start<end) {
            day = end - start >= 0 ? end - start : 0;
        }
        day = day * 1000 / DateUtils.DAY_IN_MILLIS;
        String distanceTime = "";
        // Returns "" rather than "0" when end is not after start or the gap is under one whole
        // day.
        if (day!=0)
            distanceTime = day + "";
        return distanceTime;
    }


    /**
     * 将字符串转为时间戳
     */
    public static long StrToTimeInMillis(String user_time){
        Calendar c = Calendar.getInstance();
        try {
            // On a parse failure the Calendar keeps the current time, so the method returns now
            // instead of signalling the error.
            Date date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(user_time);
            c.setTime(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        System.out.println("时间转化后的毫秒数为："+c.getTimeInMillis());
        return c.getTimeInMillis();
    }
	/**
	 * 时间戳转换为字符串
	 */
	public static String TimeInMillisToDate(String strlong){
		// Unlike the seconds-based helpers, this input is in milliseconds; a non-numeric string
		// throws NumberFormatException to the caller.
		Date date = new Date(Long.parseLong(strlong));
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		System.out.println("毫秒数转化后的时间为："+sdf.format(date));
		return sdf.format(date);
	}
	
	/*时间转化 为字符窜 */
	public static String  StringChangTime(Date data){
		sf = new SimpleDateFormat("yyyy年MM月dd日");
		return  sf.format(data);
	}
	/*字符窜 转化为时间 */
	public static Date  TimeStringChang(String str){
		Date data = null;
		sf = new SimpleDateFormat("yyyy年MM月dd日");
		try {
			data=  sf.parse(str);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return  data;
	}

    //Java中计算两个日期之间相差多少天
    public static int daysBetween(Date date1, Date date2) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date1);
        long time1 = cal.getTimeInMillis();
        cal.setTime(date2);
        long time2 = cal.getTimeInMillis();
        // Uses the full time of day and truncates toward zero: 36 hours apart gives 1, and date2
        // earlier than date1 gives a negative count.
        long between_days = (time2 - time1) / (1000 * 3600 * 24);
        return Integer.parseInt(String.valueOf(between_days));
    }

	/**
	 * 将字符串中的 \\uxxxx 以及 \t \r \n \f 转义还原
	 */
	 public static String decodeUnicode(String str) {
	        // Scans the string once. A backslash consumes the next character; a "u" after it
	        // consumes four hex digits; any other escaped character is kept without its backslash.
	        int len = str.length();
	        StringBuffer outBuffer = new StringBuffer(len);
	        int x = 0;
	        while (x < len) {
	            char aChar = str.charAt(x++);
	            if (aChar == '\\') {
	                aChar = str.charAt(x++);
	                if (aChar == 'u') {
	                    int value = 0;
	                    for (int i = 0; i < 4; i++) {
	                        aChar = str.charAt(x++);
	                        switch (aChar) {
	                            case '0': case '1': case '2': case '3': case '4':
	                            case '5': case '6': case '7': case '8': case '9':
	                                // Each hex digit shifts the value four bits left; digits 0, 0,
	                                // 4 and 1 give 0x41, which is 65.
	                                value = (value << 4) + aChar - '0';
	                                break;
	                            case 'A': case 'B': case 'C': case 'D': case 'E': case 'F':
	                                value = (value << 4) + 10 + aChar - 'A';
	                                break;
	                            case 'a': case 'b': case 'c': case 'd': case 'e': case 'f':
	                                value = (value << 4) + 10 + aChar - 'a';
	                                break;
	                            default:
	                                // Non-hex characters among the four digits throw here. A
	                                // string that ends mid-escape throws
	                                // StringIndexOutOfBoundsException from charAt.
	                                throw new IllegalArgumentException("Malformed   \\uxxxx   encoding.");
	                        }
	                    }
	                    outBuffer.append((char) value);
	                } else {
	                    // Only t, r, n and f are mapped to control characters; other letters, such
	                    // as b, pass through unchanged.
	                    if (aChar == 't') {
	                        aChar = '\t';
	                    } else if (aChar == 'r') {
	                        aChar = '\r';
	                    } else if (aChar == 'n') {
	                        aChar = '\n';
	                    } else if (aChar == 'f') {
	                        aChar = '\f';
	                    }
	                    outBuffer.append(aChar);
	                }
	            } else {
	                outBuffer.append(aChar);
	            }
	        }
	        return outBuffer.toString();
	    }

	/**
	 * 对日期进行排序
	 *
	 * @param datelist
	 * @param n
	 * @return
	 */
	public static List<Date> SortDate(List<Date> datelist, int n) {
		// Sorts the passed list in place and returns that same list. n equal to 1 sorts ascending;
		// any other value sorts descending.
		Collections.sort(datelist, new DateComparator(n));
		return datelist;
	}

	static class DateComparator implements Comparator<Date> {
		// 1表示日期升序，其他表示日期降序
		private int type;

		public DateComparator(int type) {
			this.type = type;
		}

		@Override
		public int compare(Date d1, Date d2) {
			int result = d1.compareTo(d2);
			if (type != 1) {
				// Negating compareTo reverses the order for descending sorts.
				result = -result;
			}
			return result;
		}
	}
	/**
	 * 获取时间对应的星期 
	 * @param mydate 秒级时间戳
	 */
	  private static String getWeek(long mydate){        
	        //再转换为时间  
	        Date date=new Date(mydate*1000);  
	        Calendar c = Calendar.getInstance();  
	        c.setTime(date); 
	        // "EEEE" yields the full weekday name in the default locale for a seconds timestamp,
	        // which getWeek multiplies by 1000 first.
	        SimpleDateFormat sdfDateFormat = new SimpleDateFormat("EEEE");  
	        return sdfDateFormat.format(c.getTime());       
	    }  
	    public static String getWeekStr(long mydate){  
	        String week=getWeek(mydate);  
	        if("1".equals(week)){  
	            week="周日";  
	        }else if("2".equals(week)){  
	            week="周一";  
	        }else if("3".equals(week)){  
	            week="周二";  
	        }else if("4".equals(week)){  
	            week="周三";  
	        }else if("5".equals(week)){  
	            week="周四";  
	        }else if("6".equals(week)){  
	            week="周五";  
	        }else if("7".equals(week)){  
	            week="周六";  
	        }  
	        // Turns a Chinese full name such as "星期三" into "周三"; names in other locales come back
	        // unchanged.
	        week=week.replaceAll("星期", "周");
	        return week;  
	    }

    public static String dateToTime(Date date1, Date date2) {
        // Gives the same output shape as getBetweenDateDotString, but takes Date objects instead
        // of seconds strings.
        sf = new SimpleDateFormat("yyyy.MM.dd");
        String date1Str = sf.format(date1);
        sf2 = new SimpleDateFormat(" - yyyy.MM.dd");
        String date2Str = sf2.format(date2);
        return date1Str+date2Str;
    }
}
