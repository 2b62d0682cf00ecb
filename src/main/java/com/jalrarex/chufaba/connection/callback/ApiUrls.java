package com.jalrarex.chufaba.connection.callback;

/**
 * These are mutable statics, so any code can repoint the hosts at runtime.
 */
public class ApiUrls {
    public static String apiHost = "https://api.tripplanner.example";

    public static String webHost = "http://tripplanner.example";

    public static String imageHost = "http://img.tripplanner.example/";
}
