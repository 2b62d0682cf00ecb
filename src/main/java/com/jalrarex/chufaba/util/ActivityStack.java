/*
 * Holds every pushed activity in one static list, in push order, so finishAll can close them all
 * in a single call.
 */
package com.jalrarex.chufaba.util;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class ActivityStack {

    private static final List<Activity> activities = new ArrayList<Activity>();

    public static void push(Activity activity) {
        activities.add(activity);
    }

    public static void remove(Activity activity) {
        if(activities.contains(activity)){
            activities.remove(activity);
        }
    }

    public static void finishAll() {
        // Entries are only finished here, not removed; they leave the list only through remove.
        for(Activity activity : activities){
            activity.finish();
        }
    }

}
