/*
 * Lets the user search destinations by name, page through the results in a three-column grid
 * loaded by pulling up, and tap places to toggle them in a selection that ChooseDestinationLayout
 * mirrors. selectedPlaces starts from the DestinationBean passed in the intent. Grid taps and the
 * layout's remove callback change it, and it is handed to CalendarActivity on next step or posted
 * on the EventBus on back. A submit resets the page and the list, then searchPlace queues an
 * HttpTask. Its onSuccess and onFail callbacks append results, re-mark the selected items and roll
 * the page counter back when needed. The activity registers with CustomOrderActUtils in onCreate
 * and unregisters in onDestroy.
 */
package com.jalrarex.chufaba.moudles.custom.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.app.ChufabaApplication;
import com.jalrarex.chufaba.common.view.TitleSearchView;
import com.jalrarex.chufaba.model.EventBusModel;
import com.jalrarex.chufaba.moudles.base.BaseActivity;
import com.jalrarex.chufaba.moudles.custom.ChooseDestinationLayout;
import com.jalrarex.chufaba.moudles.custom.adapter.BaseCommonAdapter;
import com.jalrarex.chufaba.moudles.custom.adapter.BaseViewHolder;
import com.jalrarex.chufaba.moudles.custom.model.DestinationBean;
import com.jalrarex.chufaba.moudles.custom.utils.CustomOrderActUtils;
import com.jalrarex.chufaba.moudles.custom.view.NetworkImageView;
import com.jalrarex.chufaba.util.DisplayUtil;
import com.jalrarex.chufaba.util.ToastUtils;
import com.jalrarex.common.base.BaseTask;
import com.jalrarex.common.base.HttpTask;
import com.jalrarex.common.utils.AndroidPlatformUtil;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * 搜索目的地页面
 */
public class PlaceSearchActivity extends BaseActivity implements TitleSearchView.SearchCallback {

