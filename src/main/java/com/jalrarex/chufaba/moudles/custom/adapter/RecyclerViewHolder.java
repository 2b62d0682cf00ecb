/*
 * Holder of RecyclerCommonAdapter, built by createViewHolder, which inflates a layout against the
 * parent without attaching it. Child views are found by id once and cached. The setters each
 * return the holder for chaining and set text, colors, visibility, click listeners and resource
 * images. Further overloads load NetworkImageView pictures by url, with or without a decode size
 * parsed from a "<w>x<h>" string.
 */
package com.jalrarex.chufaba.moudles.custom.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalrarex.chufaba.moudles.custom.view.NetworkImageView;

/**
 * Holder of RecyclerCommonAdapter: caches the views of its row by id and binds text and images.
 */
public class RecyclerViewHolder extends RecyclerView.ViewHolder {

    private final SparseArray<View> views = new SparseArray<>();
    private final View contentView;
    protected final Context mContext;

    public RecyclerViewHolder(Context context, View itemView) {
        super(itemView);
        this.mContext = context;
        // contentView is the same view as itemView.
        this.contentView = itemView;
    }

    public static RecyclerViewHolder createViewHolder(Context context, ViewGroup parent, int layoutId) {
        View itemView = LayoutInflater.from(context).inflate(layoutId, parent, false);
        return new RecyclerViewHolder(context, itemView);
    }

    public View getContentView() {
        return contentView;
    }

    public View getView(int viewId) {
        View view = views.get(viewId);
        if (view == null) {
            // A null result is stored but counts as a miss, so the lookup is tried again next
            // time.
            view = contentView.findViewById(viewId);
            views.put(viewId, view);
        }
        return view;
    }

    public RecyclerViewHolder setText(int viewId, CharSequence text) {
        ((TextView) getView(viewId)).setText(text);
        return this;
    }

    public RecyclerViewHolder setTextColor(int viewId, int color) {
        ((TextView) getView(viewId)).setTextColor(color);
        return this;
    }

    public RecyclerViewHolder setVisible(int viewId, boolean visible) {
        getView(viewId).setVisibility(visible ? View.VISIBLE : View.GONE);
        return this;
    }

    public RecyclerViewHolder setImageResource(int viewId, int resId) {
        ((ImageView) getView(viewId)).setImageResource(resId);
        return this;
    }

    /**
     * Loads the image at url into a NetworkImageView.
     */
    public RecyclerViewHolder setImageResource(int viewId, String url) {
        ((NetworkImageView) getView(viewId)).displayImage(url);
        return this;
    }

    public RecyclerViewHolder setImageResource(int viewId, String url, boolean fadeIn) {
        ((NetworkImageView) getView(viewId)).displayImage(url, fadeIn);
        return this;
    }

    /**
     * sizeSuffix is the decode size as "<width>x<height>" in pixels, e.g. "144x144".
     */
    public RecyclerViewHolder setImageResource(int viewId, String url, String sizeSuffix) {
        NetworkImageView imageView = (NetworkImageView) getView(viewId);
        int width = 0;
        int height = 0;
        // Parsing traces: "144x144" gives 144 and 144, and " 200 x 100 " gives 200 and 100 after
        // trim. "144" splits into one part and "ax144" throws, so both leave 0 and 0. The split is
        // on lowercase x only, so "144X144" also stays 0 and 0.
        if (!TextUtils.isEmpty(sizeSuffix)) {
            String[] size = sizeSuffix.split("x");
            if (size.length == 2) {
                try {
                    width = Integer.parseInt(size[0].trim());
                    height = Integer.parseInt(size[1].trim());
                } catch (NumberFormatException e) {
                    // Both are reset, since width may already hold a parsed value when the height
                    // part fails, as with "144xa".
                    width = height = 0;
                }
            }
        }
        // A null or empty sizeSuffix also reaches here, with 0 and 0.
        imageView.displayImage(url, width, height, true);
        return this;
    }

    public RecyclerViewHolder setOnClickListener(int viewId, View.OnClickListener listener) {
        // The listener goes on the child view, so it fires apart from any listener on the whole
        // item.
        getView(viewId).setOnClickListener(listener);
        return this;
    }
}
