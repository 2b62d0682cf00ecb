/*
 * Backs a list of searchable destinations, showing each row's name, a checked or unchecked icon
 * and a hot marker. Checked state lives in the position map passed in by the caller, which this
 * adapter both reads and changes; a row counts as checked when its position is a key. Clicking a
 * row flips that membership, swaps the icon in place, and sends three destination-changed events
 * through MainContext.mainEventController with the destination and its new state. Because the
 * state is keyed by position, the map only matches the rows while the list keeps the order the map
 * was built against.
 */
package com.jalrarex.chufaba.moudles.plan.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.common.controller.MainContext;
import com.jalrarex.chufaba.model.VO.DestinationVO;

import java.util.List;
import java.util.Map;

public class DestinationSearchAdapter extends BaseAdapter {
    private List<DestinationVO> destinations;
    private Context context;
    /**
     * Keys are list positions. The click handler stores each key as its own value, and only
     * whether a key is present is ever read.
     */
    private Map<Integer, Integer> checkedPositions;

    public DestinationSearchAdapter(Context context, List<DestinationVO> destinations, Map<Integer, Integer> checked) {
        this.context = context;
        this.destinations = destinations;
        this.checkedPositions = checked;
    }

    @Override
    public int getCount() {
        return destinations.size();
    }

    @Override
    public Object getItem(int i) {
        return destinations.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        final SearchItemHolder itemHolder;
        if (null == convertView) {
            convertView = LayoutInflater.from(context).inflate(R.layout.plan_add_destination_search_item, null);
            itemHolder = new SearchItemHolder();
            itemHolder.nameView = (TextView) convertView.findViewById(R.id.plan_destination_search_item_name);
            itemHolder.checkView = (ImageView) convertView.findViewById(R.id.plan_destination_search_item_cb);
            itemHolder.hotView = (ImageView) convertView.findViewById(R.id.plan_destination_search_item_hot);
            itemHolder.itemView = (LinearLayout) convertView.findViewById(R.id.plan_destination_search_item);
            // The holder is kept as the row's tag so a recycled row skips the findViewById
            // lookups.
            convertView.setTag(itemHolder);
        } else {
            itemHolder = (SearchItemHolder) convertView.getTag();
        }
        final DestinationVO destination = destinations.get(position);
        itemHolder.nameView.setText(destination.searchName);
        // The row's current position is written onto the clickable view on every bind, so a
        // recycled view never carries the position of the row it showed before.
        itemHolder.itemView.setTag(position);

        // Both branches set an icon because a recycled view may still show the previous row's
        // state.
        if (checkedPositions.containsKey(position)) {
            itemHolder.checkView.setImageResource(R.drawable.destination_add_checked);
        } else {
            itemHolder.checkView.setImageResource(R.drawable.destination_add_unchecked);
        }
        if (destination.isHot()) {
            itemHolder.hotView.setVisibility(View.VISIBLE);
        } else {
            itemHolder.hotView.setVisibility(View.GONE);
        }
        // Toggles the checked state of the clicked destination and announces the change
        itemHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int position;
                // Reads back the Integer tag written during binding, so the handler acts on the
                // row as bound now.
                position = Integer.valueOf(view.getTag().toString());
                // On check the events go out before the position is added, and on uncheck the
                // position is removed first. In both cases the position is absent from the map
                // while the events are being dispatched.
                if (!checkedPositions.containsKey(position)) {
                    DestinationVO dest = destinations.get(position);
                    itemHolder.checkView.setImageResource(R.drawable.destination_add_checked);
                    MainContext.mainEventController.dispatchEvent(MainContext.MainEvent.INTERNAL_DESTINATION_CHANGED, dest, true);
                    MainContext.mainEventController.dispatchEvent(MainContext.MainEvent.FOREIGN_DESTINATION_CHANGED, dest, true);
                    MainContext.mainEventController.dispatchEvent(MainContext.MainEvent.RESULT_DESTINATION_CHANGED, dest, true);
                    checkedPositions.put(position, position);
                } else {
                    checkedPositions.remove(position);
                    itemHolder.checkView.setImageResource(R.drawable.destination_add_unchecked);
                    DestinationVO dest = destinations.get(position);
                    MainContext.mainEventController.dispatchEvent(MainContext.MainEvent.INTERNAL_DESTINATION_CHANGED, dest, false);
                    MainContext.mainEventController.dispatchEvent(MainContext.MainEvent.FOREIGN_DESTINATION_CHANGED, dest, false);
                    MainContext.mainEventController.dispatchEvent(MainContext.MainEvent.RESULT_DESTINATION_CHANGED, dest, false);
                }
            }
        });
        return convertView;
    }

    /**
     * Caches the row's child views so they are looked up only when the row is first inflated.
     */
    class SearchItemHolder {
        TextView nameView;
        ImageView checkView;
        ImageView hotView;
        LinearLayout itemView;
    }
}
