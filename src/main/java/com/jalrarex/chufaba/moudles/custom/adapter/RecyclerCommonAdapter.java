/*
 * Binds every position with one layout. onCreateViewHolder inflates mLayoutId through
 * RecyclerViewHolder.createViewHolder, and onBindViewHolder passes holder, item and position to
 * convert. The payload overload sends non-empty payloads to convertPayloads, which by default does
 * a full convert.
 */
package com.jalrarex.chufaba.moudles.custom.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import java.util.List;

/**
 * RecyclerView adapter over one item layout; subclasses bind an item in convert, and a partial
 * rebind (non-empty payloads) in convertPayloads.
 */
public abstract class RecyclerCommonAdapter<T> extends RecyclerView.Adapter<RecyclerViewHolder> {

    protected Context mContext;
    protected List<T> mDatas;
    protected int mLayoutId;

    public RecyclerCommonAdapter(Context context, List<T> datas, int layoutId) {
        this.mContext = context;
        // Unlike the other adapters, a null list is kept here as null. getItemCount then reports
        // 0, so no bind is asked for.
        this.mDatas = datas;
        this.mLayoutId = layoutId;
    }

    @Override
    public RecyclerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createBaseViewHolder(parent, mLayoutId);
    }

    /**
     * Public, so a subclass can build holders for another layout id.
     */
    public RecyclerViewHolder createBaseViewHolder(ViewGroup parent, int layoutId) {
        return RecyclerViewHolder.createViewHolder(mContext, parent, layoutId);
    }

    @Override
    public void onBindViewHolder(RecyclerViewHolder holder, int position) {
        convert(holder, mDatas.get(position), position);
    }

    @Override
    public void onBindViewHolder(RecyclerViewHolder holder, int position, List<Object> payloads) {
        // RecyclerView passes an empty payload list for a plain bind, and a non-empty one after
        // notifyItemChanged with a payload.
        if (payloads == null || payloads.isEmpty()) {
            onBindViewHolder(holder, position);
        } else {
            convertPayloads(holder, mDatas.get(position), position, payloads);
        }
    }

    @Override
    public int getItemCount() {
        return mDatas == null ? 0 : mDatas.size();
    }

    public abstract void convert(RecyclerViewHolder holder, T item, int position);

    /**
     * Override to change only what the payloads name; this default redraws the whole item.
     */
    public void convertPayloads(RecyclerViewHolder holder, T item, int position, List<Object> payloads) {
        convert(holder, item, position);
    }
}
