/*
 * Holder that inflates the header layout for a day in the location list and fills its day and
 * destination texts. The inflated layout is not attached to this view, so callers add the result
 * of getView themselves.
 */
package com.jalrarex.chufaba.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.util.StringUtils2;

public class LocationListEditHeaderView extends View {

    private View view;

    private Context context;

    private TextView dayView;

    private TextView destView;

    public LocationListEditHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initViews();
    }

    public LocationListEditHeaderView(Context context) {
        super(context, null);
        this.context = context;
        initViews();
    }


    private void initViews() {
        view = LayoutInflater.from(context).inflate(R.layout.location_list_edit_header, null);
        dayView = (TextView) view.findViewById(R.id.location_list_edit_header_day);
        destView = (TextView) view.findViewById(R.id.location_list_edit_header_dest);
    }

    public View getView() {
        return view;
    }

    public void setData(int day, String dest) {
        // day is zero-based: 0 shows DAY 1.
        dayView.setText("DAY " + (day + 1));
        // A blank destination clears the text rather than leaving an earlier value.
        if (!StringUtils2.isBlank(dest)){
            //前面加一个空格
            destView.setText(" " + dest);
        } else {
            destView.setText("");
        }
    }
}
