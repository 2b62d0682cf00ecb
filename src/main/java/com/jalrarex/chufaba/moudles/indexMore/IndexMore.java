/*
 * Shows a screen of destinations fetched over HTTP. onCreate shows a progress bar and queues on
 * the application an HttpTask built with MoreLocation.class and taskListener. onSuccess then hides
 * the bar, casts the result to MoreLocation and adds a view built from its destinations to the
 * root layout.
 */
package com.jalrarex.chufaba.moudles.indexMore;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.app.ChufabaApplication;
import com.jalrarex.chufaba.model.indexBuy.MoreLocation;
import com.jalrarex.chufaba.moudles.base.BaseActivity;
import com.jalrarex.chufaba.moudles.home.fragment.IndexBuyViewFactory;
import com.jalrarex.common.base.BaseTask;
import com.jalrarex.common.base.HttpTask;

public class IndexMore extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.index_more_activity);
        setTitle("更多");
        onShowProgressBar();
        HttpTask task = HttpTask.obtain(100, "httpGet",
                MoreLocation.class, taskListener,
                "https://api.tripplanner.example/v2/products/market_dests.json");
        ChufabaApplication.app.addTask(task);
    }

    @Override
    public void onSuccess(BaseTask task, Object obj) {
        super.onSuccess(task, obj);
        onDismissProgressBar();
        MoreLocation more = (MoreLocation) obj;
        IndexBuyViewFactory factory = new IndexBuyViewFactory();
        // The built view is appended to the root layout's existing children, so each successful
        // call adds another list.
        View list = factory.createLocationsView(this, more.getDests());
        LinearLayout root = (LinearLayout) getViewById(R.id.root);
        root.addView(list);

    }
}
