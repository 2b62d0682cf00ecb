/*
 * Part of the MagicIndicator stand-in (see com.magicindicator.controller.MagicIndicator): one
 * title tab, a platform TextView.
 */
package com.magicindicator.buildins.commonnavigator.titles;

import android.content.Context;
import android.widget.TextView;

public class SimplePagerTitleView extends TextView {

    public SimplePagerTitleView(Context context) {
        super(context);
    }
}
