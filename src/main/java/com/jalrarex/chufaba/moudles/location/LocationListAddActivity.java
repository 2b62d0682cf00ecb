/*
 * Lets the user pick places to add to a plan. A three-page tab pager holds a manual-add page, a
 * recommendation page and a favourites page, and a search mode swaps the action bar title for a
 * search box. Typed text goes from the search callback to a keyword request to the server. The
 * reply is merged with matching user-created places held in memory and listed below a panel that
 * shows a same-named custom place or an entry to create one. The destination, position and
 * custom-place list loaded in onCreate are shared by search and creation, and a detail screen
 * returning a day writes the checked places into the plan.
 */
package com.jalrarex.chufaba.moudles.location;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.app.ChufabaApplication;
import com.jalrarex.chufaba.app.LocationAddManager;
import com.jalrarex.chufaba.app.MapLocationManager;
import com.jalrarex.chufaba.common.controller.EventHandler;
import com.jalrarex.chufaba.common.controller.MainContext;
import com.jalrarex.chufaba.common.view.TitleSearchView;
import com.jalrarex.chufaba.connection.ApiBase;
import com.jalrarex.chufaba.connection.PoiRequests;
import com.jalrarex.chufaba.connection.ResultCallback;
import com.jalrarex.chufaba.db.DbHelper;
import com.jalrarex.chufaba.model.CustomPoi;
import com.jalrarex.chufaba.model.Location;
import com.jalrarex.chufaba.model.Plan;
import com.jalrarex.chufaba.model.PlanDestination;
import com.jalrarex.chufaba.model.User;
import com.jalrarex.chufaba.model.VO.LocationListVO;
import com.jalrarex.chufaba.model.VO.LocationVO;
import com.jalrarex.chufaba.model.VO.PositionVO;
import com.jalrarex.chufaba.model.service.CustomPoiService;
import com.jalrarex.chufaba.model.service.PlanService;
import com.jalrarex.chufaba.moudles.base.CollectBaseActivity;
import com.jalrarex.chufaba.moudles.common.favourite.FavouriteListFragment;
import com.jalrarex.chufaba.moudles.location.adapter.LocationSearchAdapter;
import com.jalrarex.chufaba.moudles.location.fragment.LocationListAddFragment;
import com.jalrarex.chufaba.moudles.location.fragment.LocationListRecommendFragment;
import com.jalrarex.chufaba.moudles.location.view.LocationAddCustomView;
import com.jalrarex.chufaba.util.DisplayUtil;
import com.jalrarex.chufaba.util.LogUtils;
import com.jalrarex.chufaba.util.NetworkUtils;
import com.jalrarex.chufaba.util.StringUtils2;
import com.jalrarex.common.wiget.SlidingTabLayout;
import com.loopj.android.http.RequestHandle;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

/**
 * 新增地点页
 * 包含“手动添加”、“推荐”、“我的收藏”三个模块
 *
 */
public class LocationListAddActivity extends CollectBaseActivity {

    /**
     * Tag used when logging search requests.
     */
    private final String simpleName = LocationListAddActivity.class.getSimpleName();
    private ViewPager viewPager;
    private SlidingTabLayout tabLayout;
    private View itemLayout, searchLayout;
    private TitleSearchView searchView;
    private LinearLayout searchResultLayout;
    /**
     * True while the search box fills the action bar; it removes the search menu item and decides
     * how back and finish behave. It is set on entering search and again whenever a server search
     * starts.
     */
    private boolean searchMode = false;
    private LocationAddCustomView addCustomView;

    private View footerView;
    private ListView searchListView;
    private LocationSearchAdapter listAdapter;
    /**
     * Backing list shared with listAdapter; it is cleared and refilled in place so the adapter
     * keeps the same reference.
     */
    private List<LocationVO> searchResults = new ArrayList<LocationVO>();

    private List<PlanDestination> planDestinations;
    /**
     * Places the current user created, loaded in loadData and appended to by cachePoi; searched by
     * name for local matches.
     */
    private List<CustomPoi> customPois = new ArrayList<CustomPoi>();

