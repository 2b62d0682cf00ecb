/*
 * Lets the user pick travel destinations for a plan, either to build a new plan or to edit the
 * destinations of an existing one. A non-null "plan_add_checked_list" list, taken from the
 * launching intent or from saved state, switches the screen into edit mode. The foreign and
 * domestic destination lists come from the application-wide cache or, failing that, from
 * TravelApi, and are handed to two pager fragments. Ticks and unticks arrive through the main
 * event controller, which updates the shared selection list and the search-result marks. In edit
 * mode the selection is returned to the caller; in new mode it passes through PlanSettingActivity
 * and is then saved as a Plan through PlanService.
 */
package com.jalrarex.chufaba.moudles.plan;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.app.ChufabaApplication;
import com.jalrarex.chufaba.common.controller.EventHandler;
import com.jalrarex.chufaba.common.controller.MainContext;
import com.jalrarex.chufaba.common.view.HorizontalListView;
import com.jalrarex.chufaba.common.view.TitleSearchView;
import com.jalrarex.chufaba.connection.ApiBase;
import com.jalrarex.chufaba.connection.TravelApi;
import com.jalrarex.chufaba.connection.ResultCallback;
import com.jalrarex.chufaba.model.Plan;
import com.jalrarex.chufaba.model.PlanDestination;
import com.jalrarex.chufaba.model.VO.DestinationListVO;
import com.jalrarex.chufaba.model.VO.DestinationVO;
import com.jalrarex.chufaba.model.service.PlanService;
import com.jalrarex.chufaba.moudles.base.BaseActivity;
import com.jalrarex.chufaba.moudles.plan.adapter.DestinationSearchAdapter;
import com.jalrarex.chufaba.moudles.plan.adapter.PlanAddSelectedAdapter;
import com.jalrarex.chufaba.moudles.plan.fragmant.PlanForeignFragment;
import com.jalrarex.chufaba.moudles.plan.fragmant.PlanInternalFragment;
import com.jalrarex.chufaba.util.NetworkUtils;
import com.jalrarex.chufaba.util.StringUtils2;
import com.jalrarex.common.wiget.SlidingTabLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PlanAddActivity extends BaseActivity {
    /**
     * Result extra key, set to true only after onActivityResult has created and saved a new plan.
     */
    public static final String EXTRA_HAS_NEW_PLAN = PlanAddActivity.class.getName() + "_has_new_plan";
    private ViewPager viewPager;
    private SlidingTabLayout tabLayout;
    private LinearLayout resultLayout;
    private TextView finishText, nextStepText, internalNameText, foreignNameText, netErrorText, resultEmptyText;
    /**
     * Destinations supplied by the caller. It stays null for a new plan, and isEditMode relies on
     * that; onSaveInstanceState saves it so the mode survives recreation.
     */
    private ArrayList<PlanDestination> checkedPlanList;
    /**
     * Controls which custom view updateActionBar installs and whether onPrepareOptionsMenu adds
     * the search item.
     */
    private boolean searchMode = false;
    private TitleSearchView searchView;
    private PlanInternalFragment internalFragment = new PlanInternalFragment();
    private PlanForeignFragment foreignFragment = new PlanForeignFragment();
    private HorizontalListView resultListView;
    private PlanAddSelectedAdapter selectedAdapter;
    /**
     * Passed to the selected-items adapter so that the adapter can make the activity recompute the
     * empty-state views.
     */
    private OnEmptyListener adapterCallback = new OnEmptyListener() {
        @Override
        public void onEmpty() {
            refreshView();
        }
    };
    /**
     * The same list instance is given to selectedAdapter, so it must be changed in place and
     * followed by refreshView. In edit mode it is also the result list returned by the finish
     * button.
     */
    private ArrayList<DestinationVO> checkedDestinations = new ArrayList<>(); // 选中了的目的地
    /**
     * Start as empty objects so that showPlans never sees null. loadDestinations fills them field
     * by field, while the cached path replaces them with the cached instances.
     */
    private DestinationListVO foreignPlan = new DestinationListVO(), internalPlan = new DestinationListVO();
    private ListView searchResultList;
    private DestinationSearchAdapter searchAdapter;
    /**
     * Shared with searchAdapter, so search results are cleared and refilled in place and never
     * reassigned.
     */
    private List<DestinationVO> searchResults = new ArrayList<>();
    @SuppressLint("UseSparseArrays")
    private Map<Integer, Integer> checkedPositions = new HashMap<>(); // 选中的搜索结果
    private View searchShadeView, resultDivider;
    private ProgressBar progressBar;
    /**
     * Keeps a destination request from starting while another is still pending; the flag is reset
     * on success, on failure and on the offline path.
     */
    private boolean loading = false;
    private RelativeLayout nextStepLayout;
    private int selectedIndex = 0;
    /**
     * Hides the soft keyboard as soon as the search result list changes scroll state, so the
     * keyboard does not cover the results.
     */
    AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            if (searchView != null) {
                searchView.hideKeyboard();
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

        }
    };
    /**
     * For a blank query, shows the dimming shade and hides the result list. Otherwise it sends a
     * search request on every text change as well as on submit, and shows the list before any
     * response arrives.
     */
    private TitleSearchView.SearchCallback searchCallback = new TitleSearchView.SearchCallback() {
        @Override
        public void searchValueChanged(String currentText) {
            if (StringUtils2.isBlank(currentText)) {
                searchShadeView.setVisibility(View.VISIBLE);
                searchResultList.setVisibility(View.GONE);
            } else {
                search(currentText);
                searchShadeView.setVisibility(View.GONE);
                searchResultList.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void searchSubmit(String queryText) {
            if (StringUtils2.isBlank(queryText)) {
                searchShadeView.setVisibility(View.VISIBLE);
                searchResultList.setVisibility(View.GONE);
            } else {
                search(queryText);
                searchShadeView.setVisibility(View.GONE);
                searchResultList.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void searchValueClear() {
            searchShadeView.setVisibility(View.VISIBLE);
            searchResultList.setVisibility(View.GONE);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.plan_activity_add);
        // The intent extra takes priority; saved state is read only when the intent carried no
        // list.
        checkedPlanList = getIntent().getParcelableArrayListExtra("plan_add_checked_list");
        if (checkedPlanList == null && savedInstanceState != null) {
            checkedPlanList = savedInstanceState.getParcelableArrayList("plan_add_checked_list");
        }
        // updateTitle and initViews must run before loadPlans, because loadPlans touches
        // progressBar, netErrorText and the fragments at once on the cached path.
        updateTitle();
        initViews();
        loadPlans();
        // Both handlers registered here are removed again in onDestroy.
        MainContext.mainEventController.addHandler(destinationChangedHandler);
        MainContext.mainEventController.addHandler(searchChangedHandler);
        refreshView();
    }

    // 初始化视图
    private void initViews() {
        searchView = new TitleSearchView(this);
        searchView.setSearchCallBack(searchCallback);

        netErrorText = (TextView) findViewById(R.id.plan_add_net_error_tip);
        netErrorText.setOnClickListener(clickListener);
        progressBar = (ProgressBar) findViewById(R.id.plan_add_progressbar);

        searchResultList = (ListView) findViewById(R.id.plan_add_search_result_listview);
        searchShadeView = findViewById(R.id.plan_add_search_shade_view);
        searchShadeView.setOnClickListener(clickListener);
        // The adapter reads searchResults and checkedPositions directly, so changing those
        // collections and calling notifyDataSetChanged is enough to redraw.
        searchAdapter = new DestinationSearchAdapter(this, searchResults, checkedPositions);
        View footerView = LayoutInflater.from(this).inflate(R.layout.view_footer, null);
        searchResultList.addFooterView(footerView);
        searchResultList.setAdapter(searchAdapter);
        searchResultList.setVisibility(View.GONE);
        searchResultList.setOnScrollListener(scrollListener);

        resultLayout = (LinearLayout) findViewById(R.id.plan_add_result_layout);
        resultEmptyText = (TextView) findViewById(R.id.plan_add_result_empty);

        resultDivider = findViewById(R.id.plan_add_result_divider);
        nextStepLayout = (RelativeLayout) findViewById(R.id.plan_add_result_next_layout);
        nextStepText = (TextView) findViewById(R.id.plan_add_next_step);

        resultListView = (HorizontalListView) findViewById(R.id.plan_add_result_show);
        finishText = (TextView) findViewById(R.id.plan_add_finish);
        finishText.setOnClickListener(clickListener);
        selectedAdapter = new PlanAddSelectedAdapter(this, checkedDestinations, adapterCallback);
        resultListView.setAdapter(selectedAdapter);

        // Both tab fragments get the same selected adapter as the bottom strip.
        foreignFragment.setSelection(selectedAdapter);
        internalFragment.setSelection(selectedAdapter);
        viewPager = (ViewPager) findViewById(R.id.plan_add_view_pager);
        viewPager.setAdapter(pagerAdapter);

        tabLayout = (SlidingTabLayout) getViewById(R.id.sliding_tabs);
        tabLayout.setCustomTabView(R.layout.tab_indicator_green, android.R.id.text1);
        tabLayout.setSelectedIndicatorColors(getResources().getColor(R.color.common_green));
        tabLayout.setDistributeEvenly(true);
        tabLayout.setViewPager(viewPager);

        updateButtons();
    }

    /**
     * Uses the cache only when both the foreign and the domestic entries exist. Otherwise
     * loadDestinations is posted to the main looper, so it runs after onCreate has finished.
     */
    private void loadPlans() {
        // 如果已经有缓存，直接在缓存里面取国内国外的数据
        if (ChufabaApplication.app.caches.containsKey("mForeignPlanVO") && ChufabaApplication.app.caches.containsKey("mInternalPlanVO")) {
            foreignPlan = (DestinationListVO) ChufabaApplication.app.caches.get("mForeignPlanVO");
            internalPlan = (DestinationListVO) ChufabaApplication.app.caches.get("mInternalPlanVO");
            progressBar.setVisibility(View.GONE);
            netErrorText.setVisibility(View.GONE);
            showPlans();
        } else {
            Handler handler = new Handler();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    loadDestinations();
                }
            });

        }
    }

    /**
     * Outside search mode the normal title view is shown at content width. In search mode the
     * search view fills the whole action bar.
     */
    private void updateActionBar() {
        if (!searchMode) {
            ActionBar.LayoutParams lp = new ActionBar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
            lp.gravity = Gravity.RIGHT;
            getSupportActionBar().setCustomView(mTitleView, lp);
        } else {
            ActionBar.LayoutParams lp = new ActionBar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            lp.gravity = Gravity.RIGHT;
            getSupportActionBar().setCustomView(searchView.getView(), lp);
        }
    }

    private void updateTitle() {
        if (isEditMode()) {
            setTitle(R.string.plan_add_destination_page_edit);
        } else {
            setTitle(R.string.plan_add_destination_page_new);
        }
    }

    /**
     * Edit mode shows only the finish button. New mode shows the divider and the next-step area,
     * and wires the next-step area to clickListener.
     */
    private void updateButtons() {
        if (isEditMode()) {
            resultDivider.setVisibility(View.GONE);
            nextStepLayout.setVisibility(View.GONE);
            finishText.setVisibility(View.VISIBLE);
        } else {
            resultDivider.setVisibility(View.VISIBLE);
            nextStepLayout.setVisibility(View.VISIBLE);
            finishText.setVisibility(View.GONE);
            nextStepText.setVisibility(View.VISIBLE);
            nextStepLayout.setOnClickListener(clickListener);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putParcelableArrayList("plan_add_checked_list", checkedPlanList);
        super.onSaveInstanceState(outState);
    }

    // 是否编辑模式
    private boolean isEditMode() {
        return checkedPlanList != null;
    }

    /**
     * Shows the progress bar and, if the device is online, asks TravelApi for both destination
     * lists. Offline it still runs addCheckedDestinations, so an edited plan's existing
     * destinations appear without the lists, and it shows the tappable error text.
     */
    private void loadDestinations() {
        if (!loading) {
            loading = true;
            progressBar.setVisibility(View.VISIBLE);
            netErrorText.setVisibility(View.GONE);
            if (NetworkUtils.isNetworkConnected()) {
                final long startTime = System.currentTimeMillis();
                TravelApi.getDestinationLists(this, new ResultCallback() {
                    @Override
                    public void onSuccess(int statusCode, Object response) {
                        onDestinationsLoaded(statusCode, (List<DestinationListVO>) response);
                    }

                    // 第一项为国外数据，第二项为国内数据
                    public void onDestinationsLoaded(int statusCode, List<DestinationListVO> response) {
                        // Logs how many milliseconds the request took.
                        Log.i("耗时：>", System.currentTimeMillis() - startTime + " ms");
                        loading = false;
                        // Copies fields into the existing objects instead of replacing them, so
                        // references to foreignPlan and internalPlan stay valid.
                        foreignPlan.name = response.get(0).name;
                        foreignPlan.level = response.get(0).level;
                        foreignPlan.items = response.get(0).items;
                        foreignPlan.hotList = response.get(0).hotList;
                        internalPlan.name = response.get(1).name;
                        internalPlan.level = response.get(1).level;
                        internalPlan.items = response.get(1).items;
                        internalPlan.hotList = response.get(1).hotList;
                        progressBar.setVisibility(View.GONE);
                        netErrorText.setVisibility(View.GONE);
                        // Caches the filled objects, so a later visit takes the cached branch of
                        // loadPlans and makes no request.
                        ChufabaApplication.app.caches.put("mForeignPlanVO", foreignPlan);
                        ChufabaApplication.app.caches.put("mInternalPlanVO", internalPlan);
                        showPlans();
                    }

                    @Override
                    public void onFailure(int statusCode, Throwable e) {
                        loading = false;
                        progressBar.setVisibility(View.GONE);
                        netErrorText.setVisibility(View.VISIBLE);
                    }
                });
            } else {
                loading = false;
                addCheckedDestinations();
                progressBar.setVisibility(View.GONE);
                netErrorText.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Toggles the empty hint and the result strip only in new mode; edit mode leaves their
     * visibility as the layout defines it.
     */
    public void refreshView() {
        if (!isEditMode()) {
            if (checkedDestinations.size() == 0) {
                resultEmptyText.setVisibility(View.VISIBLE);
                resultLayout.setVisibility(View.GONE);
            } else {
                resultEmptyText.setVisibility(View.GONE);
                resultLayout.setVisibility(View.VISIBLE);
            }
        }
        selectedAdapter.notifyDataSetChanged();
        // 滚动到末尾
        resultListView.scrollTo(Integer.MAX_VALUE);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.clear();
        if (!searchMode) {
            getMenuInflater().inflate(R.menu.search_menu, menu);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_item_search:
                openSearch();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Clears the query and hides both the result list and the shade, so the tabbed pages show
     * again under the normal title.
     */
    private void closeSearch() {
        searchView.hideKeyboard();
        searchView.clearText();
        searchMode = false;
        updateActionBar();
        invalidateOptionsMenu();
        searchResultList.setVisibility(View.GONE);
        searchShadeView.setVisibility(View.GONE);

    }

    /**
     * The shade stays visible until text is typed; tapping it calls closeSearch.
     */
    private void openSearch() {
        searchMode = true;
        updateActionBar();
        invalidateOptionsMenu();
        searchShadeView.setVisibility(View.VISIBLE);
        searchView.getFocus();
    }

    @Override
    public void onBackPressed() {
        // The back key first leaves search mode and closes the screen only on a second press.
        if (searchMode) {
            closeSearch();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Gives both lists to the fragments and then merges the caller's destinations into the
     * selection.
     */
    private void showPlans() {
        if (foreignPlan != null && internalPlan != null) {

            if (foreignNameText != null && internalNameText != null) {
                foreignNameText.setText(foreignPlan.name);
                internalNameText.setText(internalPlan.name);
            }

            if (internalFragment != null && foreignFragment != null) {
                internalFragment.setPlan(internalPlan);
                foreignFragment.setPlan(foreignPlan);
            }
            addCheckedDestinations();
        }
    }

    /**
     * Runs only while the selection is empty. Each PlanDestination becomes a DestinationVO and
     * sends three checked events, one each for foreign, domestic and search; two destinations
     * therefore send six events. Later calls only refresh the view.
     */
    private void addCheckedDestinations() {
        if (checkedPlanList != null && checkedDestinations.size() == 0) {
            for (int i = 0; i < checkedPlanList.size(); i++) {
                PlanDestination planDestination = checkedPlanList.get(i);
                DestinationVO destinationVO = new DestinationVO();
                destinationVO.destinations = planDestination.destinations;
                destinationVO.name = planDestination.name;
                checkedDestinations.add(destinationVO);
                MainContext.mainEventController.dispatchEvent(MainContext.MainEvent.FOREIGN_DESTINATION_CHANGED, destinationVO, true);
                MainContext.mainEventController.dispatchEvent(MainContext.MainEvent.INTERNAL_DESTINATION_CHANGED, destinationVO, true);
                MainContext.mainEventController.dispatchEvent(MainContext.MainEvent.SEARCH_DESTINATION_CHANGED, destinationVO, true);
            }
        }

        refreshView();
    }

    @Override
    public void finish() {
        // Hides the keyboard before the window goes away, whichever path ends the activity.
        if (searchView != null) {
            searchView.hideKeyboard();
        }
        super.finish();
    }

    @Override
    protected void onDestroy() {
        // Unregisters the handlers registered in onCreate and cancels the API requests started
        // with this activity.
        MainContext.mainEventController.removeHandler(destinationChangedHandler);
        MainContext.mainEventController.removeHandler(searchChangedHandler);
        ApiBase.cancel(this);
        super.onDestroy();
    }

    // 国外、国内两个页面的适配器
    PagerAdapter pagerAdapter = new FragmentStatePagerAdapter(getSupportFragmentManager()) {
        private final String[] titles = {"国外", "国内"};

        @Override
        public CharSequence getPageTitle(int position) {
            return titles[position];
        }

        @Override
        public int getCount() {
            return titles.length;
        }

        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }

        @Override
        public Fragment getItem(int position) {
            return position == 0 ? foreignFragment : internalFragment;
        }
    };

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                // Builds the plan title from the selection: one name gives "A", two give "A,B",
                // and three or more use resultName from an earlier result with code 1000. Request
                // code 1 is what onActivityResult checks.
                case R.id.plan_add_result_next_layout:
                    int size = checkedDestinations.size();
                    if (size > 0) {
                        String title = "";
                        if (size > 0) {
                            title = checkedDestinations.get(0).name;
                        }
                        if (size > 1) {
                            title += "," + checkedDestinations.get(1).name;
                        }
                        if (size > 2) {
                            title = resultName;
                        }
                        Intent intent = new Intent(PlanAddActivity.this, PlanSettingActivity.class);
                        intent.putExtra("plan_add_title", title);
                        intent.putExtra("plan_result_day", resultDay);
                        startActivityForResult(intent, 1);
                    }
                    break;
                case R.id.plan_add_net_error_tip:
                    loadDestinations();
                    break;
                // Sends an analytics event, then returns the selection under the same key the
                // caller used for input.
                case R.id.plan_add_finish:
                    com.umeng.analytics.MobclickAgent.onEvent(PlanAddActivity.this, "new_itinerary");
                    Intent intent = new Intent();
                    intent.putParcelableArrayListExtra("plan_add_checked_list", checkedDestinations);
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                    break;
                case R.id.plan_add_search_shade_view:
                    closeSearch();
                    break;
                default:
                    break;

            }
        }
    };

    /**
     * args[0] is the DestinationVO and args[1] a Boolean for checked. The change is passed on as
     * foreign and domestic events so both tabs show it, and then the shared list is updated.
     * Removal uses List.remove(Object) and so depends on DestinationVO equality.
     */
    private EventHandler destinationChangedHandler = new EventHandler(MainContext.MainEvent.RESULT_DESTINATION_CHANGED, "result_destination_changed") {
        @Override
        public void handle(Object... args) {
            DestinationVO destination = (DestinationVO) args[0];
            boolean isChecked = (Boolean) args[1];
            MainContext.mainEventController.dispatchEvent(MainContext.MainEvent.FOREIGN_DESTINATION_CHANGED, destination, isChecked);
            MainContext.mainEventController.dispatchEvent(MainContext.MainEvent.INTERNAL_DESTINATION_CHANGED, destination, isChecked);
            if (isChecked) {
                checkedDestinations.add(destination);
            } else {
                checkedDestinations.remove(destination);
            }
            refreshView();
        }
    };

    /**
     * Finds the destination in the current search results by name. A destination that is not among
     * the results is ignored, so an empty result list leaves checkedPositions unchanged.
     */
    private EventHandler searchChangedHandler = new EventHandler(MainContext.MainEvent.SEARCH_DESTINATION_CHANGED, "search_destination_changed") {
        @Override
        public void handle(Object... args) {
            DestinationVO destination = (DestinationVO) args[0];
            boolean isChecked = (Boolean) args[1];
            int index = indexOfSearchResult(destination);
            if (index > -1) {
                if (!isChecked) {
                    checkedPositions.remove(index);
                } else {
                    checkedPositions.put(index, index);
                }
                searchAdapter.notifyDataSetChanged();
            }
        }
    };

    /**
     * Called by PlanAddSelectedAdapter through adapterCallback.
     */
    public interface OnEmptyListener {
        public void onEmpty();
    }

    /**
     * Both are set only by a result with code 1000. resultDay is passed to PlanSettingActivity as
     * "plan_result_day", and resultName names plans with more than two destinations.
     */
    private String resultName;
    private int resultDay;

    /**
     * A code 1 OK result turns the selection into PlanDestination objects, creates a Plan through
     * PlanService, reports EXTRA_HAS_NEW_PLAN and closes. A result code of 1000 only stores the
     * name and day count for the next launch.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        DestinationListVO middleDestinationList = (DestinationListVO) ChufabaApplication.app.caches.get("mInternalPlanVO");
        if (data != null) {
            if (resultCode == Activity.RESULT_OK) {
                if (requestCode == 1) {
                    String planName = data.getStringExtra("plan_name");
                    String planDayNum = data.getStringExtra("plan_day_num");
                    String planDate = data.getStringExtra("plan_day_date");
                    List<PlanDestination> destinations = new ArrayList<>();
                    for (DestinationVO destinationVO: checkedDestinations) {
                        PlanDestination destination = new PlanDestination();
                        destination.name = destinationVO.name;
                        destination.destinations = destinationVO.destinations;
                        destinations.add(destination);
                    }
                    // 创建行程
                    Plan plan = new Plan();
                    plan.title = planName;
                    // A new plan starts public and marked as changed, with uid and server_id set
                    // to 0.
                    plan.is_public = 1;
                    plan.uid = 0;
                    plan.changed = 1;
                    plan.server_id = 0;
                    // A blank or missing date is stored as an empty string rather than null.
                    if (StringUtils2.isBlank(planDate)) {
                        plan.departure_date = "";
                    } else {
                        plan.departure_date = planDate;
                    }
                    // Integer.valueOf parses the day-count string, so "3" gives a duration of 3; a
                    // non-numeric value throws NumberFormatException.
                    plan.duration = Integer.valueOf(planDayNum);
                    new PlanService().create(plan, destinations);
                    Intent intent = new Intent();
                    intent.putExtra(EXTRA_HAS_NEW_PLAN, true);
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                }
            } else if (resultCode == 1000) {
                Bundle bundle = data.getExtras();
                resultName = bundle.getString("plan_result_name");
                resultDay = bundle.getInt("plan_result_day");
            }
        }
    }


    // 按名称查找目的地在搜索结果中的位置，找不到返回 -1
    private int indexOfSearchResult(DestinationVO des) {
        // The index starts at -1 and is incremented before the comparison, so a match on the first
        // element returns 0.
        int index = -1;
        for (DestinationVO vo : searchResults) {
            index++;
            if (vo.name.equals(des.name)) {
                return index;
            }
        }
        return -1;
    }

    /**
     * Sends nothing when the device is offline and ignores failures, so the previous results stay
     * on screen in both cases.
     */
    private void search(String key) {
        if (NetworkUtils.isNetworkConnected()) {
            TravelApi.searchDestinations(this, key, new ResultCallback() {
                @Override
                public void onSuccess(int statusCode, Object response) {
                    onSearchResult(statusCode, (List<DestinationVO>) response);
                }

                public void onSearchResult(int statusCode, List<DestinationVO> response) {
                    // Replaces the results in place, then recomputes the ticks before notifying,
                    // so the marks match the new positions.
                    if (searchAdapter != null) {
                        searchResults.clear();
                        searchResults.addAll(response);
                        syncSearchSelection();
                        searchAdapter.notifyDataSetChanged();
                    }
                }

                @Override
                public void onFailure(int statusCode, Throwable e) {
                }
            });
        }
    }

    /**
     * Rebuilds the map from scratch. With results [A, B, C] and B selected, the map becomes {1:1}.
     */
    private void syncSearchSelection() {
        checkedPositions.clear();
        for (int i = 0; i < searchResults.size(); i++) {
            if (isChecked(searchResults.get(i))) {
                checkedPositions.put(i, i);
            }

        }
    }

    /**
     * Compares by name only. On a match it also sets isChoosed on the selected entry, so this
     * check changes state.
     */
    public boolean isChecked(DestinationVO item) {
        for (DestinationVO vo : checkedDestinations) {
            if (vo.name.equals(item.name)) {
                vo.isChoosed = true;
                return true;
            }
        }
        return false;
    }
}
