package com.jalrarex.chufaba.common.view;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.model.Destination.Guide;
import com.jalrarex.chufaba.moudles.destination.adapter.DomesticAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * One block of the destination home: a title row (abroad or domestic, with the number of
 * destinations) that leads to the full list, and a grid of destination tiles, three to a row.
 */
public class DestinationView extends LinearLayout {

    private TextView titleView;
    private View moreView;
    private RecyclerView recyclerView;

    public DestinationView(Context context) {
        super(context);
        initViews(context);
    }

    public DestinationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    private void initViews(Context context) {
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.view_destination, this, true);
        titleView = (TextView) findViewById(R.id.view_destination_txt_title);
        moreView = findViewById(R.id.view_destination_rela_more);
        recyclerView = (RecyclerView) findViewById(R.id.view_destination_recycler);
        recyclerView.setLayoutManager(new GridLayoutManager(context, 3));
        recyclerView.setNestedScrollingEnabled(false);
    }

    /**
     * The index of this block (0 abroad, 1 domestic); the "more" row carries it as its tag.
     */
    public void setIndex(int index) {
        moreView.setTag(index);
    }

    public void bindGuides(List<Guide> guides, int total, boolean domestic) {
        titleView.setText((domestic ? "国内" : "国外") + "（" + total + "）");
        recyclerView.setAdapter(new DomesticAdapter(getContext(), guides != null ? guides : new ArrayList<Guide>()));
    }

    public void setOnMoreClickListener(View.OnClickListener listener) {
        moreView.setOnClickListener(listener);
    }
}
