/*
 * Lays out the data items first and the footer views after them in one RecyclerView.
 * getItemViewType gives items type 0 and each footer its own type from its index.
 * onCreateViewHolder inflates attachLayoutRes() for items or wraps the stored footer view, and
 * onBindViewHolder binds only items, through convert, and attaches the click handler to them.
 */
package com.jalrarex.chufaba.moudles.custom.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jalrarex.chufaba.moudles.custom.listener.OnRecyclerViewItemClickListener;

import java.util.ArrayList;
import java.util.List;

/**
 * RecyclerView adapter whose items all use attachLayoutRes(), with optional footer views after
 * the items and an item click listener given the item position.
 */
public abstract class BaseQuickAdapter<T> extends RecyclerView.Adapter<RecyclerBaseViewHolder> {

    private static final int VIEW_TYPE_ITEM = 0;
    /**
     * Footer n has the view type VIEW_TYPE_FOOTER + n.
     */
    private static final int VIEW_TYPE_FOOTER = 1000;

    protected Context mContext;
    protected List<T> mData;
    /**
     * Footer views are made by the caller and wrapped as they are, so each view can sit in only
     * one holder at a time.
     */
    private final List<View> footerViews = new ArrayList<>();
    private OnRecyclerViewItemClickListener onItemClickListener;

    public BaseQuickAdapter(Context context, List<T> data) {
        this.mContext = context;
        this.mData = data != null ? data : new ArrayList<T>();
    }

    protected abstract int attachLayoutRes();

    protected abstract void convert(RecyclerBaseViewHolder holder, T item);

    public void updateItems(List<T> items) {
        mData = items != null ? items : new ArrayList<T>();
        notifyDataSetChanged();
    }

    public void addFooterView(View footerView) {
        footerViews.add(footerView);
        notifyDataSetChanged();
    }

    public void setOnItemClickListener(OnRecyclerViewItemClickListener listener) {
        this.onItemClickListener = listener;
    }

    @Override
    public int getItemViewType(int position) {
        // Example with 5 items and 2 footers: positions 0–4 give 0, position 5 gives 1000 and
        // position 6 gives 1001, which onCreateViewHolder maps back to footerViews index 1. A
        // distinct type per footer keeps RecyclerView from recycling one footer's holder into
        // another footer's place.
        return position < mData.size() ? VIEW_TYPE_ITEM : VIEW_TYPE_FOOTER + position - mData.size();
    }

    @Override
    public RecyclerBaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType >= VIEW_TYPE_FOOTER) {
            return new RecyclerBaseViewHolder(footerViews.get(viewType - VIEW_TYPE_FOOTER));
        }
        View itemView = LayoutInflater.from(mContext).inflate(attachLayoutRes(), parent, false);
        return new RecyclerBaseViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final RecyclerBaseViewHolder holder, int position) {
        // A footer's content comes from its own view, so only item positions reach convert and get
        // a click handler.
        if (position >= mData.size()) {
            return;
        }
        convert(holder, mData.get(position));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at click time rather than captured at bind time, so it
                // stays right after items are inserted or removed without a rebind. NO_POSITION,
                // such as during a removal, and positions past the items are ignored.
                int adapterPosition = holder.getAdapterPosition();
                if (onItemClickListener != null && adapterPosition != RecyclerView.NO_POSITION
                        && adapterPosition < mData.size()) {
                    onItemClickListener.onItemClick(v, adapterPosition);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return mData.size() + footerViews.size();
    }
}
