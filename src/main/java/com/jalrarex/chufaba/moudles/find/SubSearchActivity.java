/*
 * Shows one kind of search result for a keyword in a paged list. The kinds are type 1 discovery
 * items (routes and journals, with a spinner filter), type 2 themes, type 3 users and type 4
 * locations. onCreate reads the intent extras, initViews wires the list, footer, adapters and
 * listeners, and loadData then fetches the first page. Each type's callback fills its own lists
 * and notifies the adapter that shows them. The scroll listener calls loadData(true) at the bottom
 * while fewer than maxCount rows are held, and the loading flag keeps a single request in flight.
 */
package com.jalrarex.chufaba.moudles.find;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.common.view.TitleSearchView;
import com.jalrarex.chufaba.common.view.fresco.BaseSimpleDraweeView;
import com.jalrarex.chufaba.connection.ChufabaApi;
import com.jalrarex.chufaba.connection.callback.ResultCallback;
import com.jalrarex.chufaba.model.VO.IFindItemVO;
import com.jalrarex.chufaba.model.VO.LocationVO;
import com.jalrarex.chufaba.model.VO.UserVO;
import com.jalrarex.chufaba.model.VO.discovery.DiscoveryItemVO;
import com.jalrarex.chufaba.moudles.base.BaseActivity;
import com.jalrarex.chufaba.moudles.find.adapter.FindRoutesAdapter;
import com.jalrarex.chufaba.moudles.find.adapter.FindThemesAdapter;
import com.jalrarex.chufaba.moudles.journal.JournalDetailActivity;
import com.jalrarex.chufaba.moudles.location.LocationDetailActivity;
import com.jalrarex.chufaba.moudles.recommend.RoutesDetailActivity;
import com.jalrarex.chufaba.moudles.recommend.ThemesDetailActivity;
import com.jalrarex.chufaba.moudles.user.ProfileActivity;
import com.jalrarex.chufaba.util.CommonUtils;
import com.jalrarex.chufaba.util.ImageUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class SubSearchActivity extends BaseActivity {

    /**
     * Intent extra keys are prefixed with the class name so they can't clash with other extras;
     * EXTRA_TYPE must be 1 to 4 or the screen closes at once.
     */
    public static final String EXTRA_TYPE = SubSearchActivity.class.getName() + "_type";

    public static final String EXTRA_KEYWORD = SubSearchActivity.class.getName() + "_keyword";

    /**
     * Total hit count the caller already knows; it defaults to 0, which blocks scroll paging until
     * a response replaces it with the server's total.
     */
    public static final String EXTRA_MAX = SubSearchActivity.class.getName() + "_max";

    /**
     * Mode 102 shows the title search view; any other value (101 by default) hides it and sets a
     * title for the type.
     */
    public static final String EXTRA_MODE = SubSearchActivity.class.getName() + "_mode";

    private Context context;

    /**
     * Result kind, 1 to 4, fixed in onCreate; every adapter, click and load branch switches on it.
     */
    private int type;

    private int mode;

    private String keyword;

    /**
     * Total hits reported by the server in each response; scrolling stops requesting pages once
     * the held list reaches this size.
     */
    private int maxCount;

    private ListView listView;

    /**
     * Set only for types 1 and 2; types 3 and 4 are served by userLocationAdapter.
     */
    private BaseAdapter adapter;

    private View emptyView;

    private View progressView;

    private ProgressBar loadingMoreBar;

    private TitleSearchView titleSearchView;

    private TypeSpinnerAdapter typeSpinnerAdapter;

    /**
     * True from loadData until a callback runs hideLoadingViews; it stops repeated onScroll calls
     * from starting overlapping requests.
     */
    private boolean loading;

    /**
     * All type 1 and type 2 results in server order; for type 1 this is the unfiltered list.
     */
    private final List<DiscoveryItemVO> items = new ArrayList<DiscoveryItemVO>();

    /**
     * Type 1 route items, kept next to items so the spinner filter can switch lists without a new
     * request.
     */
    private final List<DiscoveryItemVO> routeItems = new ArrayList<DiscoveryItemVO>();

    /**
     * Type 1 journal items, filled in the same pass as routeItems.
     */
    private final List<DiscoveryItemVO> journalItems = new ArrayList<DiscoveryItemVO>();

    private final List<UserVO> users = new ArrayList<UserVO>();

    private final List<LocationVO> locations = new ArrayList<LocationVO>();

    /**
     * Parallel to locations: entry i holds the first image URL of location i, or null, and getView
     * reads both lists at the same position.
     */
    private final List<String> imageUrls = new ArrayList<String>();

    /**
     * -1 shows all items, 0 shows routes only and 1 shows journals only; it changes only through
     * setFilter.
     */
    private int selectedFilter = -1;

    /**
     * One adapter serves users for type 3 and locations for type 4, inflating a different row
     * layout for each type.
     */
    private BaseAdapter userLocationAdapter = new BaseAdapter() {

        @Override
        public int getCount() {
            return type == 3 ? users.size() : locations.size();
        }

        @Override
        public Object getItem(int position) {
            return type == 3 ? users.get(position) : locations.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The row layout depends on type, and type never changes after onCreate, so a recycled
            // view always carries the holder built for it.
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                if (type == 3) {
                    convertView = View.inflate(context, R.layout.user_list_item_layout, null);
                    holder.avatar = (BaseSimpleDraweeView) convertView.findViewById(R.id.following_item_avatar);
                    holder.vipTag = (ImageView) convertView.findViewById(R.id.user_list_item_vip_tag);
                    holder.nameView = (TextView) convertView.findViewById(R.id.following_item_name);
                    holder.descView = (TextView) convertView.findViewById(R.id.following_item_user_desc);
                    // User rows hide the follow control, so the result list shows no follow
                    // action.
                    convertView.findViewById(R.id.following_item_follow_layout).setVisibility(View.GONE);
                    holder.genderView = (ImageView) convertView.findViewById(R.id.following_item_gender);
                } else {
                    convertView = View.inflate(context, R.layout.home_search_result_journal_item, null);
                    holder.avatar = (BaseSimpleDraweeView) convertView.findViewById(R.id.favourite_list_item_category_image);
                    holder.nameView = (TextView) convertView.findViewById(R.id.favourite_list_item_title);
                    holder.descView = (TextView) convertView.findViewById(R.id.favourite_list_item_subtitle);
                }
                convertView.setTag(holder);
            } else  {
                holder = (ViewHolder) convertView.getTag();
            }
            if (type == 3) {
                UserVO userVO = users.get(position);
                if (userVO != null) {
                    ImageUtil.displayAvatar(userVO.avatar, holder.avatar);
                    if (userVO.name != null) {
                        holder.nameView.setText(userVO.name);
                    }
                    // The subtitle combines the user's journal count and impression count.
                    holder.descView.setText(userVO.journals + "篇行程，" + userVO.poi_comments + "篇印象");
                    // Gender 2 shows the female icon, 1 the male icon, and any other value hides
                    // it; every branch sets the visibility because rows are recycled.
                    if (userVO.gender == 2) {
                        holder.genderView.setVisibility(View.VISIBLE);
                        holder.genderView.setImageResource(R.drawable.female);
                    } else if (userVO.gender == 1) {
                        holder.genderView.setVisibility(View.VISIBLE);
                        holder.genderView.setImageResource(R.drawable.male);
                    } else {
                        holder.genderView.setVisibility(View.GONE);
                    }
                    // The VIP tag is shown or hidden explicitly for the same reason: a recycled
                    // row may still show it.
                    if (userVO.vip) {
                        holder.vipTag.setVisibility(View.VISIBLE);
                    } else {
                        holder.vipTag.setVisibility(View.GONE);
                    }
                }
            } else if (type == 4) {
                LocationVO vo = locations.get(position);
                holder.nameView.setText(vo.location.getName());
                String url = imageUrls.get(position);
                // Without an image URL, the location's category string picks a built-in drawable
                // for sights, lodging or food; any other category gets the generic icon.
                if (!TextUtils.isEmpty(url)) {
                    ImageUtil.displayImage(url, holder.avatar);
                } else {
                    ImageUtil.displayResImage(("景点".equals(vo.location.category)) ? R.drawable.location_category_sight_rec_v2
                            : ("住宿".equals(vo.location.category)) ? R.drawable.location_category_hotel_rec_v2
                            : ("美食".equals(vo.location.category)) ? R.drawable.location_category_food_rec_v2
                            : R.drawable.location_category_more_rec_v2, holder.avatar);

                }
                holder.descView.setText(vo.location.city + " " + vo.location.country);
            } else {
                IFindItemVO itemVO = items.get(position);
                if (itemVO != null) {
                    ImageUtil.displayImage(itemVO.getImage(),  holder.avatar);
                    if (itemVO.getTitle() != null) {
                        holder.nameView.setText(itemVO.getTitle());
                    } else {
                        // The title is cleared here so a recycled row does not keep an earlier
                        // title.
                        holder.nameView.setText("");
                    }
                    if (itemVO.getSubTitle() != null) {
                        holder.descView.setText(itemVO.getSubTitle());
                    }
                }
            }
            return convertView;
        }
    };

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // List positions count header views, so headers are subtracted to index the data
            // lists; the footer was added as not selectable, so it never produces a click.
            position = position - listView.getHeaderViewsCount();
            if (type == 1) {
                IFindItemVO itemVO;
                // Reads from the same list the routes adapter currently shows, chosen by
                // selectedFilter, so the position matches the visible row.
                if (selectedFilter == -1) {
                    itemVO = items.get(position);
                } else if (selectedFilter == 0) {
                    itemVO = routeItems.get(position);
                } else {
                    itemVO = journalItems.get(position);
                }
                // Journals open by their URL; any other item type is passed whole as an extra to
                // the route detail screen.
                if (itemVO.getType() == DiscoveryItemVO.ITEM_TYPE_JOURNAL) {
                    Intent intent = new Intent(context,
                            JournalDetailActivity.class);
                    intent.putExtra("journal_url", itemVO.getUrl());
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(context,
                            RoutesDetailActivity.class);
                    intent.putExtra("find_item", itemVO);
                    startActivity(intent);
                }
            } else if (type == 2) {
               IFindItemVO itemVO = items.get(position);
               if (itemVO != null) {
                   Intent intent = new Intent(context, ThemesDetailActivity.class);
                   intent.putExtra("find_item", itemVO);
                   startActivity(intent);
               }
           } else if (type == 3) {
               UserVO userVO = users.get(position);
               if (userVO != null) {
                   Intent intent = new Intent(context, ProfileActivity.class);
                   intent.putExtra(ProfileActivity.EXTRA_UID, userVO.id);
                   startActivity(intent);
               }
           } else if (type == 4) {
               LocationVO vo = locations.get(position);
               if (vo != null) {
                   Intent intent = new Intent(context, LocationDetailActivity.class);
                   intent.putExtra("location_mode_type", -1);
                   intent.putExtra("location_entity", vo.location);
                   startActivity(intent);
               }
           }
        }
    };

    private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {

        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem,
                             int visibleItemCount, int totalItemCount) {
            // Measures the list that this type loads into, which is the same list loadData uses
            // for the next offset.
            int size = (type == 3) ? users.size() : ((type == 4) ? locations.size() : items.size());
            // totalItemCount includes the footer, so with 20 rows the call fires once
            // firstVisibleItem + visibleItemCount reaches 21, meaning the footer is on screen.
            if (totalItemCount > 0
                    && firstVisibleItem + visibleItemCount == totalItemCount
                    && !loading && size < maxCount) {
                loadData(true);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        type = getIntent().getIntExtra(EXTRA_TYPE, -1);
        mode = getIntent().getIntExtra(EXTRA_MODE, 101);
        // Types outside 1 to 4 have no layout or loader, so the activity finishes without
        // inflating anything.
        if(type < 1 || type > 4){
            this.finish();
        } else {
            this.keyword = getIntent().getStringExtra(EXTRA_KEYWORD);
            this.maxCount = getIntent().getIntExtra(EXTRA_MAX, 0);
            this.context = this;
            setContentView(R.layout.subsearch_activity_layout);
            initViews();
            loadData(false);
        }
    }

    @Override
    public void finish() {
        // titleSearchView is bound only in mode 102, hence the null check before hiding the
        // keyboard.
        if (titleSearchView != null) {
            titleSearchView.hideKeyboard();
        }
        super.finish();
    }

    private void initViews() {
        if (mode == 102) {
            titleSearchView = (TitleSearchView)findViewById(R.id.title_search);
            titleSearchView.setVisibility(View.VISIBLE);
            titleSearchView.setSearchCallBack(new TitleSearchView.SearchCallback() {
                @Override
                public void searchSubmit(String value) {
                }

                @Override
                public void searchValueChanged(String value) {

                }

                @Override
                public void searchValueClear() {

                }
            });
        } else {
            findViewById(R.id.title_search).setVisibility(View.GONE);
            setTitle(R.string.discovery_index_journals);
            if (type == 1) {
                // Type 1 replaces the title with a route/journal spinner in the action bar.
                setTitle("");
                initSpinnerAdapter();
                initActionBarSpinner();
            } else if (type == 2) {
                setTitle(getString(R.string.common_theme));
            } else if(type == 3) {
                setTitle(getString(R.string.common_user));
            } else {
                setTitle(getString(R.string.common_location));
            }
        }
        listView = (ListView) findViewById(R.id.subsearch_list_view);
        emptyView = findViewById(R.id.sub_search_result_empty_view);
        View footerView = View.inflate(this, R.layout.view_footer, null);
        loadingMoreBar = (ProgressBar) footerView.findViewById(R.id.loading_more_view);
        loadingMoreBar.setVisibility(View.GONE);
        // The footer holds the load-more progress bar and is marked not selectable; it starts
        // hidden until a scroll load begins.
        listView.addFooterView(footerView, null, false);
        if (type == 1) {
            adapter = new FindRoutesAdapter(this, items);
            listView.setAdapter(adapter);
        } else if (type == 2) {
            adapter = new FindThemesAdapter(this, items);
            listView.setAdapter(adapter);
        } else {
            listView.setAdapter(userLocationAdapter);
        }
        listView.setOnItemClickListener(itemClickListener);
        listView.setOnScrollListener(scrollListener);
        progressView = findViewById(R.id.sub_search_activity_progress);
    }

    /**
     * The spinner labels come from a string array, and onItemSelected maps row 0 to all items, row
     * 1 to routes and row 2 to journals.
     */
    private void initSpinnerAdapter() {
        String[] names = getResources().getStringArray(R.array.routes_type_name);
        typeSpinnerAdapter = new TypeSpinnerAdapter(getLayoutInflater(), names);
    }

    /**
     * Puts a custom spinner view in the support action bar; it is called only for type 1 from
     * initViews, after setContentView.
     */
    private void initActionBarSpinner() {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setCustomView(R.layout.action_bar_custom_spinner);
        Spinner spinner = (Spinner) actionBar.getCustomView().findViewById(R.id.spinner);
        spinner.setAdapter(typeSpinnerAdapter);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                typeSpinnerAdapter.setSelectedIndex(position);
                // Spinner row 1 selects routes (filter 0) and row 2 selects journals (filter 1);
                // row 0 and any other row show all items.
                switch (position) {
                    case 1:
                        setFilter(0);
                        break;
                    case 2:
                        setFilter(1);
                        break;
                    default:
                        setFilter(-1);
                        break;
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    public void setFilter(int position) {
        // Repeating the current filter returns early. This also absorbs the spinner's first
        // automatic selection of row 0, since selectedFilter already starts at -1.
        if (type != 1 || position == selectedFilter) { return; }
        // For type 1, initViews always sets adapter to a FindRoutesAdapter, so this cast holds.
        FindRoutesAdapter routesAdapter = (FindRoutesAdapter) adapter;
        selectedFilter = position;
        if (position == 0) {
            routesAdapter.replaceItems(routeItems);
        } else if (position == 1) {
            routesAdapter.replaceItems(journalItems);
        } else {
            routesAdapter.replaceItems(items);
        }
        routesAdapter.notifyDataSetChanged();
        // Scrolls back to the top because the new list may be shorter than the old scroll
        // position.
        listView.setSelection(0);
    }

    /**
     * Empties every result list and resets maxCount and keyword, so scroll paging stays off until
     * a new response arrives. empty=true attaches the empty view; false hides it and detaches it.
     */
    private void clearResults(boolean empty) {
        maxCount = 0;
        keyword = "";
        users.clear();
        items.clear();
        routeItems.clear();
        journalItems.clear();
        locations.clear();
        imageUrls.clear();
        if (empty) {
            listView.setEmptyView(emptyView);
        } else {
            emptyView.setVisibility(View.GONE);
            listView.setEmptyView(null);
        }
        userLocationAdapter.notifyDataSetChanged();
    }

    /**
     * fromScroll appends the next page, using the current list size as the offset, and shows the
     * footer bar. Otherwise it fetches from offset 0 behind the full-screen progress view. Calls
     * made while a request is in flight do nothing.
     */
    private void loadData(final boolean fromScroll) {
        if (!loading) {
            loading = true;
            if (fromScroll) {
                loadingMoreBar.setVisibility(View.VISIBLE);
            } else {
                progressView.setVisibility(View.VISIBLE);
            }
            int offset = 0;
            if (type == 3) {
                offset = fromScroll ? users.size() : 0;
            } else if (type == 4) {
                offset = fromScroll ? locations.size() : 0;
            } else {
                offset = fromScroll ? items.size() : 0;
            }
            if (type == 3) {
                ChufabaApi.searchUsers(this, keyword, -1, offset, new ResultCallback() {
                    @Override
                    public void onSuccess(int statusCode, Object response) {
                        onResult(statusCode, (SparseArray) response);
                    }

                    @Override
                    public void onFailure(int statusCode, Throwable throwable) {
                        hideLoadingViews();
                    }

                    public void onResult(int statusCode, SparseArray<List<UserVO>> response) {
                        hideLoadingViews();
                        boolean checkEmpty = true;
                        if (TextUtils.isEmpty(keyword)) {  // 输入搜索数据已清空, 不再显示数据
                            checkEmpty = false;
                            clearResults(false);
                        } else if (response != null && response.size() >= 1) {
                            // The response's key 0 is the total hit count and its value 0 is the
                            // page. For example, key 57 with 20 users lets scrolling keep loading
                            // until users holds 57.
                            maxCount = response.keyAt(0);
                            List<UserVO> result = response.valueAt(0);
                            if (!CommonUtils.isCollectionEmpty(result)) {
                                checkEmpty = false;
                                // A first-page load replaces the list; a scroll load appends to
                                // it.
                                if (!fromScroll) {
                                    users.clear();
                                }
                                users.addAll(result);
                                userLocationAdapter.notifyDataSetChanged();
                            }
                        }
                        // An empty first page shows the empty view, while an empty scroll page
                        // leaves the existing rows in place.
                        if(checkEmpty && !fromScroll) {
                            clearResults(true);
                        }
                    }
                });
            } else if (type == 1) {
                ChufabaApi.searchDiscoveryItems(this, keyword, offset, new ResultCallback() {
                    @Override
                    public void onSuccess(int statusCode, Object response) {
                        onResult(statusCode, (SparseArray) response);
                    }

                    @Override
                    public void onFailure(int statusCode, Throwable throwable) {
                        hideLoadingViews();
                    }

                    public void onResult(int statusCode, SparseArray<List<DiscoveryItemVO>> response) {
                        hideLoadingViews();
                        boolean checkEmpty = true;
                        if (TextUtils.isEmpty(keyword)) {  // 输入搜索数据已清空, 不再显示数据
                            checkEmpty = false;
                            clearResults(false);
                        } else if (response != null && response.size() >= 1) {
                            maxCount = response.keyAt(0);
                            List<DiscoveryItemVO> result = response.valueAt(0);
                            if (!CommonUtils.isCollectionEmpty(result)) {
                                checkEmpty = false;

                                FindRoutesAdapter routesAdapter = (FindRoutesAdapter) adapter;

                                if (!fromScroll) {
                                    items.clear();
                                    routeItems.clear();
                                    journalItems.clear();
                                    // Empties the adapter's own list before a first-page load so
                                    // the loop below can refill it through addItem.
                                    routesAdapter.replaceItems(null);
                                }
                                // Each non-null item goes into items and into its type subset, and
                                // goes to the adapter only when it matches the active filter. With
                                // filter 0, for example, a journal is stored in items and
                                // journalItems but is not shown.
                                for (DiscoveryItemVO itemVO: result) {
                                    if (itemVO != null) {
                                        items.add(itemVO);
                                        if (selectedFilter != 0 && selectedFilter != 1) {
                                            routesAdapter.addItem(itemVO);
                                        }
                                        if (itemVO.getType() == DiscoveryItemVO.ITEM_TYPE_ROUTE) {
                                            routeItems.add(itemVO);
                                            if (selectedFilter == 0) {
                                                routesAdapter.addItem(itemVO);
                                            }
                                        } else if (itemVO.getType() == DiscoveryItemVO.ITEM_TYPE_JOURNAL) {
                                            journalItems.add(itemVO);
                                            if (selectedFilter == 1) {
                                                routesAdapter.addItem(itemVO);
                                            }
                                        }
                                    }
                                }
                                // A single notify after the loop redraws the whole page at once.
                                adapter.notifyDataSetChanged();
                            }
                        }
                        if(checkEmpty && !fromScroll) {
                            clearResults(true);
                        }
                    }
                });
            } else if (type == 2) {
                ChufabaApi.searchDiscoveryRoutes(this, keyword, offset, new ResultCallback() {
                    @Override
                    public void onSuccess(int statusCode, Object response) {
                        onResult(statusCode, (SparseArray) response);
                    }

                    @Override
                    public void onFailure(int statusCode, Throwable throwable) {
                        hideLoadingViews();
                    }

                    public void onResult(int statusCode, SparseArray<List<DiscoveryItemVO>> response) {
                        hideLoadingViews();
                        boolean checkEmpty = true;
                        if (TextUtils.isEmpty(keyword)) {  // 输入搜索数据已清空, 不再显示数据
                            checkEmpty = false;
                            clearResults(false);
                        } else if (response != null && response.size() >= 1) {
                            maxCount = response.keyAt(0);
                            List<DiscoveryItemVO> result = response.valueAt(0);
                            if (!CommonUtils.isCollectionEmpty(result)) {
                                checkEmpty = false;
                                // Themes keep no subsets, so the page is copied straight into
                                // items.
                                if (!fromScroll) {
                                    items.clear();
                                }
                                items.addAll(result);
                                adapter.notifyDataSetChanged();
                            }
                        }
                        if(checkEmpty && !fromScroll) {
                            clearResults(true);
                        }
                    }
                });
            } else {
                ChufabaApi.searchLocations(this, keyword, offset, new ResultCallback() {
                    @Override
                    public void onSuccess(int statusCode, Object response) {
                        onResult(statusCode, (SparseArray) response);
                    }

                    @Override
                    public void onFailure(int statusCode, Throwable throwable) {
                        hideLoadingViews();
                    }

                    public void onResult(int statusCode, SparseArray<List<LocationVO>> response) {
                        hideLoadingViews();
                        boolean checkEmpty = true;
                        if (TextUtils.isEmpty(keyword)) {  // 输入搜索数据已清空, 不再显示数据
                            checkEmpty = false;
                            clearResults(false);
                        } else if (response != null && response.size() >= 1) {
                            maxCount = response.keyAt(0);
                            List<LocationVO> result = response.valueAt(0);
                            if (!CommonUtils.isCollectionEmpty(result)) {
                                checkEmpty = false;
                                // Both parallel lists are cleared together so their positions stay
                                // aligned.
                                if (!fromScroll) {
                                    locations.clear();
                                    imageUrls.clear();
                                }
                                locations.addAll(result);
                                // getView indexes imageUrls by the location's position, so this
                                // list must grow in step with locations.
                                imageUrls.addAll(collectImageUrls(result));
                                userLocationAdapter.notifyDataSetChanged();
                            }
                        }
                        if(checkEmpty && !fromScroll) {
                            clearResults(true);
                        }
                    }
                });
            }
        }
    }

    /**
     * Derives one image URL per location from its images field, which is parsed as a JSON array.
     */
    private List<String> collectImageUrls(List<LocationVO> result) {
        List<String> imageUrls = new ArrayList<String>();
        for (LocationVO vo: result) {
            String url = null;
            if (vo != null && vo.location != null) {
                try {
                    // A JSONException, an empty array or a missing location all leave url null,
                    // and getView then falls back to the category drawable.
                    JSONArray array = new JSONArray(vo.location.images);
                    if (array.length() > 0) {
                        url = array.optString(0);
                    }
                } catch (JSONException e) {

                }
            }
            this.imageUrls.add(url);
        }
        return imageUrls;
    }

    /**
     * Every success and failure callback calls this first, so a failed request re-enables paging
     * and the next scroll to the bottom tries again.
     */
    private void hideLoadingViews() {
        loading = false;
        loadingMoreBar.setVisibility(View.GONE);
        progressView.setVisibility(View.GONE);
    }

    /**
     * Feeds the action-bar spinner from the label array: getView draws the collapsed label and
     * getDropDownView draws the drop-down rows.
     */
    class TypeSpinnerAdapter extends BaseAdapter {

        int selectedIndex = 0;

        private LayoutInflater inflater;

        private String[] typeNames;

        public TypeSpinnerAdapter(LayoutInflater inflater, String[] names) {
            this.inflater = inflater;
            this.typeNames = names;
        }

        public void setSelectedIndex(int position) {
            selectedIndex = position;
        }

        @Override
        public int getCount() {
            return typeNames.length;
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The collapsed layout's root is itself the TextView, so the label is set on the view
            // directly.
            View resultView = null;
            if (convertView == null) {
                resultView = inflater.inflate(R.layout.spinner_layout_head, parent, false);
            } else {
                resultView = convertView;
            }
            ((TextView)resultView).setText(typeNames[position]);
            return resultView;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            View resultView = null;
            if (convertView == null) {
                resultView = inflater.inflate(R.layout.spinner_layout_item, parent, false);
            } else {
                resultView = convertView;
            }

            ((TextView)resultView.findViewById(R.id.title)).setText(typeNames[position]);
            // The last drop-down row hides its divider; both branches set the visibility because
            // rows are recycled.
            if (position == typeNames.length - 1) {
                resultView.findViewById(R.id.divider).setVisibility(View.GONE);
            } else {
                resultView.findViewById(R.id.divider).setVisibility(View.VISIBLE);
            }

            return resultView;
        }
    }

    /**
     * Caches row views; vipTag and genderView stay null for location rows, which never use them.
     */
    private class ViewHolder {
        private BaseSimpleDraweeView avatar;

        private ImageView vipTag;

        private TextView nameView;

        private TextView descView;

        private ImageView genderView;

    }
}
