/*
 * Part of the PullToRefresh stand-in (see com.handmark.pulltorefresh.library.PullToRefreshBase):
 * the library's helper for giving a view a background drawable on old and new platforms alike.
 */
package com.handmark.pulltorefresh.library.internal;

import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;

public final class ViewCompat {

    private ViewCompat() {
    }

    @SuppressWarnings("deprecation")
    public static void setBackground(View view, Drawable background) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            view.setBackground(background);
        } else {
            view.setBackgroundDrawable(background);
        }
    }
}
