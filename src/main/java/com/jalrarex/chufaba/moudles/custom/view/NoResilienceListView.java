/*
 * Turns off overscroll for every construction path, so the list stops hard at both ends with no
 * bounce or edge glow; each constructor calls init only after the superclass has set the view up.
 */
package com.jalrarex.chufaba.moudles.custom.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * ListView without the overscroll bounce and glow at its ends.
 */
public class NoResilienceListView extends ListView {

    public NoResilienceListView(Context context) {
        super(context);
        init();
    }

    public NoResilienceListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public NoResilienceListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        setOverScrollMode(OVER_SCROLL_NEVER);
    }
}
