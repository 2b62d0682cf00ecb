/*
 * Shows the destinations chosen so far, led by an extra row at position 0 that only displays a
 * head view, so list positions run one ahead of list indices. Each destination row has a cancel
 * control. It sends three destination-changed events with false, removes the destination from the
 * list, refreshes the view, tells the OnEmptyListener when nothing remains, and sends a broadcast
 * after storing the removed destination in the application cache. The constructor keeps the list
 * reference it receives and getDestinations returns that same reference, so removals here act on
 * the caller's list.
 */
package com.jalrarex.chufaba.moudles.plan.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.app.ChufabaApplication;
import com.jalrarex.chufaba.common.controller.MainContext;
import com.jalrarex.chufaba.model.VO.DestinationVO;
import com.jalrarex.chufaba.moudles.plan.PlanAddActivity.OnEmptyListener;

import java.util.List;

public class PlanAddSelectedAdapter extends BaseAdapter {
    private List<DestinationVO> destinations;
    private Context context;
    private OnEmptyListener listener;

    public PlanAddSelectedAdapter(Context context, List<DestinationVO> destinations, OnEmptyListener listener) {
        this.context = context;
        this.destinations = destinations;
        this.listener = listener;
    }

    // Row 0 is the header, destinations follow it
    @Override
    public int getCount() {
        return destinations.size() + 1;
    }

    @Override
    public Object getItem(int i) {
        // Position 0 (the header) and positions past the end give null. With two destinations,
        // getItem(2) returns destinations.get(1).
        return (i > 0 && i < destinations.size() + 1) ? destinations.get(i - 1) : null;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        SelectedItemHolder holder = null;
        if (null == convertView) {
            convertView = LayoutInflater.from(context).inflate(R.layout.plan_add_show_item, null);
            holder = new SelectedItemHolder();
            holder.nameView = (TextView) convertView.findViewById(R.id.plan_add_item_name);
            holder.cancelView = (LinearLayout) convertView.findViewById(R.id.plan_add_item_cancel);
            holder.resultLayout = (LinearLayout) convertView.findViewById(R.id.plan_add_result_layout);
            holder.cacheHeadView = convertView.findViewById(R.id.plan_add_cache_head_view);
            convertView.setTag(holder);
        } else {
            holder = (SelectedItemHolder) convertView.getTag();
        }
        // Header and destination rows share one layout, so both visibilities are set each time; a
        // recycled view may have been either kind.
        if (position == 0) {
            holder.cacheHeadView.setVisibility(View.VISIBLE);
            holder.resultLayout.setVisibility(View.GONE);
        } else {
            holder.cacheHeadView.setVisibility(View.GONE);
            holder.resultLayout.setVisibility(View.VISIBLE);
            final DestinationVO destination = destinations.get(position - 1);
            holder.nameView.setText(destination.name);
            holder.cancelView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    MainContext.mainEventController.dispatchEvent(MainContext.MainEvent.SEARCH_DESTINATION_CHANGED, destination, false);
                    MainContext.mainEventController.dispatchEvent(MainContext.MainEvent.FOREIGN_DESTINATION_CHANGED, destination, false);
                    MainContext.mainEventController.dispatchEvent(MainContext.MainEvent.INTERNAL_DESTINATION_CHANGED, destination, false);
                    // List.remove(Object) removes the first element equal to this destination, by
                    // equals.
                    destinations.remove(destination);
                    PlanAddSelectedAdapter.this.notifyDataSetChanged();
                    // The listener is optional. It fires only when this removal leaves the list
                    // empty.
                    if (destinations.size() == 0 && listener != null) {
                        listener.onEmpty();
                    }
                    Intent intent = new Intent("com.chufaba.cancleChooseCity");
                    // The cache entry is written before the broadcast is sent, because the intent
                    // itself carries no data about which destination was cancelled.
                    ChufabaApplication.app.caches.put("cancel", destination);

                    context.sendBroadcast(intent);
                }
            });
        }
        return convertView;
    }

    public List<DestinationVO> getDestinations() {
        return destinations;
    }

    class SelectedItemHolder {
        TextView nameView;
        LinearLayout cancelView;
        LinearLayout resultLayout;
        View cacheHeadView;
    }
}
