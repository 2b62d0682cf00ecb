/*
 * Shows the products of one Datum as a city-filterable list inside ProductActivity, with an
 * optional dismissible banner above it. The Datum comes from the fragment arguments or, when
 * restoring, from saved state, and it is saved back under the same key. init builds the adapter
 * and the banner, then applies the city already selected in ProductActivity through filterByCity.
 * Filtering replaces the adapter's list and toggles an empty-state text, whose hint is kept so
 * onResume can show that view again.
 */
package com.jalrarex.chufaba.moudles.product.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.common.view.fresco.BaseSimpleDraweeView;
import com.jalrarex.chufaba.common.view.recyclerview.BaseRecyclerView;
import com.jalrarex.chufaba.model.VO.EventVO;
import com.jalrarex.chufaba.model.allProduct.Datum;
import com.jalrarex.chufaba.model.allProduct.Product;
import com.jalrarex.chufaba.moudles.base.BaseFragment;
import com.jalrarex.chufaba.moudles.find.FindEventCommentActivity;
import com.jalrarex.chufaba.moudles.product.ProductActivity;
import com.jalrarex.chufaba.moudles.product.RecommendWebActivity;
import com.jalrarex.chufaba.moudles.product.adapter.AllProductAdapter;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class ProductFragment extends BaseFragment {

    private BaseRecyclerView recyclerView;
    private AllProductAdapter adapter;
    /**
     * The current filtered list is null until filterByCity assigns it. When set, init prefers it
     * over the Datum's full product list.
     */
    private List<Product> products;
    private Datum datum;
    private TextView noProductView;
    /**
     * Holds the empty-state message, or null when the current filter has results; onResume uses it
     * to show noProductView again.
     */
    private String emptyHint = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        layout = inflater.inflate(R.layout.product_list, null);
        // Saved state is read second, so a restored Datum overrides the one from the arguments.
        if (getArguments() != null && getArguments().containsKey("ProductActivity_products")) {
            datum = getArguments().getParcelable("ProductActivity_products");
        }
        if (savedInstanceState != null && savedInstanceState.containsKey("ProductActivity_products")) {
            datum = savedInstanceState.getParcelable("ProductActivity_products");
        }
        return layout;
    }

    @Override
    protected void init() {
        recyclerView = getViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // Uses the filtered list when one exists, otherwise every product of the Datum; datum is
        // dereferenced here and below.
        adapter = new AllProductAdapter(getActivity(), products != null ? products : datum.getProducts());
        noProductView = getViewById(R.id.no_product);
        if (datum.getBanner() != null) {
            final View header = View.inflate(getActivity(), R.layout.product_recommend_header, null);
            recyclerView.addHeaderView(0, header);
            // The cancel button removes the banner header and notifies the adapter so the rows are
            // rebound.
            header.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    recyclerView.removeHeaderView(header);
                    adapter.notifyDataSetChanged();
                }
            });
            ((BaseSimpleDraweeView) getViewById(header, R.id.img)).setImageURI(Uri.parse(datum.getBanner().getImg()));
            header.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Banner URLs containing /events/ open FindEventCommentActivity with an
                    // EventVO carrying the URL. Any other URL opens RecommendWebActivity, passed
                    // under the url extra.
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

        recyclerView.setAdapter(adapter);
        // Each touch on the list calls collapse() on the host activity. Returning false leaves the
        // event unconsumed, so the list still scrolls.
        recyclerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent ev) {
                ((ProductActivity) getActivity()).collapse();
                return false;
            }
        });
        // This runs last because filterByCity needs noProductView and adapter, both assigned
        // above. An empty or null city keeps the full list.
        String city = ((ProductActivity) getActivity()).getSelectedCity();
        if (!StringUtils.isEmpty(city)) {
            filterByCity(city);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (emptyHint != null) {
            noProductView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putParcelable("ProductActivity_products", datum);
        super.onSaveInstanceState(outState);
    }

    public void filterByCity(String city) {
        // No filtering happens for a missing Datum or category, or for the Wifi and 出行必备
        // categories; the adapter keeps its current list.
        if (datum == null || datum.getCategory() == null || datum.getCategory().equals("Wifi") || datum.getCategory().equals("出行必备")) {
            return;
        }
        // The value 全部 restores the full product list and clears the empty state.
        if (city.equals("全部")) {
            this.products = datum.getProducts();
            noProductView.setVisibility(View.GONE);
            emptyHint = null;
        } else {
            this.products = new ArrayList<>();
            for (Product p : this.datum.getProducts()) {
                // Each product's city must equal the selected city exactly, case included; a
                // product with a null city never matches.
                if (city.equals(p.getCity())) {
                    this.products.add(p);
                }
            }

            if (this.products == null || this.products.size() == 0) {
                noProductView.setVisibility(View.VISIBLE);
                // The hint joins the city, the fixed text and the category; for example, city A
                // and category B give A暂无B.
                emptyHint = (city + "暂无" + this.datum.getCategory());
                noProductView.setText(emptyHint);
            } else {
                noProductView.setVisibility(View.GONE);
                emptyHint = null;
            }
        }
        adapter.setProducts(this.products);
    }
}
