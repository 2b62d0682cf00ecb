/*
 * Shows the items as a single-choice list inside an AlertDialog and keeps the tapped row in
 * currentIndex. Callers read that index through getCurrentIndex once the OK button is pressed. The
 * OK listener runs before the dialog is dismissed, and the cancel button only dismisses.
 */
package com.jalrarex.chufaba.moudles.custom.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * Pick one entry of a list. The current index is 1-based (the first entry is 1) and starts at the
 * entry equal to the given value, or at 1.
 */
public class SingleChooseDialog extends AlertDialog {

    private int currentIndex = 1;
    private View.OnClickListener okListener;
    private final ListView listView;

    public SingleChooseDialog(Context context, String selectedValue, String[] items) {
        super(context);
        // A null array is turned into an empty one so the loop and the adapter below still work;
        // no row is then checked, and currentIndex stays 1.
        if (items == null) {
            items = new String[0];
        }
        // Only the first match counts, and a null selectedValue matches nothing because equals is
        // called on the item; with items {a, b, c} and "b" the index becomes 2.
        for (int i = 0; i < items.length; i++) {
            if (items[i] != null && items[i].equals(selectedValue)) {
                currentIndex = i + 1;
                break;
            }
        }
        listView = new ListView(context);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_list_item_single_choice, items));
        if (items.length > 0) {
            // The list positions start at zero, so one is taken off the 1-based index.
            listView.setItemChecked(currentIndex - 1, true);
            listView.setSelection(currentIndex - 1);
        }
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only a tap changes the index, and nothing reports it until OK is pressed.
                currentIndex = position + 1;
            }
        });
        setView(listView);
        setButton(BUTTON_NEGATIVE, "取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        setButton(BUTTON_POSITIVE, "确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (okListener != null) {
                    okListener.onClick(getButton(BUTTON_POSITIVE));
                }
                dialog.dismiss();
            }
        });
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setOkButtonClickListener(View.OnClickListener listener) {
        this.okListener = listener;
    }
}
