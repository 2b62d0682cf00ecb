/*
 * Shows the recommend groups of one Datum through RecommendProductAdapter inside ProductActivity,
 * with an optional dismissible banner above the list. The Datum is read from the arguments or,
 * when restoring, from saved state, and it is saved back under the same key. init then builds the
 * adapter, the banner and a touch hook that calls collapse() on the activity.
 */
package com.jalrarex.chufaba.moudles.product.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.common.view.fresco.BaseSimpleDraweeView;
import com.jalrarex.chufaba.common.view.recyclerview.BaseRecyclerView;
import com.jalrarex.chufaba.model.VO.EventVO;
import com.jalrarex.chufaba.model.allProduct.Datum;
import com.jalrarex.chufaba.moudles.base.BaseFragment;
import com.jalrarex.chufaba.moudles.find.FindEventCommentActivity;
import com.jalrarex.chufaba.moudles.product.ProductActivity;
import com.jalrarex.chufaba.moudles.product.RecommendWebActivity;
import com.jalrarex.chufaba.moudles.product.adapter.RecommendProductAdapter;

public class RecommendFragment extends BaseFragment {


    private Datum datum;
    private BaseRecyclerView recyclerView;
    /**
     * Typed as a plain RecyclerView adapter, since only notifyDataSetChanged is called on it here.
     */
    private RecyclerView.Adapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        layout = inflater.inflate(R.layout.product_list, null);
        if (getArguments() != null && getArguments().containsKey("ProductActivity_products")) {
            datum = getArguments().getParcelable("ProductActivity_products");
        }
        // Saved state is read after the arguments, so a restored Datum wins.
        if (savedInstanceState != null && savedInstanceState.containsKey("ProductActivity_products")) {
            datum = savedInstanceState.getParcelable("ProductActivity_products");
        }
        return layout;
    }

    @Override
    protected void init() {
        recyclerView = getViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // The adapter flattens the Datum's groups once, at construction, so the list does not
        // change with later changes to datum.
        adapter = new RecommendProductAdapter(getActivity(), datum);
        recyclerView.setAdapter(adapter);
        // The banner header is added after the adapter is set. Its cancel button removes the
        // header and notifies the adapter so the rows are rebound.
        if (datum.getBanner() != null) {
            final View header = View.inflate(getActivity(), R.layout.product_recommend_header, null);
            recyclerView.addHeaderView(0, header);
            header.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    recyclerView.removeHeaderView(header);
                    adapter.notifyDataSetChanged();
                }
            });
            ((BaseSimpleDraweeView)getViewById(header, R.id.img)).setImageURI(Uri.parse(datum.getBanner().getImg()));
            header.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // URLs containing /events/ go to FindEventCommentActivity as an EventVO. Other
                    // URLs open RecommendWebActivity under the url extra.
                    if (datum.getBanner().getUrl().contains("/events/")) {
                        EventVO vo = new EventVO();
                        vo.eventUrl = datum.getBanner().getUrl();
                        Intent intent = new Intent(getActivity(), FindEventCommentActivity.class);
                        intent.putExtra("find_event_vo_object", vo);
                        startActivity(intent);
                    } else {
                        Intent intent = new Intent(getActivity(), RecommendWebActivity.class);
                        intent.putExtra("url", datum.getBanner().getUrl());
                        startActivity(intent);
                    }
                }
            });
        }
        // Each touch calls collapse() on the host activity and returns false, so the list still
        // receives the gesture and scrolls.
        recyclerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                ((ProductActivity) getActivity()).collapse();
                return false;
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stores the Datum under the key that onCreateView reads, so a recreated fragment rebuilds
        // the same list.
        outState.putParcelable("ProductActivity_products", datum);
        super.onSaveInstanceState(outState);
    }

}
