/*
 * Looks up views by id under a root view or an activity and remembers each result, so repeated
 * calls for the same id skip findViewById. release drops the cache and both references, after
 * which lookups of uncached ids store null.
 */
package com.jalrarex.common.base;

import android.app.Activity;
import android.util.SparseArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class ViewCache {
    private Activity activity;
    private View rootView;
    private SparseArray<View> views = new SparseArray<>();

    public ViewCache(Activity activity) {
        this.activity = activity;
    }

    public ViewCache(View rootView) {
        this.rootView = rootView;
    }


    public void loadView(int id) {
        View v = null;
        if (rootView != null) {
            v = rootView.findViewById(id);
        } else if (activity != null) {
            v = activity.findViewById(id);
        }

        views.put(id, v);
    }

    public <T extends View> T getView(int viewId) {
        // indexOfKey is checked rather than null, so an id whose lookup found nothing is cached as
        // null and not searched again.
        if (views.indexOfKey(viewId) < 0) {
            loadView(viewId);
        }
        return (T) views.get(viewId);
    }

    public <T extends TextView> void setText(int viewId, CharSequence v) {
        ((TextView) getView(viewId)).setText(v);
    }

    public void setBackgroundRes(int viewId, int resourceId) {
        final View v = getView(viewId);
        // ImageViews get the resource as their image; any other view gets it as its background.
        if (v instanceof ImageView) {
            ((ImageView) v).setImageResource(resourceId);
        } else {
            v.setBackgroundResource(resourceId);
        }
    }

    public void setTextColorRes(int viewId, int color) {
        final TextView v = getView(viewId);
        if (v != null) {
            v.setTextColor(v.getResources().getColor(color));
        }
    }

    public void release() {
        views.clear();
        activity = null;
        rootView = null;
    }
}
