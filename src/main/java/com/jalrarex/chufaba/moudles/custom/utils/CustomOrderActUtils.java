/*
 * Gathers activities in a static list so finish() can close each collected one at once and then
 * empty the list. remove takes a single activity out. add does not check for duplicates, so adding
 * one twice keeps two entries.
 */
package com.jalrarex.chufaba.moudles.custom.utils;

import android.app.Activity;

import com.jalrarex.common.base.BaseActivity;

import java.util.ArrayList;
import java.util.List;

public class CustomOrderActUtils {
    public static List<BaseActivity> list=new ArrayList<BaseActivity>();


    public static void add(BaseActivity activity) {
        list.add(activity);
    }


    public static void remove(BaseActivity activity){
        if (list.contains(activity)){
            list.remove(activity);
        }
    }

   //全部完成
    public static void finish() {
        for (Activity activity : list) {
            if(activity!=null){
                activity.finish();
            }
        }
        list.clear();

    }
}
