/*
 * Full-size horizontal bar that shows the previous date with an arrow, or a no-data message with
 * the arrow hidden. The row is inflated into the bar during construction, so the setters can be
 * called right after it. The arrow can be turned to point the other way and turned back.
 */
package com.jalrarex.chufaba.common.view.datenav;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalrarex.chufaba.R;

public class PreviousDateBar extends LinearLayout {

    private Context context;

    private TextView dateText;
    private ImageView arrowImage;

    public PreviousDateBar(Context context) {
        super(context);
        this.context = context;
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setOrientation(HORIZONTAL);
        setBackgroundColor(getResources().getColor(R.color.common_empty_color));

        initViews();
    }

    private void initViews() {
        LayoutInflater.from(context).inflate(R.layout.page_previous_layout, this, true);
        dateText = (TextView) findViewById(R.id.previous_date);
        arrowImage = (ImageView) findViewById(R.id.previous_image);
    }

    public void setPreviousDate(String date) {
        dateText.setText(date);
        arrowImage.setVisibility(VISIBLE);
    }

    public void setNoData() {
        // INVISIBLE keeps the arrow's space, so the text does not shift.
        arrowImage.setVisibility(INVISIBLE);
        dateText.setText(R.string.common_no_data);
    }

    /**
     * A rotation of 180 turns the arrow to point the other way; resetArrow restores 0.
     */
    public void rotateArrowDown() {
        arrowImage.setRotation(180);
    }

    public void resetArrow() {
        arrowImage.setRotation(0);
    }
}
