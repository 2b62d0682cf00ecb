/*
 * Tracks selected positions for a RecyclerView adapter, storing only selected rows as true entries
 * so an absent key reads as unselected. Rows are toggled one at a time with setSelected, restored
 * in bulk with setSelectedItems and queried with isSelected while binding.
 */
package com.jalrarex.chufaba.moudles.common.adapter.common;

import android.support.v7.widget.RecyclerView;

import java.util.HashMap;
import java.util.Map;

public abstract class SelectedRecyclerAdapter extends RecyclerView.Adapter {

    protected Map<Integer, Boolean> selectedItems = new HashMap<Integer, Boolean>();

    public void setSelected(int position, boolean selected) {
        if (!selectedItems.containsKey(position) && selected) {
            selectedItems.put(position, true);
        } else if (selectedItems.containsKey(position) && !selected) {
            selectedItems.remove(position);
        }
    }

    /**
     * A null map is ignored and keeps the current selection; otherwise its entries are copied in,
     * not the map itself.
     */
    public void setSelectedItems(Map<Integer, Boolean> selectedItems) {
        if (selectedItems != null) {
            if (this.selectedItems == null) {
                this.selectedItems = new HashMap<>();
            }
            this.selectedItems.clear();
            this.selectedItems.putAll(selectedItems);
        }
    }

    public boolean isSelected(int position) {
        if (selectedItems != null && position >= 0) {
            Boolean isSelected = selectedItems.get(Integer.valueOf(position));
            return isSelected != null && isSelected;
        }
        return false;
    }
}