    /**
     * First destination of the plan, or null when the plan has none; server search and new custom
     * places use it.
     */
    private PlanDestination currentDestination = null;
    /**
     * Device position passed to the keyword search; stays null until a fix is known, and is filled
     * by copying coordinates into its own object.
     */
    private PositionVO currentPosition = null;
    private CustomPoiService customPoiService = new CustomPoiService();
    private RequestHandle requestHandle;
    /**
     * Keyword of the latest search. Replies carrying another key are dropped, the retry tip reuses
     * it and createCustomPoi names the new place after it. Empty means no search.
     */
    private String searchKey = "";
    private LocationListAddFragment addFragment;
    private LocationListRecommendFragment recommendFragment;
    private FavouriteListFragment favouriteFragment;

    /**
     * Hides the soft keyboard whenever the result list changes scroll state, so it does not cover
     * results.
     */
    private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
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
    private ProgressBar progressBar;
    private TextView netErrorTip;

    /**
     * Serves the three fragments built in setupPages; setupPages creates them before setting this
     * adapter, since getItem returns the fields directly.
     */
    private FragmentPagerAdapter pagerAdapter = new FragmentPagerAdapter(getSupportFragmentManager()) {
        @Override
        public int getCount() {
            return 3;
        }

        @Override
        public Fragment getItem(int i) {
            // Position 0 is manual add, 1 is recommend, anything else is favourites.
            return i == 0 ? addFragment : i == 1 ? recommendFragment : favouriteFragment;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            String name;
            switch (position) {
                case 0:
                    name = getString(R.string.common_location);
                    break;
                case 1:
                    name = getString(R.string.common_recommend);
                    break;
                // Positions other than 0 and 1 fall back to the collect title, matching getItem.
                case 2:
                default:
                    name = getString(R.string.common_collect);
            }
            return name;
        }
    };
    /**
     * Set on the tab layout in setupPages; on selection it moves the pager to the same page.
     */
    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int i, float v, int i2) {

        }

        @Override
        public void onPageSelected(int i) {
                viewPager.setCurrentItem(i);
        }

        @Override
        public void onPageScrollStateChanged(int i) {

        }
    };
    private TitleSearchView.SearchCallback searchCallback = new TitleSearchView.SearchCallback() {
        @Override
        public void searchValueChanged(String newText) {
            Log.w("value >", newText + " ");
            // Non-blank text starts a server search, refreshes the custom-place panel and shows
            // the result area; blank text, such as after deleting every character, hides the area
            // and forgets the key.
            if (!StringUtils2.isBlank(newText)) {
                addCustomView.setQueryText(newText);
                searchFromServer(newText);
                updateCustomPoiView(newText);
                searchResultLayout.setVisibility(View.VISIBLE);
            } else {
                clearSearch();
            }
        }

        @Override
        public void searchValueClear() {
            clearSearch();
        }

        // Searching already runs on each text change, so submitting adds nothing.
        @Override
        public void searchSubmit(String newText) {

        }
    };
    private LocationAddCustomView.CreatePoiListener customPoiCallback = new LocationAddCustomView.CreatePoiListener() {
        @Override
        public void onCreatePoi() {
            createCustomPoi();
        }

        @Override
        public void onAddLocation(Location location, boolean isAdd) {
            // Opens the detail screen in check mode for the panel's place; position -1 marks that
            // it is not an entry of the result list, and isAdd is passed through as the check-mode
            // extra.
            Intent intent = new Intent(LocationListAddActivity.this, LocationDetailActivity.class);

            intent.putExtra("location_position", -1);
            intent.putExtra("location_entity", location);
            intent.putExtra("location_mode_type", LocationDetailActivity.MODE_CHECK);
            intent.putExtra("location_check_mode_extra", isAdd);

            startActivity(intent);
        }
    };
    private View.OnClickListener errorTipClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.location_list_net_error_tip:
                    // Retries the last search key after a network error; an empty key makes
                    // searchFromServer return at once.
                    searchFromServer(searchKey);
                    break;
                default:
                    break;
            }
        }
    };

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // List positions include header views, so the index into searchResults is position
            // minus the header count; taps on headers or the footer fall outside the range and are
            // ignored. With one header, position 3 opens searchResults.get(2).
            if (position >= searchListView.getHeaderViewsCount() && position < searchResults.size() + searchListView.getHeaderViewsCount()) {
                Intent intent = new Intent(LocationListAddActivity.this, LocationDetailActivity.class);

                intent.putExtra("location_position", position - searchListView.getHeaderViewsCount());
                intent.putExtra("location_entity", searchResults.get(position - searchListView.getHeaderViewsCount()).location);
                intent.putExtra("location_mode_type", LocationDetailActivity.MODE_CHECK);

                startActivity(intent);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Views must exist before loadData and setupPages use them, and both read the plan ID
        // mPlanID; the event handler added here is removed in onDestroy.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.location_list_add_activity);
        initViews();
        loadData();
        setupPages();
        setTitle(R.string.location_list_add_location);
        MainContext.mainEventController.addHandler(locationChangedEvent);
        // Asks for one fresh fix; the callback updates currentPosition for later searches.
        ChufabaApplication.getMapLocationManager().requestLocationOnce(locationChangeCallback);
    }

    private void initViews() {
        viewPager = (ViewPager) findViewById(R.id.view_pager);
        // A limit of 2 keeps both neighbours of any page alive, so all three fragments stay in
        // memory while switching tabs.
        viewPager.setOffscreenPageLimit(2);
        tabLayout = (SlidingTabLayout) findViewById(R.id.tab_layout);
        tabLayout.setCustomTabView(R.layout.tab_indicator_green, android.R.id.text1);
        tabLayout.setSelectedIndicatorColors(getResources().getColor(R.color.common_green));
        tabLayout.setDistributeEvenly(true);

        itemLayout = findViewById(R.id.item_layout);
        searchLayout = findViewById(R.id.search_layout);
        searchView = new TitleSearchView(this);
        searchView.setHintColor(getResources().getColor(R.color.common_gray));
        searchView.setSearchCallBack(searchCallback);
        searchView.setHintText("搜索地点");
        searchResultLayout = (LinearLayout)findViewById(R.id.location_add_content_layout);
        searchListView = (ListView)findViewById(R.id.location_search_list_view);

        footerView = LayoutInflater.from(this).inflate(R.layout.view_footer, null);
        addCustomView = (LocationAddCustomView)findViewById(R.id.location_search_add_custom_view);
        addCustomView.setCreateCustomPoiCallback(customPoiCallback);
        Log.i("height:", addCustomView.getHeight() + "  " + addCustomView.getMeasuredHeight());
        // The footer is added here, before setAdapter in setupPages, which ListView on older
        // platform versions requires.
        searchListView.addFooterView(footerView);

        // The panel starts hidden and the list unpadded until a keyword is typed.
        hideCustomView();

        searchListView.setOnItemClickListener(itemClickListener);

        searchListView.setOnScrollListener(scrollListener);

        netErrorTip = (TextView)findViewById(R.id.location_list_net_error_tip);
        netErrorTip.setOnClickListener(errorTipClickListener);
        progressBar = (ProgressBar)findViewById(R.id.location_list_progressbar);
    }

    /**
     * Puts the title view or, in search mode, the full-width search view into the action bar;
     * called after each change of searchMode.
     */
    private void updateActionBar() {
        if (!searchMode) {
            ActionBar.LayoutParams titleParams = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.MATCH_PARENT);
            titleParams.gravity = Gravity.RIGHT;
            getSupportActionBar().setCustomView(mTitleView, titleParams);
        } else {
            ActionBar.LayoutParams searchParams = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT);
            searchParams.gravity = Gravity.RIGHT;
            getSupportActionBar().setCustomView(searchView.getView(), searchParams);
        }
    }

    private void loadData() {

        // Loads the plan's destinations by plan_id; only the first one becomes the search
        // destination.
        planDestinations = new DbHelper<PlanDestination>().queryForAll(PlanDestination.class, "plan_id", mPlanID);
        if (planDestinations != null && planDestinations.size() > 0) {
            currentDestination = planDestinations.get(0);
        }
        // Loads the places the current user created, for local name matching.
        customPois = customPoiService.findUserAdded(ChufabaApplication.getCurrentUser());
    }

    /**
     * Hides the result area without emptying searchResults; the next response replaces the old
     * entries.
     */
    private void clearSearch() {
        searchKey = "";
        searchResultLayout.setVisibility(View.GONE);
    }

    /**
     * Blank words are ignored. Without a network the retry tip replaces the list; without a
     * destination only a toast appears; otherwise the request handle is kept in requestHandle.
     */
    private void searchFromServer(final String searchWord) {
        LogUtils.error(simpleName, "searchLocationFromServer: " + searchWord);
        if (StringUtils2.isBlank(searchWord)) {
            return;
        }
        searchKey = searchWord;
        // Marks search mode even when the search comes from the retry tip.
        searchMode = true;
        if (NetworkUtils.isNetworkConnected()) {
            if (currentDestination != null) {
                requestHandle = PoiRequests.searchPoisByKeyword(this, currentDestination, currentPosition, searchKey, new ResultCallback() {
                    @Override
                    public void onSuccess(int statusCode, Object response) {
                        showSearchResult(statusCode, (LocationListVO) response);
                    }

                    public void showSearchResult(int statusCode, LocationListVO vo) {
                        // Ignore responses for a key that is no longer current
                        if (vo != null && searchKey.equals(vo.searchKey)) {
                            // Only a reply for the current key reaches the list: typing "ca" then
                            // "cat" quickly drops a late reply for "ca".
                            netErrorTip.setVisibility(View.GONE);
                            searchListView.setVisibility(View.VISIBLE);
                            mergeSearchResults(searchKey, vo.locationVOList);
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Throwable error) {
                        // Any failure shows the tappable retry tip in place of the list.
                        netErrorTip.setVisibility(View.VISIBLE);
                        progressBar.setVisibility(View.GONE);
                        searchListView.setVisibility(View.GONE);
                    }
                });
            } else {
                Toast.makeText(this, getString(R.string.error_no_destination), Toast.LENGTH_SHORT).show();
            }
        } else  {
            netErrorTip.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
            searchListView.setVisibility(View.GONE);
        }
    }

    /**
     * Appends local custom-place matches to the server list it is given, modifying that list in
     * place, then makes it the shown result set, so local matches come after server results.
     */
    @SuppressLint("UseSparseArrays")
    private void mergeSearchResults(String searchKey, List<LocationVO> searchResultList) {
        List<LocationVO> localResults = searchLocalPois(searchKey);
        if (localResults.size() > 0) {
            searchResultList.addAll(localResults);
        }
        // Clearing and refilling the same list keeps the adapter's reference valid.
        searchResults.clear();
        listAdapter.notifyDataSetChanged();
        searchResults.addAll(searchResultList);
        listAdapter.notifyDataSetChanged();
    }

    /**
     * Converts the new place to a Location, registers it with LocationAddManager passing -1, and
     * shows it in the panel; null is ignored.
     */
    @SuppressLint("UseSparseArrays")
    private void addCustomPoi(CustomPoi customPoi) {
        if (customPoi == null) {
            return;
        }
        Location location = customPoiService.toLocation(customPoi);
        LocationAddManager.getInstance().addLocation(location, -1);
        addCustomView.bindCustomPoi(customPoi);
    }

    /**
     * 用户自建地点中名称包含关键字（但不完全相同）的结果
     */
    private List<LocationVO> searchLocalPois(String searchKey) {
        // Both names and key are trimmed and blank names are skipped; exact matches are left out
        // because updateCustomPoiView shows them in the panel. Key "park" keeps "City park" but
        // not "park". Distance is set to 0.
        List<LocationVO> locationVOList = new ArrayList<LocationVO>();
        for (CustomPoi poi : customPois) {
            if (!StringUtils2.isBlank(poi.name) && poi.name.trim().contains(searchKey.trim())) {
                if (!poi.name.trim().equals(searchKey.trim())) {
                    LocationVO locationVO = new LocationVO();
                    locationVO.distance = 0D;
                    locationVO.location = customPoiService.toLocation(poi);
                    locationVOList.add(locationVO);
                }
            }
        }
        return locationVOList;
    }

    /**
     * Keeps a new place in memory so later searches match it without reloading.
     */
    private void cachePoi(CustomPoi customPoi) {
        customPois.add(customPoi);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The menu is rebuilt on each prepare and holds the search item only outside search mode,
        // so invalidateOptionsMenu after a searchMode change adds or removes it.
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
                // When addFragment.handleBackAction() returns true, search mode is not entered.
                if (!addFragment.handleBackAction()) {
                    enterSearchMode();
                }
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Leaves search mode: empties the box, restores the title bar and menu, and hides the panel
     * and search layout.
     */
    private void resetSearch() {
        searchView.clearText();
        searchView.hideKeyboard();
        searchMode = false;
        updateActionBar();
        hideCustomView();
        invalidateOptionsMenu();
        searchLayout.setVisibility(View.GONE);
    }

    private void enterSearchMode() {
        // searchMode must be true before updateActionBar and invalidateOptionsMenu read it.
        searchMode = true;
        updateActionBar();
        invalidateOptionsMenu();
        searchView.getFocus();
        searchLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void onBackPressed() {
        // In search mode back only leaves search instead of closing the screen.
        if (searchMode) {
            searchMode = false;
            searchKey = "";
            resetSearch();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void finish() {
        if (searchView != null) {
            searchView.hideKeyboard();
        }
        // The screen closes only when the add fragment does not take over the action and search
        // mode is off; otherwise calling finish leaves it open and only exits search.
        if (!addFragment.handleBackAction()) {
            if (searchMode) {
                searchMode = false;
                searchKey = "";
                resetSearch();
            } else {
                super.finish();
            }
        }
    }

    @SuppressLint("UseSparseArrays")
    private void setupPages() {
        // Fragments are created before setAdapter because the pager adapter returns these fields.
        attachBottomBarToContent();
        showBottomBar();
        addFragment = LocationListAddFragment.newInstance(mPlanID);
        recommendFragment = LocationListRecommendFragment.newInstance(mPlanID);
        favouriteFragment = FavouriteListFragment.newInstance(mPlanID);
        viewPager.setAdapter(pagerAdapter);
        tabLayout.setViewPager(viewPager);
        tabLayout.setOnPageChangeListener(pageChangeListener);

        // Seeds currentPosition from the last known location, copying the coordinates into a new
        // object.
        if (ChufabaApplication.getMapLocationManager() != null) {
            PositionVO tmpPosition = ChufabaApplication.getMapLocationManager().getLocation();
            if (tmpPosition != null) {
                currentPosition = new PositionVO();
                currentPosition.latitude = tmpPosition.latitude;
                currentPosition.longitude = tmpPosition.longitude;
            }
        }

        // The adapter wraps searchResults and must exist before any search response arrives, since
        // mergeSearchResults notifies it.
        listAdapter = new LocationSearchAdapter(this, searchResults);
        searchListView.setAdapter(listAdapter);
    }

    /**
     * 关键字与已有自建地点同名时显示该地点，否则显示新建入口
     */
    private void updateCustomPoiView(String searchKey) {
        // Names are trimmed before comparing and the first match wins: key " Home " matches a
        // place named "Home". A blank key hides the panel.
        CustomPoi customPoi = null;
        if (searchKey != null && !"".equals(searchKey) && customPois != null) {
            for (CustomPoi tpoi : customPois) {
                if (tpoi.name.trim().equals(searchKey.trim())) {
                    customPoi = tpoi;
                    break;
                }
            }
        }
        if (customPoi != null) {
            showCustomView();
            updateCustomPoiPanel(false, customPoi);
        } else {
            if (!StringUtils2.isBlank(searchKey)) {
                showCustomView();
                updateCustomPoiPanel(true, null);
            } else {
                hideCustomView();
            }
        }
    }

    private void hideCustomView() {
        addCustomView.setVisibility(View.GONE);
        searchListView.setPadding(0, 0, 0, 0);
    }

    private void showCustomView() {
        addCustomView.setVisibility(View.VISIBLE);
        // Reserves 72 dp at the top of the list for the panel.
        searchListView.setPadding(0, DisplayUtil.dpToPx(72.0F), 0, 0);
    }

    private void updateCustomPoiPanel(boolean isAdd, CustomPoi poi) {
        // True shows the create entry; otherwise the existing place is bound with the checked list
        // so its checked state shows. A null place with false changes nothing.
        if (isAdd) {
            addCustomView.showCreatePoiLayout();
        } else {
            if (poi != null) {
                addCustomView.showSearchItemLayout();
                addCustomView.bindPoi(poi, LocationAddManager.getInstance().getCheckedList());
            }
        }
    }

    private void createCustomPoi() {
        // Names the place after the current key, sets its destination when known, saves it under
        // the user's main account (0 with no user), caches it and registers it; a blank key does
        // nothing.
        if (searchKey != null && !"".equals(searchKey.trim())) {
            CustomPoi customPoi = new CustomPoi();
            customPoi.name = searchKey;
            if (currentDestination != null && !StringUtils2.isBlank(currentDestination.name)) {
                customPoi.destination = currentDestination.name;
            }
            User user = ChufabaApplication.getCurrentUser();
            customPoiService.create(customPoi, user == null ? 0 : user.main_account);
            cachePoi(customPoi);
            addCustomPoi(customPoi);
            // Records an analytics event for each created place.
            MobclickAgent.onEvent(this, "add_custom_location");
        }
    }

    /**
     * Copies each non-null fix into currentPosition, creating it on first use; a failed fix keeps
     * the last position.
     */
    private MapLocationManager.LocationChangeCallBack locationChangeCallback = new MapLocationManager.LocationChangeCallBack() {
        @Override
        public void onLocationChange(PositionVO tmpPosition) {
            if (tmpPosition != null) {
                if (currentPosition == null) {
                    currentPosition = new PositionVO();
                }
                currentPosition.latitude = tmpPosition.latitude;
                currentPosition.longitude = tmpPosition.longitude;
            }
        }

        @Override
        public void onLocateFail() {

        }
    };
    /**
     * args[1] is a day index and args[2] a flag that checks or unchecks; -1 updates the custom
     * panel's check mark, while any day from 0 redraws the list.
     */
    private EventHandler locationChangedEvent = new EventHandler(MainContext.MainEvent.LOCATION_ADD_CHANGED, "add_location_changed") {
        @Override
        public void handle(Object... args) {
            int whichday = (Integer) args[1];
            if ((Boolean) args[2]) {
                if (whichday == -1) {
                    addCustomView.setChecked();
                }
            } else {
                if (whichday == -1) {
                    addCustomView.setUnchecked();
                }
            }
            if (whichday > -1) {
                listAdapter.notifyDataSetChanged();
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 carries the chosen day. Each checked place gets consecutive ids after the
        // database's highest id and sequence numbers after the day's cached places, is saved to
        // the plan and appended to the cache, then the day is returned. Max id 40 and three places
        // on day 2 give two new places ids 41 and 42 with seqofday 3 and 4. Other request codes
        // pass OK back.
        if (resultCode == RESULT_OK) {
            if (requestCode == 1) {
                int whichday = data.getIntExtra("add_location_to_day", -1);
                if (whichday > -1) {
                    int maxId = new DbHelper<Location>().queryMaxID(Location.class) + 1;
                    // The day's list must already exist in mPlanCache; its size is the next
                    // sequence number.
                    int startSeq = ChufabaApplication.mPlanCache.getLocationMap().get(whichday).size();
                    Plan plan = new DbHelper<Plan>().query(Plan.class, mPlanID);
                    List<Location> locations = LocationAddManager.getInstance().getCheckedList();
                    for (int i = 0; i < locations.size(); i++) {
                        Location location = locations.get(i);
                        location.seqofday = startSeq + i;
                        location.whichday = whichday;
                        location.plan_id = mPlanID;
                        location.useradd = 0;
                        location.id = maxId + i;
                        new PlanService().addLocation(plan, location);
                    }

                    ChufabaApplication.mPlanCache.getLocationMap().get(whichday).addAll(locations);
                    Intent data1 = new Intent();
                    data1.putExtra("add_location_to_day", whichday);
                    setResult(RESULT_OK, data1);
                    finish();
                }
            } else {
                setResult(RESULT_OK);
                finish();
            }
        }
    }

    @Override
    public boolean interceptBack() {
        // Answers with addFragment.handleBackAction(), so the add fragment decides whether back is
        // taken over.
        return addFragment.handleBackAction();
    }

    @Override
    protected void onDestroy() {
        // Cancels requests made with this activity, removes the handler added in onCreate and
        // closes the add mode in LocationAddManager.
        ApiBase.cancel(this);
        if (requestHandle != null) {
            ApiBase.cancel(this);
        }
        MainContext.mainEventController.removeHandler(locationChangedEvent);
        LocationAddManager.getInstance().closeAddMode();
        super.onDestroy();
    }
}
