/*
 * Shows a bottom sheet listing text choices with a cancel row at the end; tapping a choice
 * dismisses the sheet and passes the choice's index to the item listener. The constructor sets the
 * window to full width at the bottom and builds the content container, so rows can be added before
 * show, and onCreate only sets that container as content. Rows come from addItemsWithColors, which
 * builds one view per string, or from setItems, which uses a ListView adapter. showItemsDialog is
 * the one-call path through addItemsWithColors.
 */
package com.jalrarex.chufaba.common.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.SparseIntArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.util.CommonUtils;
import com.jalrarex.chufaba.util.DisplayUtil;
import com.jalrarex.common.base.SimpleListAdapter;

import java.util.List;

public class SlideUpListDialog extends Dialog {

    private LinearLayout container;
    private ListView listView;
    private SimpleListAdapter adapter;
    private List<String> listItems;

    public SlideUpListDialog(Context context) {
        super(context, R.style.SlideUpDialog);
        setupWindow();
    }

    private void setupWindow() {
        // Runs in the constructor rather than in onCreate, so the container exists when
        // addItemsWithColors or setItems fills it before the dialog is shown.
        setCanceledOnTouchOutside(true);
        Window dialogWindow = getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.gravity = Gravity.BOTTOM;
        dialogWindow.setAttributes(lp);
        container = new LinearLayout(getContext());
        container.setOrientation(LinearLayout.VERTICAL);
        container.setDividerDrawable(getContext().getResources().getDrawable(R.drawable.common_divider_black_10));
        container.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
        container.setBackgroundColor(DisplayUtil.getCachedColor(getContext().getResources(), R.color.common_white));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(container);
    }

    private OnItemClickListener itemClickListener;

    public SlideUpListDialog setItemClickListener(OnItemClickListener listener) {
        itemClickListener = listener;
        return this;
    }

    /**
     * Rebuilds every row: it removes the old children, then adds one row per item plus a cancel
     * row. i starts at -1 and is incremented at the top of the loop, so rows are tagged 0, 1, 2
     * and so on. For example, items A and B with colors {1: red} give A in black tagged 0 and B in
     * red tagged 1. An empty list leaves only the cancel row.
     */
    public SlideUpListDialog addItemsWithColors(List<String> items, SparseIntArray colors) {
        int itemHeight = DisplayUtil.dpToPx(48.0F);
        int i = -1;
        container.removeAllViews();
        // Each row is 48dp for the text plus one pixel for the divider line beneath it.
        LinearLayout.LayoutParams containerLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, itemHeight + 1);
        LinearLayout.LayoutParams tvLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, itemHeight);
        for (String item : items) {
            i++;
            LinearLayout ll = new LinearLayout(getContext());
            ll.setOrientation(LinearLayout.VERTICAL);
            TextView tv = new TextView(getContext());
            tv.setGravity(Gravity.CENTER);
            tv.setText(item);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            // indexOfKey tests whether the index is present, so a missing index falls back to
            // black rather than to the 0 that SparseIntArray.get returns for an absent key.
            if (colors != null && colors.indexOfKey(i) >= 0) {
                tv.setTextColor(colors.get(i));
            } else {
                tv.setTextColor(DisplayUtil.getCachedColor(getContext().getResources(), R.color.common_black));
            }
            tv.setTag(i);
            tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                    if (itemClickListener != null) {
                        // The tag holds the row's index as a boxed Integer, and the cast unboxes
                        // it.
                        itemClickListener.onClick((int) v.getTag());
                    }
                }
            });
            ll.addView(tv, tvLayoutParams);
            View line = new View(getContext());
            line.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
            line.setBackgroundColor(getContext().getResources().getColor(R.color.common_divider));
            ll.addView(line);
            container.addView(ll, containerLayoutParams);
        }
        TextView tv = new TextView(getContext());
        tv.setBackgroundColor(DisplayUtil.getCachedColor(getContext().getResources(), R.color.black_4));
        tv.setGravity(Gravity.CENTER);
        tv.setText("取消");
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        tv.setTextColor(DisplayUtil.getCachedColor(getContext().getResources(), R.color.common_black));
        // The cancel row is tagged with the last item index, but its click only dismisses and
        // never reads the tag.
        tv.setTag(i);
        tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        container.addView(tv, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, itemHeight));
        return this;
    }

    // The appended "取消" entry is rendered as the cancel row
    public SlideUpListDialog setItems(List<String> items) {
        // Appends the cancel label to the caller's own list, so that list grows by one on each
        // call, and any item equal to the label is drawn as a cancel row with no callback. The
        // first call creates the ListView and adapter; later calls pass the new list to the
        // existing adapter.
        items.add("取消");
        listItems = items;
        if (listView == null) {
            listView = new ListView(getContext());
            listView.setDividerHeight(0);
            listView.setBackgroundColor(DisplayUtil.getCachedColor(getContext().getResources(), R.color.common_white));
            final int itemHeight = DisplayUtil.dpToPx(48.0F);
            adapter = new SimpleListAdapter<String>(items, getContext()) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    // Reads listItems, which each setItems call replaces, rather than a copy held
                    // by the adapter.
                    String item = SlideUpListDialog.this.listItems.get(position);
                    LinearLayout ll = new LinearLayout(SlideUpListDialog.this.getContext());
                    ll.setOrientation(LinearLayout.VERTICAL);
                    // Each row is built fresh, with no reuse of convertView; an ordinary row
                    // reports its adapter position when tapped.
                    if (!item.equals("取消")) {
                        TextView tv = new TextView(SlideUpListDialog.this.getContext());
                        tv.setHeight(itemHeight);
                        tv.setGravity(Gravity.CENTER);
                        tv.setText(item);
                        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                        tv.setTextColor(DisplayUtil.getCachedColor(SlideUpListDialog.this.getContext().getResources(), R.color.common_black));
                        tv.setTag(position);
                        tv.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                SlideUpListDialog.this.dismiss();
                                if (itemClickListener != null) {
                                    itemClickListener.onClick((int) v.getTag());
                                }
                            }
                        });
                        ll.addView(tv);
                        View line = new View(SlideUpListDialog.this.getContext());
                        line.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
                        line.setBackgroundColor(SlideUpListDialog.this.getContext().getResources().getColor(R.color.common_divider));
                        ll.addView(line);
                    } else {
                        TextView tv = new TextView(SlideUpListDialog.this.getContext());
                        tv.setHeight(itemHeight);
                        tv.setBackgroundColor(DisplayUtil.getCachedColor(SlideUpListDialog.this.getContext().getResources(), R.color.black_4));
                        tv.setGravity(Gravity.CENTER);
                        tv.setText("取消");
                        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                        tv.setTextColor(DisplayUtil.getCachedColor(SlideUpListDialog.this.getContext().getResources(), R.color.common_black));
                        tv.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                SlideUpListDialog.this.dismiss();
                            }
                        });
                        ll.addView(tv);
                    }
                    return ll;
                }
            };
            listView.setAdapter(adapter);
            container.addView(listView);
        } else {
            if (adapter != null) {
                adapter.setItems(items);
            }
        }
        return this;
    }

    public static void showItemsDialog(Context context, List<String> items, SparseIntArray colors, OnItemClickListener listener) {
        // Returns without showing anything when isCollectionEmpty reports the list empty.
        if (CommonUtils.isCollectionEmpty(items)) {
            return;
        }
        new SlideUpListDialog(context).setItemClickListener(listener).addItemsWithColors(items, colors).show();
    }

    public interface OnItemClickListener {
        public void onClick(int position);
    }
}
