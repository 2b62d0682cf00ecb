/*
 * Lists products matching the "KEY_WORDS" extra in a recycler view and loads more as the user
 * scrolls. Each page of raw JSON is mapped with Jackson to SerchProduct and appended to the
 * adapter's list. The server total then decides whether further loads stay enabled.
 */
package com.jalrarex.chufaba.moudles.product;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.common.view.recyclerview.BaseRecyclerView;
import com.jalrarex.chufaba.connection.ChufabaApi;
import com.jalrarex.chufaba.connection.callback.ResultCallback;
import com.jalrarex.chufaba.model.SearchDestination.SerchProduct;
import com.jalrarex.chufaba.moudles.base.BaseActivity;
import com.jalrarex.chufaba.moudles.product.adapter.AllProductAdapter;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONObject;

public class SerchProductListActivity extends BaseActivity {

    private String keywords;

    private BaseRecyclerView recyclerView;
    private AllProductAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.keywords = getIntent().getStringExtra("KEY_WORDS");
        setContentView(R.layout.product_list);

        recyclerView = (BaseRecyclerView) getViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        // Starts empty; every loaded page is appended to this same list.
        adapter = new AllProductAdapter(this, new ArrayList());
        recyclerView.setAdapter(adapter);

        setTitle("商品");
        recyclerView.setLoadMoreCallback(new BaseRecyclerView.LoadMoreListener() {
            @Override
            public void onLoadMore() {
                // The number of items already shown is passed as the value for the next load.
                loadProducts(adapter.getItemCount());
            }
        });

        loadProducts(3);//开始加载,默认给个数字

    }

    private void loadProducts(int tabId) {
        // The keywords, the fixed 6 and the given value are passed to searchRaw; the result
        // arrives as a JSONObject, which onResult maps.
        ChufabaApi.searchRaw(this, keywords, 6, tabId, null, new ResultCallback() {
            @Override
            public void onSuccess(int code, Object result) {
                onResult(code, (JSONObject)result);
            }

            @Override
            public void onFailure(int code, Throwable error) {
                // On failure only the loading indicator is cleared; the load-more setting stays as
                // it was.
                recyclerView.setLoadingMore(false);
            }

            public void onResult(int code, JSONObject jsonObject){
                ObjectMapper mapper = new ObjectMapper();
                try {
                    // The JSON is turned back into text for Jackson to read into SerchProduct; a
                    // mapping error is only printed, and the loading indicator is then left on.
                    SerchProduct sp=mapper.readValue(jsonObject.toString(), SerchProduct.class);
                    // Items are appended, never replaced, so the count compared with the total
                    // below grows with each page: a total of 25 with 20 shown keeps load-more on,
                    // while 25 shown turns it off.
                    adapter.getData().addAll(sp.getItems());
                    adapter.notifyDataSetChanged();
                    // Load-more is turned on while the server's total exceeds the items shown, and
                    // turned off once all of them are shown.
                    if (sp.getTotal()> adapter.getItemCount()){
                        recyclerView.setLoadMoreEnabled(true);
                    } else {
                        recyclerView.setLoadMoreEnabled(false);
                    }
                    recyclerView.setLoadingMore(false);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
