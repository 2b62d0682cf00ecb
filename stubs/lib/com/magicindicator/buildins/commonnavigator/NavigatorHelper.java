/*
 * Part of the MagicIndicator stand-in (see com.magicindicator.controller.MagicIndicator): binds
 * a list of titles and a ViewPager to an indicator.
 */
package com.magicindicator.buildins.commonnavigator;

import android.content.Context;
import android.support.v4.view.ViewPager;

import com.magicindicator.controller.MagicIndicator;

import java.util.List;

public class NavigatorHelper {

    private static final NavigatorHelper instance = new NavigatorHelper();

    public static NavigatorHelper getInstance() {
        return instance;
    }

    public void bind(Context context, List<String> titles, ViewPager viewPager, MagicIndicator indicator) {
        indicator.setTitles(titles, viewPager);
    }
}