    private TextView emptyTipText;
    private PullToRefreshGridView refreshGridView;
    /**
     * Page number sent with the request, starting at 1; it is raised before each load-more and
     * lowered again when that load fails or returns nothing, so the next pull asks for the same
     * page.
     */
    private int currentPage = 1;
    private BaseCommonAdapter<DestinationBean.DestinationItemBean> resultAdapter;
    /**
     * Stays null until the first search, and searchPlace uses that to show the grid and hide the
     * empty tip only for the first request.
     */
    HttpTask httpTask;
    /**
     * Last non-empty key searched; load-more calls searchPlace with it again.
     */
    private String searchKey;
    /**
     * Backing list of the adapter: each page is appended to it in place, and it is cleared only
     * when a new search is submitted.
     */
    private List<DestinationBean.DestinationItemBean> resultData = new ArrayList<>();
    private DestinationBean destinationInfo;
    private ChooseDestinationLayout chooseDestinationLayout;
    private TitleSearchView mTitleSearchView;
    private int imageSize;
    /**
     * Places chosen across all searches, seeded from the intent; items are matched by place_id
     * when removed or re-marked.
     */
    private ArrayList<DestinationBean.DestinationItemBean> selectedPlaces = new ArrayList<>();
    private int currentIndex = 0;
    /**
     * 24 dp in pixels, used as the top margin of the first grid row and the bottom margin of the
     * last.
     */
    private int margin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.znm_activity_place_search_layout);
        // initView must run first because initData reads and configures the views it looks up.
        initView();
        initData();
        CustomOrderActUtils.add(this);
    }

    private void initView() {
        emptyTipText = (TextView) getViewById(R.id.empty_tip_text);
        refreshGridView = (PullToRefreshGridView) getViewById(R.id.search_result_grid);
        chooseDestinationLayout = (ChooseDestinationLayout) getViewById(R.id.choose_destination_layout);

        mTitleSearchView = new TitleSearchView(this);
        mTitleSearchView.setSearchCallBack(this);
        mTitleSearchView.setHintText(getString(R.string.home_search_destination_hint));
        // Swaps the action bar content for the search box, stretched to full width at the action
        // bar's height.
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getActionBarSize());
        getSupportActionBar().setCustomView(mTitleSearchView, layoutParams);
    }

    private void initData() {
        margin = DisplayUtil.dpToPx(24.0F);
        destinationInfo = (DestinationBean) getIntent().getSerializableExtra("destinationInfo");
        // Three cells share the width left after 72 dp is removed; on a 1080 px screen where 72 dp
        // is 216 px, each cell is (1080 - 216) / 3 = 288 px square.
        imageSize = (AndroidPlatformUtil.getDeviceScreenWidth(this) - DisplayUtil.dpToPx(72.0F)) / 3;
        if (destinationInfo != null && destinationInfo.data != null) {
            // The preselected places are pushed into the bottom layout one by one so it shows them
            // before any search runs.
            selectedPlaces.addAll(destinationInfo.data);
            for (DestinationBean.DestinationItemBean selectedPlace : selectedPlaces) {
                chooseDestinationLayout.updateSelectedPlaces(selectedPlace, true);
            }
        }
        refreshGridView.setShowIndicator(false);
        // Only pulling up at the end of the grid triggers a refresh, so the listener below serves
        // purely as load-more.
        refreshGridView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        ((GridView) refreshGridView.getRefreshableView()).setNumColumns(3);
        refreshGridView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<GridView>() {
            @Override
            public void onRefresh(PullToRefreshBase<GridView> refreshView) {
                currentPage++;
                searchPlace(searchKey);
            }
        });

        chooseDestinationLayout.setOnNextStepClickListener(new ChooseDestinationLayout.OnNextStepClickListener() {
            @Override
            public void onNextStepClick(ArrayList<DestinationBean.DestinationItemBean> selectedPlaces) {
                // The activity may be started without a DestinationBean, so one is created before
                // handing the selection on.
                if (destinationInfo == null) {
                    destinationInfo = new DestinationBean();
                }
                destinationInfo.data = selectedPlaces;
                // The level index comes from the launching intent, defaulting to 0 when the extra
                // is absent.
                destinationInfo.index = getIntent().getIntExtra("designerLevelIndex", 0);
                CalendarActivity.enter(PlaceSearchActivity.this, destinationInfo);
            }
        });

        chooseDestinationLayout.setOnRemoveDestinationListener(new ChooseDestinationLayout.OnRemoveDestinationListener() {
            @Override
            public void onRemoveDestination(String place_id, String namn) {
                // Clears the check mark on the visible result whose id and Chinese name both
                // match, then drops the place from selectedPlaces even when it is not in the
                // current results.
                for (DestinationBean.DestinationItemBean destinationItemBean : resultData) {
                    if (destinationItemBean.place_id.equals(place_id) && destinationItemBean.place_name_cn.equals(namn)) {
                        destinationItemBean.isSelected = false;
                        resultAdapter.notifyDataSetChanged();
                        break;
                    }
                }
                removePlaceById(place_id);
            }

            @Override
            public void onRemoveDestination(String placeId, String nameCn, int index) {

            }
        });
        // Requests focus for the search box once everything is wired.
        mTitleSearchView.getFocus();
    }

    public void searchClose() {
    }

    @Override
    public void searchSubmit(String keyString) {
        // A new search starts over: the page is reset, the list is emptied and the adapter is
        // refreshed before the request is sent.
        currentPage = 1;
        resultData.clear();
        setResultAdapter();
        searchPlace(keyString);
    }

    @Override
    public void searchValueChanged(String keyString) {
        // Clearing the text hides both the grid and the empty tip; other text changes do nothing
        // until the search is submitted.
        if (TextUtils.isEmpty(keyString)) {
            refreshGridView.setVisibility(View.GONE);
            emptyTipText.setVisibility(View.GONE);
        }
    }

    @Override
    public void searchValueClear() {

    }

    /**
     * The extra keys here must match the ones read in initData and in the next-step listener.
     */
    public static void enter(Context context, int designerLevelIndex, DestinationBean destinationBean) {
        Intent intent = new Intent(context, PlaceSearchActivity.class);
        intent.putExtra("designerLevelIndex", designerLevelIndex);
        intent.putExtra("destinationInfo", destinationBean);
        context.startActivity(intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Posts the current selection after the default back handling, so listeners receive
        // whatever was added or removed on this screen.
        EventBus.getDefault().post(new EventBusModel.UpdateSelectedDestination(selectedPlaces));
    }

    private void searchPlace(String key) {
        if (httpTask == null) {
            emptyTipText.setVisibility(View.GONE);
            refreshGridView.setVisibility(View.VISIBLE);
        }
        // A null or empty key only shows a toast, and no request is made.
        if (!TextUtils.isEmpty(key)) {
            searchKey = key;
            currentIndex++;
            if (destinationInfo == null) {
                destinationInfo = new DestinationBean();
            }
            httpTask = new HttpTask(123, "httpPost", DestinationBean.class, taskListener, "https://api.travel-guide.example/v3/custom/TripPlaceCity");
            httpTask.setCancelled(true);
            httpTask.model = BaseTask.HTTPMODEL.String;
            // Asks for 12 places per page for the given name and page number.
            httpTask.putParam("place_name", searchKey);
            httpTask.putParam("page", currentPage + "");
            httpTask.putParam("size", "12");
            ChufabaApplication.app.addTask(httpTask);
        } else {
            ToastUtils.showMessage("搜索目的地不能为空");
        }
    }

    @Override
    public void onFail(BaseTask task, Exception e) {
        super.onFail(task, e);
        // Undoes the increment from load-more; after a failed first search the counter drops to 0,
        // but the next submit sets it back to 1.
        currentPage--;
        refreshGridView.onRefreshComplete();
        emptyTipText.setVisibility(View.GONE);
        refreshGridView.setVisibility(View.GONE);
    }

    @Override
    public void onSuccess(BaseTask task, Object modle) {
        super.onSuccess(task, modle);
        DestinationBean destinationBean = (DestinationBean) modle;
        // Results count only when code is 1 and the list is non-empty; anything else is treated as
        // no data.
        if (destinationBean.code == 1 && destinationBean.data != null && destinationBean.data.size() > 0) {
            emptyTipText.setVisibility(View.GONE);
            refreshGridView.setVisibility(View.VISIBLE);
            resultData.addAll(destinationBean.data);
            // Newly appended items are marked selected when their place_id is already in
            // selectedPlaces.
            prePrecessData();
            setResultAdapter();
            // Only load-more pages end a refresh, because the first page comes from a submit, not
            // a pull.
            if (currentPage != 1) {
                refreshGridView.onRefreshComplete();
            }
        } else {
            // An empty first page shows the empty tip; an empty later page rolls the counter back
            // and reports that there is no more data.
            if (currentPage == 1) {
                emptyTipText.setVisibility(View.VISIBLE);
                refreshGridView.setVisibility(View.GONE);
            } else {
                currentPage--;
                refreshGridView.onRefreshComplete();
                ToastUtils.showMessage("没有更多数据啦~");
            }
        }
    }

    private void setResultAdapter() {
        // The adapter is built once over resultData; because that list is changed in place, later
        // calls only need notifyDataSetChanged.
        if (resultAdapter == null) {
            resultAdapter = new BaseCommonAdapter<DestinationBean.DestinationItemBean>(this, resultData, R.layout.znm_item_search_result_layout) {
                @Override
                public void convert(BaseViewHolder helper, final DestinationBean.DestinationItemBean destinationItemBean) {
                    final View convertView = helper.getConvertView();
                    final FrameLayout view = (FrameLayout) helper.getView(R.id.item_layout);

                    final NetworkImageView placeIcon = (NetworkImageView) helper.getView(R.id.place_icon);
                    placeIcon.displayImage(destinationItemBean.getPlace_img());
                    helper.setText(R.id.place_name_text, destinationItemBean.place_name_cn, true);
                    helper.setText(R.id.place_name_en_text, destinationItemBean.place_name_en, true);
                    final ImageView placeCheckedIcon = (ImageView) helper.getView(R.id.place_checked_icon);

                    final View contentLayout = helper.getView(com.jalrarex.chufaba.R.id.content_layout);

                    // The item's existing params are reused when present, so a recycled view is
                    // resized to imageSize without new allocation.
                    FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) view.getLayoutParams();
                    if (layoutParams == null) {
                        layoutParams = new FrameLayout.LayoutParams(imageSize, imageSize);
                    } else {
                        layoutParams.width = layoutParams.height = imageSize;
                    }


                    int position = helper.getPosition();

                    // first row gets a top margin, last row a bottom margin
                    if (position == 0 || position == 1 || position == 2) {
                        layoutParams.topMargin = margin;
                        layoutParams.bottomMargin = 0;
                    } else if (position >= (resultData.size() - 1) / 3 * 3) {
                        layoutParams.topMargin = 0;
                        layoutParams.bottomMargin = margin;
                    } else {
                        layoutParams.topMargin = 0;
                        layoutParams.bottomMargin = 0;
                    }

                    view.setLayoutParams(layoutParams);
                    // The selected state is set on every bind because grid views are recycled
                    // between items.
                    if (destinationItemBean.isSelected) {
                        contentLayout.setSelected(true);
                        placeCheckedIcon.setImageResource(R.drawable.znm_place_selected_icon);
                    } else {
                        contentLayout.setSelected(false);
                        placeCheckedIcon.setImageResource(0);
                    }

                    convertView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Tapping flips the item's flag and keeps selectedPlaces, the bottom
                            // layout and the check icon in step with it.
                            destinationItemBean.isSelected = !destinationItemBean.isSelected;
                            if (destinationItemBean.isSelected) {
                                selectedPlaces.add(destinationItemBean);
                                contentLayout.setSelected(true);
                                chooseDestinationLayout.updateSelectedPlaces(destinationItemBean, true);
                                placeCheckedIcon.setImageResource(R.drawable.znm_place_selected_icon);
                            } else {
                                removePlaceById(destinationItemBean.place_id);
                                contentLayout.setSelected(false);
                                chooseDestinationLayout.updateSelectedPlaces(destinationItemBean, false);
                                placeCheckedIcon.setImageResource(0);
                            }
                        }
                    });
                }
            };
            refreshGridView.setAdapter(resultAdapter);
        } else {
            resultAdapter.notifyDataSetChanged();
        }
    }

    private void removePlaceById(String place_id) {
        // Removes only the first entry whose place_id matches; a null or empty id leaves the list
        // unchanged.
        if (!TextUtils.isEmpty(place_id)) {
            for (int i = 0; i < selectedPlaces.size(); i++) {
                if (place_id.equals(selectedPlaces.get(i).place_id)) {
                    selectedPlaces.remove(i);
                    return;
                }
            }
        }
    }

    private void prePrecessData() {
        // Scans every result against every selected place and only ever sets flags to true, so
        // items marked on earlier pages stay marked.
        int size = resultData.size();
        for (int i = 0; i < size; i++) {
            for (DestinationBean.DestinationItemBean selectedPlace : selectedPlaces) {
                if (resultData.get(i).place_id.equals(selectedPlace.place_id)) {
                    resultData.get(i).isSelected = true;
                    break;
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        CustomOrderActUtils.remove(this);
        super.onDestroy();
    }
}
