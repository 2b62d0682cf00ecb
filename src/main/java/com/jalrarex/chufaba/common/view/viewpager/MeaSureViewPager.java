/*
 * ViewPager subclass that adds only a constructor taking a context and inflated attributes.
 */
package com.jalrarex.chufaba.common.view.viewpager;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

public class MeaSureViewPager extends ViewPager{

    public MeaSureViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
