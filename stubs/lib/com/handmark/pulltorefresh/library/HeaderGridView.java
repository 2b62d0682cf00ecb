/*
 * Part of the PullToRefresh stand-in (see PullToRefreshBase): a platform GridView that can show
 * header views above its items. Each header takes a whole row: the grid's adapter is wrapped so
 * that a header is the first cell of its row and the rest of that row stays empty.
 */
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.Space;

import java.util.ArrayList;
import java.util.List;

public class HeaderGridView extends GridView {

    private final List<View> headers = new ArrayList<View>();
    private ListAdapter innerAdapter;
    private HeaderAdapter headerAdapter;

    public HeaderGridView(Context context) {
        super(context);
    }

    public HeaderGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void addHeaderView(View view) {
        headers.add(view);
        if (headerAdapter != null) {
            headerAdapter.notifyDataSetChanged();
        }
    }

    public int getHeaderViewCount() {
        return headers.size();
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (headerAdapter != null && innerAdapter != null) {
            innerAdapter.unregisterDataSetObserver(headerAdapter.observer);
        }
        innerAdapter = adapter;
        headerAdapter = adapter == null ? null : new HeaderAdapter();
        if (adapter != null) {
            adapter.registerDataSetObserver(headerAdapter.observer);
        }
        super.setAdapter(headerAdapter);
    }

    private int columns() {
        int columns = getNumColumns();
        return columns > 0 ? columns : 1;
    }

    private class HeaderAdapter extends BaseAdapter {

        final DataSetObserver observer = new DataSetObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }

            @Override
            public void onInvalidated() {
                notifyDataSetInvalidated();
            }
        };

        private int headerCells() {
            return headers.size() * columns();
        }

        @Override
        public int getCount() {
            return headerCells() + innerAdapter.getCount();
        }

        @Override
        public Object getItem(int position) {
            return position < headerCells() ? null : innerAdapter.getItem(position - headerCells());
        }

        @Override
        public long getItemId(int position) {
            return position < headerCells() ? -1L : innerAdapter.getItemId(position - headerCells());
        }

        @Override
        public boolean isEnabled(int position) {
            return position >= headerCells() && innerAdapter.isEnabled(position - headerCells());
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public int getViewTypeCount() {
            return innerAdapter.getViewTypeCount() + 1;
        }

        @Override
        public int getItemViewType(int position) {
            if (position < headerCells()) {
                return IGNORE_ITEM_VIEW_TYPE;
            }
            int type = innerAdapter.getItemViewType(position - headerCells());
            return type == IGNORE_ITEM_VIEW_TYPE ? type : type + 1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (position < headerCells()) {
                if (position % columns() == 0) {
                    View header = headers.get(position / columns());
                    if (header.getParent() instanceof ViewGroup && header.getParent() != parent) {
                        ((ViewGroup) header.getParent()).removeView(header);
                    }
                    return header;
                }
                Space filler = new Space(parent.getContext());
                filler.setMinimumHeight(0);
                return filler;
            }
            return innerAdapter.getView(position - headerCells(), convertView, parent);
        }
    }
}
