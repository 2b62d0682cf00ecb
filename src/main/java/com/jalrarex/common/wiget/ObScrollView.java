/*
 * Forwards every scroll position change to one optional listener after ScrollView has done its own
 * handling, passing the new and previous offsets.
 */
package com.jalrarex.common.wiget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class ObScrollView extends ScrollView {
    private ScrollListener listener;

    public ObScrollView(Context context) {
        super(context);
    }

    public ObScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ObScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setListener(ScrollListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (listener != null) {
            listener.onScrolled(l, t, oldl, oldt);
        }
    }

    /**
     * l and t are the new left and top scroll positions in pixels; oldl and oldt are the previous
     * ones.
     */
    public interface ScrollListener {
        public void onScrolled(int l, int t, int oldl, int oldt);
    }
}
