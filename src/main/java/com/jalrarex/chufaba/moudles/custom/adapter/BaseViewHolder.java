/*
 * Lets BaseCommonAdapter reuse rows. get either returns the holder stored in a recycled row's tag,
 * with its position updated, or inflates a new row and tags it. getView looks each child view up
 * once per id and keeps it, and the chained setters write text, colors, images, visibility,
 * backgrounds and layout params through that cache.
 */
package com.jalrarex.chufaba.moudles.custom.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Row holder of BaseCommonAdapter: keeps the row view in its tag and caches the views found in
 * it by id.
 */
public class BaseViewHolder {

    private final SparseArray<View> views = new SparseArray<>();
    private final View convertView;
    private int position;

    private BaseViewHolder(Context context, ViewGroup parent, int layoutId, int position) {
        this.position = position;
        convertView = LayoutInflater.from(context).inflate(layoutId, parent, false);
        // The tag is how get finds this holder again from the recycled view.
        convertView.setTag(this);
    }

    /**
     * Reuses the holder of convertView, or inflates layoutId for a new row.
     */
    public static BaseViewHolder get(Context context, View convertView, ViewGroup parent, int layoutId, int position) {
        // A convertView with any other tag is not reused; a new row is inflated instead. When a
        // holder is reused, layoutId is not checked, so all rows of one adapter must share one
        // layout.
        if (convertView == null || !(convertView.getTag() instanceof BaseViewHolder)) {
            return new BaseViewHolder(context, parent, layoutId, position);
        }
        BaseViewHolder holder = (BaseViewHolder) convertView.getTag();
        holder.position = position;
        return holder;
    }

    public View getConvertView() {
        return convertView;
    }

    public int getPosition() {
        return position;
    }

    public View getView(int viewId) {
        // The cache lives as long as the row view, so a reused row also reuses its found views. If
        // findViewById returns null, the next call searches again, since a null entry counts as a
        // miss.
        View view = views.get(viewId);
        if (view == null) {
            view = convertView.findViewById(viewId);
            views.put(viewId, view);
        }
        return view;
    }

    public BaseViewHolder setText(int viewId, CharSequence text) {
        ((TextView) getView(viewId)).setText(text);
        return this;
    }

    /**
     * With goneIfEmpty the view is hidden while the text is empty and shown otherwise.
     */
    public BaseViewHolder setText(int viewId, CharSequence text, boolean goneIfEmpty) {
        TextView view = (TextView) getView(viewId);
        view.setText(text);
        if (goneIfEmpty) {
            // Null and "" both count as empty, and GONE means the view takes no space. With
            // goneIfEmpty false, visibility is left as it was.
            view.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
        }
        return this;
    }

    public BaseViewHolder setTextColor(int viewId, int color) {
        ((TextView) getView(viewId)).setTextColor(color);
        return this;
    }

    public BaseViewHolder setTextColorRes(int viewId, int colorRes) {
        ((TextView) getView(viewId)).setTextColor(ContextCompat.getColor(convertView.getContext(), colorRes));
        return this;
    }

    public BaseViewHolder setImageResource(int viewId, int resId) {
        ((ImageView) getView(viewId)).setImageResource(resId);
        return this;
    }

    public BaseViewHolder setVisible(int viewId, boolean visible) {
        // GONE rather than INVISIBLE, so a hidden view leaves no gap in the row.
        getView(viewId).setVisibility(visible ? View.VISIBLE : View.GONE);
        return this;
    }

    public BaseViewHolder setBackgroundRes(int viewId, int backgroundRes) {
        getView(viewId).setBackgroundResource(backgroundRes);
        return this;
    }

    public BaseViewHolder setLayoutParams(int viewId, ViewGroup.LayoutParams params) {
        getView(viewId).setLayoutParams(params);
        return this;
    }
}
