/*
 * Holds a shared, reassignable name for the home activity.
 */
package com.jalrarex.common.utils;

public class ConstantUtil {

	public static String HOME_ACTIVITY = "HomeActivity";

}
