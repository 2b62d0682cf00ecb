/*
 * Wraps an item view of BaseQuickAdapter. getView finds each child by id once and caches it for
 * later binds. The chained setters set text, the app typeface, visibility, background and network
 * images on those children.
 */
package com.jalrarex.chufaba.moudles.custom.adapter;

import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.View;
import android.widget.TextView;

import com.jalrarex.chufaba.app.ChufabaApplication;
import com.jalrarex.chufaba.moudles.custom.view.NetworkImageView;

/**
 * Holder of BaseQuickAdapter: caches the views of its item by id.
 */
public class RecyclerBaseViewHolder extends RecyclerView.ViewHolder {

    private final SparseArray<View> views = new SparseArray<>();

    public RecyclerBaseViewHolder(View itemView) {
        super(itemView);
    }

    public View getView(int viewId) {
        // A missing id is not remembered as found: a null cached value sends the next call back to
        // findViewById.
        View view = views.get(viewId);
        if (view == null) {
            view = itemView.findViewById(viewId);
            views.put(viewId, view);
        }
        return view;
    }

    public RecyclerBaseViewHolder setText(int viewId, CharSequence text) {
        ((TextView) getView(viewId)).setText(text);
        return this;
    }

    /**
     * Sets the text in the app's Ape typeface (used for latin names and numbers).
     */
    public RecyclerBaseViewHolder setTextFonsApe(int viewId, CharSequence text) {
        TextView view = (TextView) getView(viewId);
        view.setText(text);
        // The typeface is applied on every call, after the text, so a recycled view gets it again
        // whatever it held before.
        ChufabaApplication.setFontApe(view);
        return this;
    }

    public RecyclerBaseViewHolder setVisible(int viewId, boolean visible) {
        getView(viewId).setVisibility(visible ? View.VISIBLE : View.GONE);
        return this;
    }

    public RecyclerBaseViewHolder setBackgroundRes(int viewId, int backgroundRes) {
        getView(viewId).setBackgroundResource(backgroundRes);
        return this;
    }

    public RecyclerBaseViewHolder displayImage(int viewId, String url, int width, int height) {
        ((NetworkImageView) getView(viewId)).displayImage(url, width, height, true);
        return this;
    }
}
