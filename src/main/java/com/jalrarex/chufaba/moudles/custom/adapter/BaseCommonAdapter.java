/*
 * Feeds a ListView or GridView from a list held by reference. getView reuses or creates a
 * BaseViewHolder for the row, then hands that holder and the item to the subclass's convert.
 * updateItems swaps in a new list and tells the view to redraw.
 */
package com.jalrarex.chufaba.moudles.custom.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * List/grid adapter over one row layout; subclasses bind a row in convert. An item's id is its
 * position.
 */
public abstract class BaseCommonAdapter<T> extends BaseAdapter {

    protected Context mContext;
    protected List<T> mDatas;
    protected final int mItemLayoutId;

    public BaseCommonAdapter(Context context, List<T> datas, int itemLayoutId) {
        this.mContext = context;
        // A null list becomes an empty one, so getCount and getItem need no null checks. A given
        // list is used as is and not copied, so the caller's later edits show after
        // notifyDataSetChanged.
        this.mDatas = datas != null ? datas : new ArrayList<T>();
        this.mItemLayoutId = itemLayoutId;
    }

    @Override
    public int getCount() {
        return mDatas.size();
    }

    @Override
    public T getItem(int position) {
        return mDatas.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The same layout id is passed on every call. That is what lets any recycled row be
        // reused, because the holder ignores the id when convertView already carries a holder.
        BaseViewHolder holder = BaseViewHolder.get(mContext, convertView, parent, mItemLayoutId, position);
        convert(holder, getItem(position));
        return holder.getConvertView();
    }

    /**
     * Shows items in place of the current ones.
     */
    public void updateItems(List<T> items) {
        mDatas = items != null ? items : new ArrayList<T>();
        notifyDataSetChanged();
    }

    public abstract void convert(BaseViewHolder holder, T item);
}
