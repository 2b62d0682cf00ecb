/*
 * Device and OS-version checks that read a system property or the SDK level.
 */
package com.jalrarex.chufaba.util;

import android.content.Context;
import android.os.Build;

public class DeviceUtils {
    private static final String TAG = DeviceUtils.class.getSimpleName();

    public static boolean isMiui(Context context) {
        String key = "ro.miui.ui.version.name";
        String miui = SystemPropertyReader.getSystemProperty(context, key);
        // A null or blank property gives false, and only the exact value "V6" gives true.
        return !StringUtils2.isBlank(miui) && miui.equals("V6");
    }

    public static boolean isLollipopOrAbove() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }
}
