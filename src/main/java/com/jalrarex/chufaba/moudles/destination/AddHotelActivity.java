/*
 * Lets the user add a hotel to a travel plan. It lists hotels for one of the plan's destination
 * cities, sorted and filtered through a filter view and paged by offset, and it runs a separate
 * name search from the action bar. onCreate reads the plan id, builds the views, and loads saved
 * custom places and the plan's destinations before the first city search. Each request goes
 * through HttpTask and comes back to onSuccess, where the request code decides whether results are
 * appended to the city list or replace the name-search list. Typed queries are debounced on a
 * scheduled executor, and a typed name with no match can be saved as a custom lodging place.
 */
package com.jalrarex.chufaba.moudles.destination;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.app.ChufabaApplication;
import com.jalrarex.chufaba.app.LocationAddManager;
import com.jalrarex.chufaba.common.view.recyclerview.BaseRecyclerView;
import com.jalrarex.chufaba.db.DbHelper;
import com.jalrarex.chufaba.model.CustomPoi;
import com.jalrarex.chufaba.model.Location;
import com.jalrarex.chufaba.model.PlanDestination;
import com.jalrarex.chufaba.model.User;
import com.jalrarex.chufaba.model.service.CustomPoiService;
import com.jalrarex.chufaba.model.service.PlanDestinationService;
import com.jalrarex.chufaba.moudles.base.BaseActivity;
import com.jalrarex.chufaba.moudles.destination.adapter.AddHotelAdapter;
import com.jalrarex.chufaba.moudles.location.LocationDetailActivity;
import com.jalrarex.chufaba.moudles.location.view.LocationAddCustomView;
import com.jalrarex.chufaba.moudles.location.view.LocationFilterView;
import com.jalrarex.chufaba.util.JsonParser;
import com.jalrarex.chufaba.util.StringUtils2;
import com.jalrarex.common.base.BaseTask;
import com.jalrarex.common.base.HttpTask;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class AddHotelActivity extends BaseActivity implements SearchView.OnQueryTextListener,
        MenuItemCompat.OnActionExpandListener {

    /**
     * Intent extra key that holds the plan id; onCreate reads it with a default of 0.
     */
    public static final String PLAN_EXTRA_KEY = AddHotelActivity.class.getSimpleName() + "_add_hotel_plan";

    /**
     * Request codes sent with each HttpTask and matched in onSuccess: searchCode results are
     * appended to hotels, and nameSearchCode results replace searchHotels.
     */
    private static final int searchCode = 100;
    private static final int nameSearchCode = 110;
    private static final int loadMoreCode = 120;
    private BaseRecyclerView hotelRecycler;               // 酒店列表
    private RecyclerView searchRecycler;                 // 搜索到的酒店列表
    private AddHotelAdapter hotelAdapter;                // 第一个列表的Adapter
    private AddHotelAdapter searchAdapter;               // 搜索列表的Adapter
    private RelativeLayout searchGroup;                    // 搜索的布局
    private LocationFilterView filterView;               // 筛选的布局
    private PlanDestination selectedDestination = null;  // 当前选择的城市
    private LocationAddCustomView customView;
    private List<CustomPoi> userPois = new ArrayList<CustomPoi>();     // 用户自定义的景点
    private CustomPoiService poiService = new CustomPoiService();      // 自定义地点的service
    /**
     * Backing list of hotelAdapter. Its size is also the offset of the next city page, so it must
     * be cleared before a fresh search.
     */
    private List<Location> hotels = new ArrayList<Location>();
    private List<Location> searchHotels = new ArrayList<Location>();
    private TextView emptyInfoView;
    private RelativeLayout addHotelGroup;
    private List<PlanDestination> planDestinations;

    private int planId;
    private String searchName;

    private int orderType; // 排序类型
    private int priceRange; // 价格区间
    private String cityName; // 当前选择的城市名字
    private ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(10);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_hotel);

        // getExtras() must not be null, so the activity has to be started with at least one extra.
        planId = getIntent().getExtras().getInt(PLAN_EXTRA_KEY, 0);

        setTitle("添加酒店");
        // Order matters here: loadInitialData uses filterView from initViews and planDestinations
        // from loadPlanDestinations.
        initViews();
        loadUserPois();
        loadPlanDestinations();
        loadInitialData();
    }

    /**
     * 通过城市搜索该城市下的酒店，默认显示第一个城市
     */
    private void loadInitialData() {
        filterView.setData(planDestinations);
        filterView.setFilterCallback(filterCallback);

        // With no plan destinations, no request is sent and the hotel list stays empty.
        if (planDestinations != null && planDestinations.size() > 0) {
            showLoadingBar();
            searchHotels(searchCode, planDestinations.get(0).name, 0, 0);
        }
    }

    /**
     * Stores cityName and sends one page request for that city. The offset is the current size of
     * hotels, so the same call serves both the first page and every later page. For example, after
     * one page of 20 hotels the next call asks for offset=20; after the filter clears the list, it
     * asks for offset=0.
     */
    private void searchHotels(int code, String cityName, int orderType, int priceRange) {
        this.cityName = cityName;
        emptyInfoView.setVisibility(View.GONE);

        String url = "https://api.travelguide.example/v2/search/hotel?city=" + URLEncoder.encode(cityName) + "&order=" + orderType + "&price_range=" + priceRange + "&offset=" + hotels.size();
        HttpTask task = HttpTask.obtain(code, "httpGet",
                        String.class, taskListener,
                        url);
        ChufabaApplication.app.addTask(task);
    }

    private void initViews() {
        hotelAdapter = new AddHotelAdapter(this, hotels);
        searchAdapter = new AddHotelAdapter(this, searchHotels);

        filterView = (LocationFilterView) findViewById(R.id.add_hotel_filter);
        searchGroup = (RelativeLayout) findViewById(R.id.add_hotal_rela_group);
        customView = (LocationAddCustomView) findViewById(R.id.add_hotal_custom);
        customView.setCreateCustomPoiCallback(customCallback);
        customView.hideCheckbox();

        emptyInfoView = (TextView) findViewById(R.id.add_hotel_not_info);

        addHotelGroup = (RelativeLayout) findViewById(R.id.add_hotel_group);
        hotelRecycler = (BaseRecyclerView) findViewById(R.id.add_hotel_recycler);
        hotelRecycler.setLayoutManager(new LinearLayoutManager(this));
        hotelRecycler.setHasFixedSize(true);
        // Load-more starts switched off; onSuccess turns it on only when a page comes back full.
        hotelRecycler.setLoadMoreEnabled(false);
        hotelRecycler.setLoadMoreCallback(loadMoreCallback);
        hotelRecycler.setAdapter(hotelAdapter);

        searchRecycler = (RecyclerView) findViewById(R.id.add_hotel_search);
        searchRecycler.setLayoutManager(new LinearLayoutManager(this));
        searchRecycler.setAdapter(searchAdapter);
    }

    private void loadPlanDestinations() {
        PlanDestinationService service = new PlanDestinationService();
        planDestinations = service.getPlanDestinationList(planId);
        // When the plan has destinations, the first one becomes the selected city, replacing any
        // value that loadUserPois set.
        if (planDestinations != null && planDestinations.size() > 0) {
            selectedDestination = planDestinations.get(0);
        }
    }

    private LocationFilterView.FilterCallback filterCallback = new LocationFilterView.FilterCallback() {

        @Override
        public void onFilterChanged(PlanDestination destination, String priceSort, String priceRange) {

            // The filter view turns its labels into the numeric order and price_range values that
            // go into the URL.
            AddHotelActivity.this.orderType = filterView.priceSortToIndex(priceSort); // 排序类型
            AddHotelActivity.this.priceRange = filterView.indexOfSortLabel(priceRange); // 价格区间

            selectedDestination = destination; // 当前选择的城市
            filterView.closeFilter();

            // Clearing hotels resets the paging offset to 0, so the new search starts from the
            // first page of the chosen city.
            hotelAdapter.notifyItemRangeRemoved(0, hotels.size());
            hotels.clear();
            showLoadingBar();
            searchHotels(searchCode, destination.name, orderType, AddHotelActivity.this.priceRange);
        }
    };

    private LocationAddCustomView.CreatePoiListener customCallback = new LocationAddCustomView.CreatePoiListener() {

        @Override
        public void onCreatePoi() {
            createCustomPoi();
        }

        @Override
        public void onAddLocation(Location location, boolean isHasCheckBox) {
            Intent intent = new Intent(AddHotelActivity.this, LocationDetailActivity.class);
            intent.putExtra("location_entity", location);
            intent.putExtra("location_hotel_check", true);
            startActivity(intent);
        }
    };

    BaseRecyclerView.LoadMoreListener loadMoreCallback = new BaseRecyclerView.LoadMoreListener()
    {
        @Override
        public void onLoadMore() {
            // Needs selectedDestination to be non-null; load-more is only enabled after a city
            // page has arrived. The reply comes back under searchCode and is appended like any
            // other page.
            hotelRecycler.setLoadingMore(true);
            searchHotels(searchCode, selectedDestination.name, orderType, priceRange);
        }
    };

    /**
     * Poi转换为Location，加入
     * 1,将poi存到数据库中
     * 2,转换成locaiont对象，加入到locationList中
     */
    private void createCustomPoi() {
        // 用户未填写poi名字
        if (StringUtils2.isBlank(searchName)) {
            // The last query text becomes the place name; nothing is saved when StringUtils2
            // treats that text as blank.
            return;
        }
        CustomPoi customPoi = new CustomPoi();
        customPoi.name = searchName;
        customPoi.category = "住宿";
        // The custom place is tied to the selected city only when that city has a non-blank name.
        if (selectedDestination != null && !StringUtils2.isBlank(selectedDestination.name)) {
            customPoi.destination = selectedDestination.name;
        }
        User user = ChufabaApplication.getCurrentUser();
        // With no signed-in user, the place is saved under uid 0.
        int uid = user == null ? 0 : user.main_account;
        poiService.create(customPoi, uid);
        // After saving, the place is also added to LocationAddManager and shown in customView.
        addPoiLocation(customPoi);
    }

    private void loadUserPois() {
        DbHelper<PlanDestination> destinationDbHelper = new DbHelper<PlanDestination>();
        // Reads the plan's destinations from the local database by plan_id using mPlanID, then
        // loads the custom places the current user has added. Those places feed the name match in
        // updateCustomView.
        List<PlanDestination> destinations = destinationDbHelper.queryForAll(PlanDestination.class, "plan_id", mPlanID);
        if (destinations != null && destinations.size() > 0) {
            selectedDestination = destinations.get(0);
        }
        userPois = poiService.findUserAdded(ChufabaApplication.getCurrentUser());
    }

    private void addPoiLocation(CustomPoi customPoi) {
        if (customPoi != null) {
            Location location = poiService.toLocation(customPoi);
            LocationAddManager.getInstance().addLocation(location, -1);
            customView.bindCustomPoi(customPoi);
        }
    }

    /**
     * showCreate takes priority over customPoi; with showCreate false and customPoi null, nothing
     * changes.
     */
    private void showCustomPoi(boolean showCreate, CustomPoi customPoi) {
        if (showCreate) {
            customView.showCreatePoiLayout();
        } else if (customPoi != null) {
            customView.showSearchItemLayout();
            customView.bindPoi(customPoi, LocationAddManager.getInstance().getCheckedList());
        }
    }

    /**
     * Chooses which custom-place panel to show for a query. An exact match among userPois, with
     * both sides trimmed, is shown; otherwise any non-blank text gets the create panel; otherwise
     * the panel is hidden. For example, the query " Lakeside Inn " matches a saved place named
     * "Lakeside Inn" and shows it with its checked state.
     */
    private void updateCustomView(String search) {
        CustomPoi poi = null;
        if (search != null && !"".equals(search) && userPois != null) {
            Iterator<CustomPoi> iterator = userPois.iterator();
            while (iterator.hasNext()) {
                CustomPoi tmp = iterator.next();
                if (tmp.name.trim().equals(search.trim())) {
                    poi = tmp;
                    // When several saved places share a name, the first match wins.
                    break;
                }
            }
        }
        if (poi != null) {
            showCustomView();
            showCustomPoi(false, poi);
        } else if (!StringUtils2.isBlank(search)) {
            showCustomView();
            showCustomPoi(true, null);
        } else {
            hideCustomView();
        }
    }

    private void hideCustomView() {
        customView.setVisibility(View.GONE);
    }

    private void showCustomView() {
        customView.setVisibility(View.VISIBLE);
    }

    /**
     * Swaps the hotel list for the search list; returning true lets the action view expand.
     */
    @Override
    public boolean onMenuItemActionExpand(MenuItem item) {
        // 开始搜索，隐藏第一个列表，列出搜索的列表
        emptyInfoView.setVisibility(View.GONE);
        searchGroup.setVisibility(View.VISIBLE);
        searchRecycler.setVisibility(View.VISIBLE);
        customView.setVisibility(View.GONE);
        addHotelGroup.setVisibility(View.GONE);
        return true;
    }

    @Override
    public boolean onMenuItemActionCollapse(MenuItem item) {
        // 搜索结束，显示酒店列表
        searchGroup.setVisibility(View.GONE);
        addHotelGroup.setVisibility(View.VISIBLE);
        return true;
    }

    /**
     * Schedules a debounced name search for the submitted text and closes the soft keyboard.
     * Returning true tells SearchView that the submit was handled.
     */
    @Override
    public boolean onQueryTextSubmit(String query) {
        if (query != null && query.length() > 0) {
            searchName = query;
            scheduleSearch(query);
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(hotelRecycler.getWindowToken(), 0);
        }
        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Empty text is ignored, so clearing the field keeps the last searchName and leaves the
        // custom panel as it was.
        if (newText != null && newText.length() > 0) {
            customView.setQueryText(newText);
            searchName = newText;
            scheduleSearch(newText);
            updateCustomView(newText);
        }
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.add_hotel_menu, menu);
        MenuItem searchItem = menu.findItem(R.id.location_search_menu);
        SearchView searchView = (SearchView) MenuItemCompat
                .getActionView(searchItem);
        searchView.setQueryHint("搜索酒店");
        searchView.setOnQueryTextListener(this);
        MenuItemCompat.setOnActionExpandListener(searchItem, this);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Each request asks for String.class, so results arrive as raw JSON text; they are parsed into
     * Location lists and handled according to the request code.
     */
    @Override
    public void onSuccess(BaseTask task, Object result) {
        super.onSuccess(task, result);
        String json = result.toString();
        List<Location> list = null;
        switch (task.code)
        {
            case searchCode:
                list = parseLocations(json);
                hotelRecycler.setLoadingMore(false);
                // A page of at least 20 items counts as full, so another page may exist, while a
                // shorter page ends paging. For example, 20 results enable load-more and the next
                // request uses offset 20; 7 results turn it off.
                if (list.size() >= 20)
                {
                    hotelRecycler.setLoadMoreEnabled(true);
                }
                else {
                    hotelRecycler.setLoadMoreEnabled(false);
                }

                // The size before appending is the start of the inserted range, so only the new
                // rows are announced.
                int oldSize = hotels.size();
                hotels.addAll(list);
                hideLoadingBar();
                hotelAdapter.notifyItemRangeInserted(oldSize, list.size());
                // The empty message shows only when the whole list is empty, not just the latest
                // page.
                if (hotels.size() <= 0) {
                    emptyInfoView.setVisibility(View.VISIBLE);
                }
                break;
            case nameSearchCode:
                list = parseLocations(json);
                customView.setVisibility(View.VISIBLE);
                // Each name-search reply replaces the previous results wholesale, and customView
                // is made visible along with them.
                searchHotels.clear();
                searchHotels.addAll(list);
                searchAdapter.notifyDataSetChanged();
                break;
            case loadMoreCode:
                list = parseLocations(json);
                hotels.addAll(list);
                hotelRecycler.setLoadingMore(false);
                hotelAdapter.notifyDataSetChanged();
                hideLoadingBar();
                break;
        }
    }

    @Override
    public void onFail(BaseTask task, Exception exception) {
        super.onFail(task, exception);
    }

    @Override
    protected void onDestroy() {
        // shutdownNow drops searches still waiting out their delay, so none of them fires after
        // the activity is gone.
        scheduler.shutdownNow();
        super.onDestroy();
    }

    /**
     * On malformed JSON, the exception is printed and null is passed on to JsonParser.
     */
    private List<Location> parseLocations(String json) {
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return JsonParser.parseLocationSearchResult(jsonObject);
    }

    /**
     * Debounces typing. Each call schedules a search 500 ms later, and the runnable sends a
     * request only if its text still equals searchName. For example, typing "a" and then "ab"
     * within 500 ms schedules two runs: the "a" run finds that searchName is "ab" and does
     * nothing, and the "ab" run sends the request.
     */
    public void scheduleSearch(String searchQuery) {
        SearchRunnable command = new SearchRunnable(searchQuery);
        scheduleTask(command, 500L);
    }

    public ScheduledFuture<?> scheduleTask(Runnable command, long delay) {
        return scheduler.schedule(command, delay, TimeUnit.MILLISECONDS);
    }

    /**
     * Runs on a scheduler pool thread, not the UI thread, and reads searchName and
     * selectedDestination from the activity.
     */
    class SearchRunnable implements Runnable
    {
        String query;

        public SearchRunnable(String query) {
            this.query = query;
        }

        /**
         * Reading selectedDestination once into a local variable keeps the null check and the URL
         * on the same value, even if the field changes in the meantime.
         */
        @Override
        public void run() {
            // 只搜索最后一次输入的内容
            if (query != null && query.equals(searchName))
            {
                // The name search is restricted to the destinations of selectedDestination, when one is selected.
                PlanDestination destination = selectedDestination;
                String url = "https://api.travelguide.example/v2/search/hotel?name=" + URLEncoder.encode(query);
                if (destination != null && destination.destinations != null) {
                    url += "&destinations=" + URLEncoder.encode(destination.destinations);
                }
                HttpTask task = HttpTask.obtain(nameSearchCode, "httpGet",
                        String.class, taskListener,
                        url);
                ChufabaApplication.app.addTask(task);
            }
        }
    }
}
