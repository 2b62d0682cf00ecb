/*
 * Stand-in for LeanCloud's AVAnalytics (LeanCloud analytics SDK, not served by Maven Central).
 * Analytics is not sent anywhere here: each call is recorded in an in-memory list of events
 * (readable through getRecordedEvents) and nothing else happens.
 */
package com.avos.avoscloud;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public class AVAnalytics {

    private static final List<String> events = new ArrayList<String>();

    public static void onResume(Context context) {
        record("resume " + (context != null ? context.getClass().getName() : ""));
    }

    public static void onPause(Context context) {
        record("pause " + (context != null ? context.getClass().getName() : ""));
    }

    public static void trackAppOpened(Intent intent) {
        record("appOpened " + (intent != null ? intent.getAction() : ""));
    }

    public static synchronized List<String> getRecordedEvents() {
        return new ArrayList<String>(events);
    }

    private static synchronized void record(String event) {
        events.add(event);
    }
}
