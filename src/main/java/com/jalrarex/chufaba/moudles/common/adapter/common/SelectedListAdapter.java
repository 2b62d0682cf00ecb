/*
 * Keeps a per-position selection set for list adapters: setSelected adds or removes one row,
 * setSelectedItems replaces the set from a map and isSelected reads it back. Only selected
 * positions are stored, always as true, so a missing key means not selected.
 */
package com.jalrarex.chufaba.moudles.common.adapter.common;

import android.widget.BaseAdapter;

import java.util.HashMap;
import java.util.Map;

public abstract class SelectedListAdapter extends BaseAdapter {

    protected Map<Integer, Boolean> selectedItems = new HashMap<Integer, Boolean>();

    /**
     * Does nothing when the row is already in the asked state, so repeated calls are harmless.
     */
    public void setSelected(int position, boolean selected) {
        if (!selectedItems.containsKey(position) && selected) {
            selectedItems.put(position, true);
        } else if (selectedItems.containsKey(position) && !selected) {
            selectedItems.remove(position);
        }
    }

    public void setSelectedItems(Map<Integer, Boolean> selectedItems) {
        if (selectedItems != null) {
            if (this.selectedItems == null) {
                this.selectedItems = new HashMap<Integer, Boolean>();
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
