/*
 * Lists travel guides for a plan over a blurred cover image. The caller either passes the guides
 * as a parcelable list or passes a query suffix, in which case onCreate fetches them from the
 * search endpoint and the listener installs a new adapter. An empty result in either case reveals
 * the empty-state text, and the toolbar's up arrow closes the screen.
 */
package com.jalrarex.chufaba.moudles.destination;

import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.app.ChufabaApplication;
import com.jalrarex.chufaba.model.Destination.Guide;
import com.jalrarex.chufaba.model.Plan;
import com.jalrarex.chufaba.model.SearchDestination.SearchDestination;
import com.jalrarex.chufaba.moudles.destination.adapter.StrategyAdapter;
import com.jalrarex.chufaba.util.BlurPostprocessor;
import com.jalrarex.chufaba.util.StringUtils2;
import com.jalrarex.chufaba.util.image.ImageUtils;
import com.jalrarex.common.base.BaseTask;
import com.jalrarex.common.base.HttpTask;
import com.jalrarex.common.base.TaskListener;
import com.jalrarex.common.base.TaskListenerAdapter;

import java.util.ArrayList;
import java.util.List;

public class StrategyActivity extends AppCompatActivity {
    /**
     * Keys are prefixed with the class's simple name, e.g. "StrategyActivity_strategy_list"; the
     * plan extra is required, because initViews reads its cover fields unconditionally.
     */
    public static final String EXTRA_DRAWEE_URL = StrategyActivity.class.getSimpleName() + "_drawee_url";
    public static final String EXTRA_DRAWEE_PLAN = StrategyActivity.class.getSimpleName() + "_drawee_plan";
    public static final String EXTRA_STRATEGY_LIST = StrategyActivity.class.getSimpleName() + "_strategy_list";
    public static final String EXTRA_STRATEGY_URL = StrategyActivity.class.getSimpleName() + "_strategy_url";
    private String coverUrl, strategyUrl;
    private Plan plan;
    private Toolbar toolbar;
    private SimpleDraweeView backgroundView;
    private RecyclerView recyclerView;
    private TextView emptyView;
    private List<Guide> guides = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_strategy);

        coverUrl = getIntent().getExtras().getString(EXTRA_DRAWEE_URL);
        strategyUrl = getIntent().getExtras().getString(EXTRA_STRATEGY_URL);
        // A null list, meaning the extra was not supplied, triggers the network fetch below; a
        // supplied empty list shows the empty text without any request.
        guides = getIntent().getExtras().getParcelableArrayList(EXTRA_STRATEGY_LIST);
        plan = getIntent().getExtras().getParcelable(EXTRA_DRAWEE_PLAN);
        // initViews must run before the checks below because they use emptyView.
        initToolbar();
        initViews();


        if (guides == null) {
            // strategyUrl is appended verbatim to a base URL with no "?", so it must carry its own
            // query start and parameters; the result is parsed into SearchDestination.
            HttpTask task = HttpTask.obtain(100, "httpGet", SearchDestination.class, taskListener, "https://api.travelguide.example/v2/guides/search" + strategyUrl);
            ChufabaApplication.app.addTask(task);
        } else if (guides.size() <= 0) {
            emptyView.setVisibility(View.VISIBLE);

        }

    }

    private void initToolbar() {
        toolbar = (Toolbar) findViewById(R.id.strategy_detail_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
    }

    private void initViews() {
        emptyView = (TextView) findViewById(R.id.strategy_detail_txt);
        recyclerView = (RecyclerView) findViewById(R.id.strategy_detail_recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // When guides is null no adapter is set here; the listener sets one once the fetch
        // succeeds.
        if (guides != null && guides.size() >= 0) {
            recyclerView.setAdapter(new StrategyAdapter(this, guides, false));
        }
        backgroundView = (SimpleDraweeView) findViewById(R.id.strategy_drawee_background);

        ImageRequest request;
        if (!StringUtils2.isBlank(plan.cover_name)) {
            request = ImageRequestBuilder.newBuilderWithSource(Uri.parse(ImageUtils.toImageUrl(plan.cover_name, false)))
                    .setPostprocessor(new BlurPostprocessor(this, 20, 5))
                    .build();
        } else {
            Uri uri = Uri.parse("res://com.jalrarex.chufaba/" + ImageUtils.UserImage.getCoverResource(plan.id.intValue()));
            request = ImageRequestBuilder.newBuilderWithSource(uri)
                    .setPostprocessor(new BlurPostprocessor(this, 20, 5))
                    .build();
        }

        // Passing the old controller lets Fresco reuse it for the new request.
        PipelineDraweeController controller = (PipelineDraweeController) Fresco.newDraweeControllerBuilder().setImageRequest(request)
                .setOldController(backgroundView.getController())
                .build();
        backgroundView.setController(controller);

    }


    protected TaskListener taskListener = new TaskListenerAdapter() {
        @Override
        public void onComplate(BaseTask task, Exception error, Object data) {
            // Routes the result to onSuccess or onFail depending on whether an error came back,
            // then clears the task's reference to this listener.
            if (error == null) {
                onSuccess(task, data);
            } else {
                onFail(task, error);
            }
            task.listener = null;
        }

        @Override
        public void onSuccess(BaseTask task, Object data) {
            super.onSuccess(task, data);
            SearchDestination destination = (SearchDestination) data;
            // Each success replaces the adapter with one built from the response list; an empty
            // list also reveals the empty text.
            recyclerView.setAdapter(new StrategyAdapter(StrategyActivity.this, destination.getData(), false));
            if (destination.getData().size() <= 0) {
                emptyView.setVisibility(View.VISIBLE);
            }

        }

        @Override
        public void onFail(BaseTask task, Exception error) {
            super.onFail(task, error);
        }
    };

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
