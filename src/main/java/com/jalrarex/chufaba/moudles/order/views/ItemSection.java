/*
 * Builds one form section as a vertical LinearLayout: a TitleItem with the Datum's title and
 * subtitle, then one view per Item made by ItemViewFactory. bind must run first. It creates the
 * container and views, wires value listeners between items by name and type, and finally resets
 * every item view. refreshTitle and setTitleListener depend on the title item that bind creates.
 */
package com.jalrarex.chufaba.moudles.order.views;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import com.jalrarex.chufaba.model.orderWriteInfo.Datum;
import com.jalrarex.chufaba.model.orderWriteInfo.Depends;
import com.jalrarex.chufaba.model.orderWriteInfo.Item;

import java.util.ArrayList;
import java.util.List;

public class ItemSection {

    private LinearLayout container;
    private Datum datum;
    /**
     * Holds only the items the factory could build, in Datum order; the title item is not part of
     * it.
     */
    private List<BaseOrderItemView> itemViews = new ArrayList<>();
    private TitleItem titleItem;
    private String sectionKey;
    private String sectionHint;

    public Datum getDatum() {
        return datum;
    }

    public void setTitleItem(TitleItem titleItem) {
        this.titleItem = titleItem;
    }

    public List<BaseOrderItemView> getItemViews() {
        return itemViews;
    }

    public View getContainer() {
        return container;
    }

    public void setContainer(LinearLayout container) {
        this.container = container;
    }

    /**
     * Order matters: the container must exist before views are added, and linking needs the full
     * itemViews list.
     */
    public void bind(Context context, Datum datum) {
        this.datum = datum;
        createContainer(context);
        addTitleItem(context);
        for (Item item : datum.getItems()) {
            addItem(context, item);
        }
        // Item views are reset only after linking, once every view and listener is in place.
        linkDependencies();
        bindItems();
    }

    private void createContainer(Context context) {
        LinearLayout container = new LinearLayout(context);
        container.setOrientation(LinearLayout.VERTICAL);
        setContainer(container);
    }

    private void addTitleItem(Context context) {
        titleItem = new TitleItem(context);
        titleItem.setTitle(datum.getTitle());
        titleItem.setValue(datum.getSubtitle());
        container.addView(titleItem);
        setTitleItem(titleItem);
    }

    public void refreshTitle() {
        titleItem.setTitle(datum.getTitle());
        titleItem.setValue(datum.getSubtitle());
    }

    private void addItem(Context context, Item item) {
        BaseOrderItemView itemView = ItemViewFactory.createItemView(context, item);
        // An unknown item type yields no view and is left out of the section.
        if (itemView == null) {
            return;
        }
        itemView.setItem(item);
        itemViews.add(itemView);
        container.addView(itemView);
    }

    /**
     * 建立依赖关系
     */
    public void linkDependencies() {
        // An item with depends registers its own listener on each item whose name matches, passing
        // the parsed depends value. An item with update does the same with index 0, and is linked
        // this way only if it has no depends. A non-integer depends value is logged and that link
        // skipped.
        for (BaseOrderItemView sourceItem : itemViews) {
            if (sourceItem.getItem().getDepends() != null) {
                Depends depends = sourceItem.getItem().getDepends();
                for (BaseOrderItemView itemView : itemViews) {
                    if (depends.getName().equals(itemView.getItem().getName())) {
                        try {
                            itemView.addListener(sourceItem.createListener(Integer.parseInt(depends.getValue())));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            } else if (sourceItem.getItem().getUpdate() != null) {
                Depends update = sourceItem.getItem().getUpdate();
                for (BaseOrderItemView itemView : itemViews) {
                    if (update.getName().equals(itemView.getItem().getName())) {
                        try {
                            itemView.addListener(sourceItem.createListener(0));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            // Separately, every num item's listener is added to each calendar item in the section.
            if (sourceItem.getItem().getType().equals("calendar")) {
                for (BaseOrderItemView itemView : itemViews) {
                    if (itemView.getItem().getType().equals("num")) {
                        sourceItem.addListener(itemView.createListener(0));
                    }
                }
            }
        }
    }

    public void bindItems() {
        for (BaseOrderItemView itemView : itemViews) {
            itemView.reset();
        }
    }

    /**
     * Requires bind to have run, since titleItem is created there.
     */
    public void setTitleListener(BaseOrderItemView.ValueListener listener) {
        titleItem.addListener(listener);
    }

    public void setSectionKey(String sectionKey) {
        this.sectionKey = sectionKey;
    }

    public String getSectionKey() {
        return sectionKey;
    }

    public String getSectionHint() {
        return sectionHint;
    }

    public void setSectionHint(String hint) {
        this.sectionHint = hint;
    }
}
