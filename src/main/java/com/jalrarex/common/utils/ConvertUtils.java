/*
 * Lenient string parsers: empty, null or unparseable input gives 0, or the supplied default, after
 * printing the stack trace, instead of throwing.
 */
package com.jalrarex.common.utils;

import android.text.TextUtils;

public class ConvertUtils {

	public static int stringToInt(String str) {
		int rest = 0;
		if (!TextUtils.isEmpty(str)) {
			try {
				// A dot switches to double parsing with truncation toward zero, so "3.7" gives 3
				// and "-3.7" gives -3; "1e3" has no dot, fails Integer.parseInt and returns 0.
				if(str.contains("."))
					rest = (int) Double.parseDouble(str);
				else
				rest =  Integer.parseInt(str);
			} catch (Exception e) {
				e.printStackTrace(System.out);
			}
		}
		return rest;
	}

	public static int stringToInt(String str, int defaultValue) {
		int rest = defaultValue;
		if (!TextUtils.isEmpty(str)) {
			try {
				if(str.contains("."))
					rest = (int) Double.parseDouble(str);
				else
				rest =  Integer.parseInt(str);
			} catch (Exception e) {
				e.printStackTrace(System.out);
			}
		}
		return rest;
	}

	public static long stringToLong(String str) {
		long rest = 0;
		if (!TextUtils.isEmpty(str)) {
			try {
				// There is no dot handling here, so "3.5" fails and yields 0.
				rest = Long.parseLong(str);
			} catch (Exception e) {
				e.printStackTrace(System.out);
			}
		}
		return rest;
	}

	public static float stringToFloat(String str) {
		float rest = 0;
		if (!TextUtils.isEmpty(str)) {
			try {
				rest = Float.parseFloat(str);
			} catch (Exception e) {
				e.printStackTrace(System.out);
			}
		}
		return rest;
	}

	public static double stringToDouble(String str) {
		double rest = 0;
		if (!TextUtils.isEmpty(str)) {
			try {
				rest = Double.parseDouble(str);
			} catch (Exception e) {
				e.printStackTrace(System.out);
			}
		}
		return rest;
	}

	public static boolean stringToBoolean(String str) {
		// True for "1" or any letter case of "true"; null and everything else give false.
		boolean rest = "1".equals(str);
		if (!rest) {
			rest = Boolean.parseBoolean(str);
		}
		return rest;
	}
}
