/*
 * Declares three native methods, each taking an HttpGetSecret, whose code lives in the
 * "ndk_secret" library loaded when the class initialises.
 */
package com.jalrarex.chufaba.connection;

public class HttpSecret {


    public native String getSecret(HttpGetSecret mHttpGetSecret);
    public native String getSecret2(HttpGetSecret mHttpGetSecret);
    public native String getSecret3(HttpGetSecret mHttpGetSecret);

    //加载动态lib库
    static {
        System.loadLibrary("ndk_secret");
    }
}
