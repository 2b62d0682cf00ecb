/*
 * Stand-in for the Easemob chat SDK's EMLog (not served by Maven Central): debug logging through
 * android.util.Log.
 */
package com.easemob.util;

import android.util.Log;

public class EMLog {

    public static void d(String tag, String message) {
        Log.d(tag, message);
    }
}
