/*
 * Reads an Android system property by calling the hidden SystemProperties.get through reflection.
 */
package com.jalrarex.chufaba.util;

import android.content.Context;

import java.lang.reflect.Method;

public class SystemPropertyReader {

    public static String getSystemProperty(Context context, String property) {
        String value = "";
        try {
            Class<?> classType = context.getClassLoader().loadClass("android.os.SystemProperties");
            Method method = classType.getMethod("get", new Class<?>[]{String.class});
            // get is static, so the receiver passed to invoke is ignored.
            value = (String) method.invoke(classType, new Object[]{new String(property)});

        } catch (IllegalArgumentException ex) {
            // Only IllegalArgumentException escapes; any other failure leaves the empty starting
            // value as the result.
            throw ex;

        } catch (Exception e) {
        }
        return value;
    }

}
