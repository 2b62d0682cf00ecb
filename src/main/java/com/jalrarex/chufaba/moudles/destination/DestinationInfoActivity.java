/*
 * Shows a travel destination's guide page: onCreate reads an id or a name from the intent,
 * loadDestination queues a GET by id or by city name, and the shared taskListener routes each
 * result by its task code. For the detail result it fills the header through bindDestination, then
 * shows or hides the impression, place and route sections from the JSON arrays. Tapping the
 * customize icon queues a second request keyed by the name the detail response supplied, and its
 * result starts the destination-selection screens. A loading overlay is added to the content frame
 * before the detail request and removed when a result comes back.
 */
package com.jalrarex.chufaba.moudles.destination;

import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.app.ChufabaApplication;
import com.jalrarex.chufaba.common.view.DestinationOrderView;
import com.jalrarex.chufaba.common.view.DestinationPlaceView;
import com.jalrarex.chufaba.common.view.DestinationimpressionView;
import com.jalrarex.chufaba.model.VO.PoiCommentVO;
import com.jalrarex.chufaba.model.VO.discovery.DiscoveryItemVO;
import com.jalrarex.chufaba.moudles.custom.activity.CalendarActivity;
import com.jalrarex.chufaba.moudles.custom.activity.SelectDestinationActivity;
import com.jalrarex.chufaba.moudles.custom.model.DestinationBean;
import com.jalrarex.chufaba.moudles.custom.model.SynCity;
import com.jalrarex.chufaba.util.BlurPostprocessor;
import com.jalrarex.chufaba.util.JsonParser;
import com.jalrarex.chufaba.util.StringUtils2;
import com.jalrarex.chufaba.util.ToastUtils;
import com.jalrarex.chufaba.util.image.ImageUtils;
import com.jalrarex.common.base.BaseTask;
import com.jalrarex.common.base.HttpTask;
import com.jalrarex.common.base.TaskListener;
import com.jalrarex.common.base.TaskListenerAdapter;
import com.jalrarex.common.utils.ListUtils;
import com.umeng.analytics.MobclickAgent;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DestinationInfoActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Extra keys are prefixed with the class's simple name, so the id key is
     * "DestinationInfoActivity_destination_id"; callers pass either this id or the name below.
     */
    public static final String EXTRA_DESTINATION_ID = DestinationInfoActivity.class.getSimpleName() + "_destination_id";
    public static final String EXTRA_DESTINATION_NAME = DestinationInfoActivity.class.getSimpleName() + "_destination_name";

    /**
     * Destination id from the intent; 0 or less means look up by name instead, and a successful
     * detail response overwrites it with the id the server returns.
     */
    private int destinationId;

    /**
     * 名字
     * **/
    private String destinationName, resolvedName;

    private SimpleDraweeView backgroundView;

    private Toolbar toolbar;

    private TextView titleView, subtitleView, descView, endView;

    private DestinationOrderView orderView;

    private DestinationPlaceView placeView, routeView;

    private DestinationimpressionView impressionView;

    private View loadingView;

    private ImageView customizeIcon;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_destination_info);

        // getExtras() must be non-null; a missing id extra reads as 0, which sends loadDestination
        // down the name-based path.
        destinationId = getIntent().getExtras().getInt(EXTRA_DESTINATION_ID);
        destinationName = getIntent().getExtras().getString(EXTRA_DESTINATION_NAME);

        initViews();

        loadDestination();

        MobclickAgent.onEvent(this, "view_destination");
    }

    /***
     * 网络请求目的地信息
     * **/
    private void loadDestination() {
        // The overlay goes up before the request is queued and stays until the listener's success
        // or error branch removes it.
        showLoading();

        // An id wins over a name; when the id is not positive and the name is blank, neither
        // request is queued.
        if (destinationId > 0) {
             /*根据城市ID获取攻略信息*/
            final Class<String> type = String.class;
            // 获取搜索结果
            String suffix = "?id=" + destinationId;
            // Detail lookup by id, e.g. id 42 requests .../guides/show?id=42; this response's data
            // field is a single object, which onSuccess reads with optJSONObject.
            HttpTask task = HttpTask.obtain(detailTaskId
                    , "httpGet"
                    , type
                    , taskListener
                    , "https://api.travelguide.example/v2/guides/show" + suffix);
            ChufabaApplication.app.addTask(task);

        } else if (!StringUtils2.isBlank(destinationName)) {
             /*地点名字获取攻略信息*/
            final Class<String> type = String.class;
            // 获取搜索结果
            String suffix = "?cities=" + URLEncoder.encode(destinationName) + "&all=1";
            // Search by city name with all=1, URL-encoded so spaces and non-ASCII characters
            // survive the query; this response's data is an array and onSuccess takes its first
            // entry.
            HttpTask task = HttpTask.obtain(detailTaskId
                    , "httpGet"
                    , type
                    , taskListener
                    , "https://api.travelguide.example/v2/guides/search" + suffix);
            ChufabaApplication.app.addTask(task);

        }

    }

    /***
     * Task IDs
     * **/
    private final int detailTaskId = 100;
    /**
     * Both ids are case labels in the listener's switch, so they must stay final fields with
     * constant initializers; the city task is requested as SynCity.class, so its result arrives as
     * a parsed SynCity rather than a String.
     */
    private final int cityTaskId = 120;

    /***
     * 网络监听
     * **/
    TaskListener taskListener = new TaskListenerAdapter() {

        // The error branch hides the overlay itself because onSuccess, which normally does it, is
        // skipped; afterwards the task's reference to this listener is cleared.
        @Override
        public void onComplate(BaseTask task, Exception error, Object data) {
            super.onComplate(task, error, data);

            if (error == null) {
                onSuccess(task, data);
            } else {
                hideLoading();
                onFail(task, error);
            }
            task.listener = null;
        }

        @Override
        public void onSuccess(BaseTask task, Object data) {
            super.onSuccess(task, data);

            hideLoading();

            // Detail results arrive as a String (the request asked for String.class) and are
            // parsed by hand here; city results are already SynCity objects and are only cast
            // below.
            String result = data.toString();
            switch (task.code) {
                case detailTaskId:
                    try {
                        JSONObject resultObj = new JSONObject(result);
                        // Any status other than "ok" leaves the page unfilled and shows no
                        // message.
                        if (resultObj.optString("status").equals("ok")) {

                            JSONObject dataObject = null;

                            // Mirrors the request choice: a non-positive id means the search
                            // endpoint was used. getJSONArray throws JSONException when data is
                            // missing or not an array, which ends in the catch below; an empty
                            // array makes optJSONObject(0) return null.
                            if (destinationId <= 0) {
                                resultObj.getJSONArray("data");
                                dataObject = resultObj.optJSONArray("data").optJSONObject(0);
                            } else {
                                dataObject = resultObj.optJSONObject("data");
                            }

                            if (dataObject == null) {
                                // Leaves the switch, so nothing on the page is bound.
                                break;
                            }

                            if (!dataObject.isNull("id")) {
                                // Storing the server id lets the place and route views use a real
                                // id even when the page was opened by name.
                                destinationId = dataObject.optInt("id") ;
                            }

                            bindDestination(dataObject.optString("country")
                                    , dataObject.optString("name")
                                    , dataObject.optString("name_en")
                                    , dataObject.optString("intro")
                                    , dataObject.optString("img"));

                            // Records the resolved name in the application's destination history.
                            ChufabaApplication.saveAndGetDestinationHistory(dataObject.optString("name"));

                            //印象
                            JSONArray impressionArray = dataObject.optJSONArray("poi_comments");

                            List<PoiCommentVO> impressionList =  new ArrayList<PoiCommentVO>();

                            // The null check in the loop condition tolerates a missing
                            // poi_comments key, which yields an empty list.
                            for (int i = 0; impressionArray != null && i < impressionArray.length(); i++){
                                PoiCommentVO item = new PoiCommentVO();
                                item = JsonParser.parsePoiComment(impressionArray.getJSONObject(i));
                                impressionList.add(item);
                            }

                            // The section needs at least three comments: with 2 it is hidden, with
                            // 3 or more it is shown under the destination name.
                            if (impressionList.size() < 3){
                                impressionView.setVisibility(View.GONE);
                            }else{
                                impressionView.setVisibility(View.VISIBLE);
                                impressionView.setTopicInfo(dataObject.optString("name"));
                                impressionView.setData(impressionList);
                            }

                            //产品
                            JSONArray productArray = dataObject.optJSONArray("products");
                            List productList =  new ArrayList();
                                // Each product entry is parsed in server order; a missing or empty
                                // array leaves productList empty.
                                if(productArray != null && productArray.length() > 0){
                                    for (int i = 0; i < productArray.length(); i++){
                                        productList.add(JsonParser.parseProduct(productArray.optJSONObject(i)));
                                    }
                                }

                            //Place
                            List<DiscoveryItemVO> placeList =  new ArrayList<DiscoveryItemVO>();
                            JSONArray placeItemArray = dataObject.optJSONArray("themes");
                                for (int i = 0; placeItemArray != null && i < placeItemArray.length(); i++){
                                    placeList.add(JsonParser.parseDiscoveryItem(placeItemArray.getJSONObject(i)));
                                }
                            // Themes and routes share DestinationPlaceView; setData gets true for
                            // themes and false for routes, and either section is hidden when its
                            // array is absent or empty.
                            if (placeList.size() > 0){
                                placeView.setId(destinationId);
                                placeView.setData(true, dataObject.optString("name"), placeList);
                            }else {
                                placeView.setVisibility(View.GONE);
                            }

                            //Route
                            List<DiscoveryItemVO> routeList =  new ArrayList<DiscoveryItemVO>();
                            JSONArray routeItemArray = dataObject.optJSONArray("routes");
                            for (int i = 0; routeItemArray != null && i < routeItemArray.length(); i++){
                                routeList.add(JsonParser.parseDiscoveryItem(routeItemArray.getJSONObject(i)));
                            }

                            if (routeList.size() > 0){
                                routeView.setId(destinationId);
                                routeView.setData(false, dataObject.optString("name"), routeList);
                            }else {
                                routeView.setVisibility(View.GONE);
                            }

                        }

                    } catch (JSONException e) {
                        // Malformed JSON is only logged; the overlay has already been hidden, so
                        // the page may stay partly bound.
                        e.printStackTrace();
                    }
                    break;
                case cityTaskId:
                    SynCity synCity = (SynCity) data;
                    // Code "1" means success; any other code shows the server's msg as a toast.
                    if ("1".equals(synCity.getCode())) {
                        if (!ListUtils.isEmpty(synCity.getData())) {
                            DestinationBean bean = new DestinationBean();
                            bean.setData(synCity.getData());
                            bean.index = -1;
                            // With cities returned, both screens start at once: CalendarActivity
                            // is shown on top and SelectDestinationActivity sits beneath it in the
                            // back stack, so Back returns to selection.
                            startActivities(new Intent[] {
                                    new Intent(DestinationInfoActivity.this, SelectDestinationActivity.class)
                                            .putExtra("designerLevelIndex", -1)
                                            .putExtra("SynCity", synCity),
                                    new Intent(DestinationInfoActivity.this, CalendarActivity.class)
                                            .putExtra("destination_bean", bean)
                            });
                        } else {
                            // With no cities only the selection screen is opened, still carrying
                            // the SynCity result.
                            startActivities(new Intent[] {
                                    new Intent(DestinationInfoActivity.this, SelectDestinationActivity.class)
                                            .putExtra("designerLevelIndex", -1)
                                            .putExtra("SynCity", synCity)
                            });
                        }
                    } else {
                        ToastUtils.showMessage(synCity.getMsg());
                    }
                    break;
            }
        }
    };

    /**
     * Must run before loadDestination so the views that the listener and bindDestination write to
     * are bound; the toolbar becomes the action bar with an empty title and an up arrow handled in
     * onOptionsItemSelected.
     */
    private void initViews() {

        impressionView = (DestinationimpressionView) findViewById(R.id.destination_impression_view);//印象
        endView = (TextView) findViewById(R.id.destination_txt_end);
        placeView = (DestinationPlaceView) findViewById(R.id.destination_place_view);//地点玩法
        routeView = (DestinationPlaceView) findViewById(R.id.destination_route_view);//路线
        backgroundView = (SimpleDraweeView) findViewById(R.id.destination_info_drawee_background);//封面
        titleView = (TextView) findViewById(R.id.destination_txt_title);//中文名
        subtitleView = (TextView) findViewById(R.id.destination_txt_subtitle);//英文名
        descView = (TextView) findViewById(R.id.destination_txt_desc);//介绍
        toolbar = (Toolbar) findViewById(R.id.destination_img_back);//toolbar
        orderView = (DestinationOrderView) findViewById(R.id.destination_order_view);//订单

        setSupportActionBar(toolbar);
        setTitle("");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        customizeIcon = (ImageView) findViewById(R.id.customize_icon);
        customizeIcon.setOnClickListener(this);
    }

    /**
     * Fills the header from the detail response and sets resolvedName, which the customize request
     * later sends as its keyword.
     */
    private void bindDestination(String country, String name, String englishName, String desc, String logo) {
        resolvedName = name;
        // Example: name "Kyoto" and country "Japan" give "Kyoto  ,  Japan" (15 chars); chars 0–5
        // get 32sp and chars 5–15 get 16sp, so the separator and the country appear smaller.
        SpannableString ss = new SpannableString(name + "  ,  " + country);
        ss.setSpan(new AbsoluteSizeSpan(32, true), 0, name.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ss.setSpan(new AbsoluteSizeSpan(16, true), name.length(), ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);// 设置字体大小（true表示按照sp单位来）
        titleView.setText(ss);

        // The customize icon's image is set only once a destination has been bound.
        customizeIcon.setImageResource(R.drawable.one_to_one_customize_icon);

        // The same asset font is used for the English subtitle and for the end marker.
        Typeface typeface = Typeface.createFromAsset(getAssets(), "fonts/Rundkursiv.ttf");

        subtitleView.setTypeface(typeface);
        subtitleView.setText(englishName);

        endView.setTypeface(typeface);
        endView.setText("-end-");
        endView.setVisibility(View.VISIBLE);

        // A blank intro hides the description view instead of leaving an empty gap.
        if (!StringUtils2.isBlank(desc)) {
            descView.setText(desc);
        } else {
            descView.setVisibility(View.GONE);
        }


        // The cover is loaded as a blurred background; passing the old controller lets Fresco
        // reuse it when the header is bound again.
        ImageRequest request = ImageRequestBuilder.newBuilderWithSource(Uri.parse(ImageUtils.toImageUrl(logo, true)))
                .setPostprocessor(new BlurPostprocessor(this, 25, 5))
                .build();
        PipelineDraweeController controller = (PipelineDraweeController) Fresco.newDraweeControllerBuilder().setImageRequest(request)
                .setOldController(backgroundView.getController())
                .build();
        backgroundView.setController(controller);
    }

    /**
     * 点击创建私人管家
     * */
    @Override
    public void onClick(View v) {
        // Only the customize icon is handled.
        switch (v.getId()) {
            case R.id.customize_icon:
                // Queues the city lookup with keywords set to resolvedName, which stays null until
                // bindDestination has run for a detail response.
                HttpTask httpTask = new HttpTask(cityTaskId, "httpGet", SynCity.class, taskListener, "https://api.tripplanner.example/v3/place/cities?");
                httpTask.setCancelled(true);
                httpTask.putParam("keywords", resolvedName);
                ChufabaApplication.app.addTask(httpTask);
                break;
        }
    }

    /**
     * The overlay view is inflated once and reused; removing it before adding avoids adding a view
     * that already has a parent, which Android rejects, so repeated calls leave a single overlay.
     */
    protected void showLoading() {
        if (null == loadingView) {
            loadingView = LayoutInflater.from(this).inflate(R.layout.loading_progress_layout, null);
        }
        FrameLayout parent = ((FrameLayout) this.getWindow().getDecorView().findViewById(android.R.id.content));
        parent.removeView(loadingView);
        parent.addView(loadingView);
    }

    /**
     * Does nothing if showLoading was never called; removing an overlay that is not attached has
     * no effect.
     */
    protected void hideLoading() {
        if (null != loadingView) {
            FrameLayout parent = ((FrameLayout) this.getWindow().getDecorView().findViewById(android.R.id.content));
            parent.removeView(loadingView);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar's up arrow closes the screen.
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

}
