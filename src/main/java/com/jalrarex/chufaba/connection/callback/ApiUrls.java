package com.jalrarex.chufaba.connection.callback;

/**
 * These are mutable statics, so any code can repoint the hosts at runtime. Each starts from a Java
 * system property (chufaba.apiHost, chufaba.webHost, chufaba.imageHost) when one is set, so a run
 * can point the app at another server; otherwise from the address written here.
 */
public class ApiUrls {
    public static String apiHost = System.getProperty("chufaba.apiHost", "https://api.tripplanner.example");

    public static String webHost = System.getProperty("chufaba.webHost", "http://tripplanner.example");

    public static String imageHost = System.getProperty("chufaba.imageHost", "http://img.tripplanner.example/");
}
