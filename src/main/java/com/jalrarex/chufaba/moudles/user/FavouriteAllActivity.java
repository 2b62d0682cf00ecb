/*
 * Shows the signed-in user's favourites for the current plan as a paged list, filtered by one of
 * the plan's stored destinations and by a favourite type code. Two tabs above the list each open a
 * full-width PopupWindow. Picking a cell sets selectedDestination or favouriteType, then
 * updateFilterLabels relabels the tabs and reloadFavourites fetches from offset 0. Scrolling down
 * to the footer calls loadMoreFavourites, which appends the page fetched at offset
 * favourites.size(). The favourites list and the checkedPositions map are shared with
 * FavouriteAdapter, so each change to them is followed by notifyDataSetChanged.
 */
package com.jalrarex.chufaba.moudles.user;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.app.ChufabaApplication;
import com.jalrarex.chufaba.app.LocationAddManager;
import com.jalrarex.chufaba.connection.FavouriteApi;
import com.jalrarex.chufaba.connection.callback.ResultCallback;
import com.jalrarex.chufaba.db.DbHelper;
import com.jalrarex.chufaba.model.Location;
import com.jalrarex.chufaba.model.PlanDestination;
import com.jalrarex.chufaba.model.VO.IFavouriteVO;
import com.jalrarex.chufaba.model.VO.IFindItemVO;
import com.jalrarex.chufaba.moudles.base.CollectBaseActivity;
import com.jalrarex.chufaba.moudles.common.adapter.favourite.FavouriteAdapter;
import com.jalrarex.chufaba.moudles.journal.JournalDetailActivity;
import com.jalrarex.chufaba.moudles.location.LocationDetailActivity;
import com.jalrarex.chufaba.moudles.recommend.RoutesDetailActivity;
import com.jalrarex.chufaba.moudles.recommend.ThemesDetailActivity;
import com.jalrarex.chufaba.moudles.sync.FavoriteType;
import com.jalrarex.chufaba.util.DisplayUtil;
import com.jalrarex.chufaba.util.NetworkUtils;
import com.jalrarex.chufaba.util.ToastUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * unchecked covers the casts of each response body to List<IFavouriteVO>; deprecation covers
 * Resources.getColor(int).
 */
@SuppressWarnings({ "unchecked", "deprecation" })
public class FavouriteAllActivity extends CollectBaseActivity
{
    private TextView cityTabText;
    private TextView typeTabText;
    private RelativeLayout cityTabLayout;
    private RelativeLayout typeTabLayout;
    private ImageView cityTabExpandIcon;
    private ImageView typeTabExpandIcon;
    private View tabDividerView;
    private View cityTabBottom;
    private View typeTabBottom;
    private LinearLayout anchorView;

    // expandCityTab and expandTypeTab each set one of these flags and clear the other, and the
    // reset methods clear them when a popup closes, so at most one is true at a time.
    private boolean cityPopupShown;
    private boolean typePopupShown;

    private View shadeBackground; // 阴影
    // Only one popup is live at a time: each toggle dismisses the previous window before creating
    // a new one, and collapseTabs and updateFilterLabels both dismiss it.
    private PopupWindow filterPopupWindow;

    private ListView favouriteListView;
    private TextView emptyView;
    private TextView netErrorTip;
    private ProgressBar progressBar;
    private View footerView;
    private ProgressBar footerProgressBar;

    private FavouriteAdapter favouriteAdapter;
    // Shared with FavouriteAdapter by reference, so it is cleared and refilled in place and never
    // reassigned. Each key and its value are both the list index of a checked Location favourite.
    private Map<Integer, Integer> checkedPositions = new HashMap<Integer, Integer>();

    // buildTypePopupView and getTypeLabel handle only these four codes, and the value is sent
    // unchanged as the type filter of every request.
    private int favouriteType; // 0：全部,1：日志 2: 主题 4：景点
    // null means all cities; otherwise its destinations string becomes the request filter through
    // getDestinationsParam.
    private PlanDestination selectedDestination;
    private String selectedCityName;
    // Backing list of FavouriteAdapter, holding the favourites loaded so far in response order;
    // its size is the offset sent for the next page.
    private List<IFindItemVO> favourites = new ArrayList<IFindItemVO>();
    // Replaced from the local database in onCreate; its order sets the cell order and the tag
    // indices in the city popup.
    private List<PlanDestination> destinations = new ArrayList<PlanDestination>();

    // loadingMore blocks a second page request while one is in flight, and hasMore turns false
    // once a page comes back empty.
    private boolean loadingMore = false;
    private boolean hasMore = true;
    // Counts full reloads so that a page requested before a reload can be recognised and dropped
    // when it arrives.
    private int reloadCount = 0;

    private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener()
    {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState)
        {

        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
        {
            // Paging continues only while the list holds whole 10-item pages: with 20 items the
            // check passes, but with 23 the last page was short and nothing more is requested. An
            // empty list passes here and is stopped below by firstVisibleItem != 0.
            int totalSize = favourites.size();
            if (totalSize % 10 != 0 || hasMore == false)
            {
                return;
            }

            // True when the last visible row is the last adapter row (the footer is on screen) and
            // the list has been scrolled past its first row.
            if (firstVisibleItem != 0 && totalItemCount > 0 && ((firstVisibleItem + visibleItemCount) == totalItemCount))
            {
                if (loadingMore == false && (firstVisibleItem + visibleItemCount) == totalItemCount)
                {
                    // Rows minus footer and header rows must equal the data size, which confirms
                    // the adapter already shows every loaded item. For example, 20 favourites plus
                    // 1 footer give totalItemCount 21, and 21 - 1 - 0 = 20 triggers the next page.
                    if (totalItemCount - favouriteListView.getFooterViewsCount() - favouriteListView.getHeaderViewsCount() == totalSize)
                    {
                        loadMoreFavourites();
                    }
                }
            }
        }
    };

    private View.OnClickListener clickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            switch (v.getId())
            {
                case R.id.search_tab_one_layout:
                    toggleCityPopup();
                    break;

                case R.id.search_tab_two_layout:
                    toggleTypePopup();
                    break;

                // collapseTabs leaves the shade as it is, so it is hidden here after closing
                // whichever popup is open.
                case R.id.favourite_all_shade_bg:
                    collapseTabs();
                    shadeBackground.setVisibility(View.GONE);
                    break;

                // Tapping the error tip retries through updateFilterLabels, which reloads from
                // offset 0 with the current filters.
                case R.id.favourite_net_error_tip:
                    updateFilterLabels();
                    break;
            }
        }
    };

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener()
    {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
            // Positions include header rows. The range check ignores taps on headers and on the
            // footer, and the list index is the position minus the header count; with no header,
            // position 3 opens favourites.get(3).
            if (position >= favouriteListView.getHeaderViewsCount() && position < favourites.size() + favouriteListView.getHeaderViewsCount())
            {
                IFindItemVO favouriteVO =
                        favourites.get(position - favouriteListView.getHeaderViewsCount());
                // Each known type opens its own detail screen carrying mPlanID. Routes and themes
                // receive the whole item, while journals and locations receive only its url
                // string. Any other type does nothing.
                if (favouriteVO.getType() == FavoriteType.ROUTE.value())
                {
                    Intent intent = new Intent(FavouriteAllActivity.this, RoutesDetailActivity.class);
                    intent.putExtra("find_item", favouriteVO);
                    intent.putExtra(RoutesDetailActivity.SEL_LOC_MODE_EXTRA, true);
                    intent.putExtra("plan_id", mPlanID);
                    startActivity(intent);

                } else if (favouriteVO.getType() == FavoriteType.JOURNAL.value())
                {
                    Intent intent = new Intent(FavouriteAllActivity.this, JournalDetailActivity.class);
                    intent.putExtra("journal_url", favouriteVO.getUrl());
                    intent.putExtra("plan_id", mPlanID);
                    startActivity(intent);

                } else if (favouriteVO.getType() == FavoriteType.THEME.value())
                {
                    Intent intent = new Intent(FavouriteAllActivity.this, ThemesDetailActivity.class);
                    intent.putExtra("find_item", favouriteVO);
                    intent.putExtra("plan_id", mPlanID);
                    startActivity(intent);
                } else if(favouriteVO.getType() == FavoriteType.LOCATION.value())
                {
                    Intent intent = new Intent(FavouriteAllActivity.this, LocationDetailActivity.class);
                    // This is the list index, the same numbering used as keys in checkedPositions.
                    intent.putExtra("location_position", position - favouriteListView.getHeaderViewsCount());
                    intent.putExtra("location_id", favouriteVO.getUrl());
                    intent.putExtra("plan_id", mPlanID);
                    startActivity(intent);
                }

            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Order matters: refreshBottomBarText binds every view field, so it must run before
        // initListView and loadFavourites use them.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.favourite_all_activity);
        setTitle(R.string.common_collect);
        refreshBottomBarText();
        initListView();
        loadFavourites();
        attachBottomBarToContent();
        // Destinations are read after the first request is sent; they are first used when the city
        // popup opens.
        loadDestinations();
    }

    @Override
    public void onFavouriteAdded()
    {
    }

    @Override
    public void onFavouriteRemoved()
    {
    }

    // Binds the tab, list and status views from the content layout and inflates the footer holding
    // the load-more spinner, so it needs setContentView to have run first.
    private void refreshBottomBarText()
    {
        footerView = LayoutInflater.from(this).inflate(R.layout.view_footer, null);
        footerProgressBar = (ProgressBar) footerView.findViewById(R.id.loading_more_view);
        cityTabBottom = findViewById(R.id.search_tab_one_bottom);
        typeTabBottom = findViewById(R.id.search_tab_two_bottom);
        tabDividerView = findViewById(R.id.search_tab_divider_one);
        cityTabExpandIcon = (ImageView) findViewById(R.id.search_tab_one_expand_icon);
        typeTabExpandIcon = (ImageView) findViewById(R.id.search_tab_two_expand_icon);
        cityTabLayout = (RelativeLayout) findViewById(R.id.search_tab_one_layout);
        typeTabLayout = (RelativeLayout) findViewById(R.id.search_tab_two_layout);
        cityTabText = (TextView) findViewById(R.id.search_tab_one);
        typeTabText = (TextView) findViewById(R.id.search_tab_two);
        anchorView = (LinearLayout) findViewById(R.id.favourite_all_anchor_view);
        favouriteListView = (ListView) findViewById(R.id.favourite_all_list_view);
        // The footer is added before initListView calls setAdapter, the order ListView demands on
        // older platform versions.
        favouriteListView.addFooterView(footerView);

        emptyView = (TextView) findViewById(R.id.favourite_all_list_emptyview);
        netErrorTip = (TextView) findViewById(R.id.favourite_net_error_tip);
        netErrorTip.setOnClickListener(clickListener);
        progressBar = (ProgressBar) findViewById(R.id.favourite_all_list_progressbar);
        shadeBackground = findViewById(R.id.favourite_all_shade_bg);
    }

    private void initListView()
    {
        // 初始化列表
        favouriteAdapter = new FavouriteAdapter(this, favourites, checkedPositions);
        // The adapter holds favourites and checkedPositions by reference, so in-place changes to
        // them appear after notifyDataSetChanged.
        favouriteListView.setOnItemClickListener(itemClickListener);
        favouriteListView.setOnScrollListener(scrollListener);
        // The ListView shows emptyView in place of its rows whenever the adapter has no data.
        favouriteListView.setEmptyView(emptyView);
        favouriteListView.setAdapter(favouriteAdapter);
        shadeBackground.setOnClickListener(clickListener);
        cityTabLayout.setOnClickListener(clickListener);
        typeTabLayout.setOnClickListener(clickListener);
        netErrorTip.setOnClickListener(clickListener);
    }

    private void loadFavourites()
    {
        // With no network the spinner is hidden and the error tip shown, and tapping the tip
        // retries later.
        if (!NetworkUtils.isNetworkConnected())
        {
            progressBar.setVisibility(View.GONE);
            netErrorTip.setVisibility(View.VISIBLE);
            return;
        }

        // With no signed-in user no request is made and the views keep their current state.
        if (ChufabaApplication.getCurrentUser() == null)
        {
            return;
        }
        progressBar.setVisibility(View.VISIBLE);
        netErrorTip.setVisibility(View.GONE);

        if (selectedDestination != null)
        {
            selectedCityName = selectedDestination.name;
        } else
        {
            selectedCityName = "";
        }

        // The offset is favourites.size(), which is 0 on the call from onCreate, so this fetches
        // the first page.
        FavouriteApi.getFavourites(this, favourites.size(), ChufabaApplication.getCurrentUser().auth_token, favouriteType, getDestinationsParam(), new ResultCallback()
        {
            @Override
            public void onSuccess(int statusCode, Object responseBody)
            {
                onFavouritesLoaded(statusCode, (List<IFavouriteVO>) responseBody);
            }

            @Override
            public void onFailure(int statusCode, Throwable e)
            {
                progressBar.setVisibility(View.GONE);
                netErrorTip.setVisibility(View.VISIBLE);
            }

            private void onFavouritesLoaded(int statusCode, List<IFavouriteVO> favourites)
            {
                progressBar.setVisibility(View.GONE);
                netErrorTip.setVisibility(View.GONE);
                // The first page replaces the list rather than appending to it; a null body leaves
                // the list empty, so emptyView shows.
                FavouriteAllActivity.this.favourites.clear();
                if (favourites != null)
                {
                    FavouriteAllActivity.this.favourites.addAll(favourites);
                }
                // Checked marks are rebuilt after every list change, because their keys are list
                // indices that go stale when items change.
                refreshCheckedPositions();
                favouriteAdapter.notifyDataSetChanged();
            }
        });
    }


    private void loadDestinations()
    {
        DbHelper<PlanDestination> dbHelper = new DbHelper<PlanDestination>();
        // Reads the PlanDestination rows whose plan_id column equals mPlanID.
        destinations = dbHelper.queryForAll(PlanDestination.class, "plan_id", mPlanID);
    }

    private void loadMoreFavourites()
    {
        // Unlike the first load, a missing network here only shows a toast. hasMore and the list
        // stay as they are, so a later scroll can try again.
        if (!NetworkUtils.isNetworkConnected())
        {
            ToastUtils.showMessage(getString(R.string.error_network_is_unavaible));
            return;
        }

        // Set before the request so that onScroll does not send a second request while this page
        // is in flight; updateFooterVisibility then shows the footer spinner.
        loadingMore = true;
        updateFooterVisibility();
        // Snapshot of reloadCount taken when the request is sent. If reloadFavourites runs before
        // the page arrives, the counts differ and the page is dropped. For example, with a
        // snapshot of 2, a filter change raises reloadCount to 3, so the old page is discarded
        // instead of being appended to the new list.
        final int requestReloadCount = reloadCount;

        FavouriteApi.getFavourites(this, favourites.size(), ChufabaApplication.getCurrentUser().auth_token, favouriteType, getDestinationsParam(), new ResultCallback()
        {
            @Override
            public void onSuccess(int statusCode, Object responseBody)
            {
                onFavouritesLoaded(statusCode, (List<IFavouriteVO>) responseBody);
            }

            @Override
            public void onFailure(int statusCode, Throwable e)
            {
                // loadingMore is cleared on failure too; otherwise paging would stay blocked.
                loadingMore = false;
                updateFooterVisibility();
            }

            private void onFavouritesLoaded(int statusCode, List<IFavouriteVO> favourites)
            {
                progressBar.setVisibility(View.GONE);
                netErrorTip.setVisibility(View.GONE);
                loadingMore = false;
                updateFooterVisibility();
                // The spinner and flag are reset even for a dropped page, so paging can resume on
                // the reloaded list.
                if (favourites != null && requestReloadCount == reloadCount)
                {
                    // An empty page ends paging; a short page that is not empty ends it through
                    // the size % 10 check in onScroll.
                    if (favourites.size() == 0)
                    {
                        hasMore = false;
                    }
                    FavouriteAllActivity.this.favourites.addAll(favourites);
                    refreshCheckedPositions();
                    favouriteAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    private void updateFooterVisibility()
    {
        if (loadingMore)
        {
            footerProgressBar.setVisibility(View.VISIBLE);
        } else
        {
            footerProgressBar.setVisibility(View.GONE);
        }
    }

    // An empty string means no destination filter.
    private String getDestinationsParam()
    {
        return selectedDestination != null ? selectedDestination.destinations : "";
    }

    // Restarts paging from offset 0 for the current filters. hasMore is reset, and reloadCount is
    // raised so that any load-more page still in flight is ignored.
    private void reloadFavourites()
    {
        if (ChufabaApplication.getCurrentUser() == null)
        {
            return;
        }
        hasMore = true;
        reloadCount++;
        FavouriteApi.getFavourites(this, 0, ChufabaApplication.getCurrentUser().auth_token, favouriteType, getDestinationsParam(), new ResultCallback()
        {
            @Override
            public void onSuccess(int statusCode, Object responseBody)
            {
                onFavouritesLoaded(statusCode, (List<IFavouriteVO>) responseBody);
            }

            @Override
            public void onFailure(int statusCode, Throwable e)
            {
                progressBar.setVisibility(View.GONE);
                netErrorTip.setVisibility(View.VISIBLE);
            }

            private void onFavouritesLoaded(int statusCode, List<IFavouriteVO> favourites)
            {
                progressBar.setVisibility(View.GONE);
                netErrorTip.setVisibility(View.GONE);
                // Replaces the whole list; the shade is hidden only when a body came back.
                FavouriteAllActivity.this.favourites.clear();
                if (favourites != null)
                {
                    FavouriteAllActivity.this.favourites.addAll(favourites);
                    shadeBackground.setVisibility(View.GONE);
                }
                refreshCheckedPositions();
                favouriteAdapter.notifyDataSetChanged();
            }
        });
    }

    // Refilled in place rather than reassigned, because FavouriteAdapter holds this same map.
    private void refreshCheckedPositions()
    {
        checkedPositions.clear();
        checkedPositions.putAll(buildCheckedPositions(favourites));
    }

    @SuppressLint("UseSparseArrays")
    private Map<Integer, Integer> buildCheckedPositions(List<IFindItemVO> favourites)
    {
        Map<Integer, Integer> checkedPositions = new HashMap<Integer, Integer>();
        List<Location> checkedList = LocationAddManager.getInstance().getCheckedList();
        for (int i = 0; i < favourites.size(); i++)
        {
            IFindItemVO tmp = favourites.get(i);
            if (tmp != null && tmp instanceof Location)
            {
                if (checkedList.contains(favourites.get(i)))
                {
                    checkedPositions.put(Integer.valueOf(i), Integer.valueOf(i));
                }
            }
        }
        return checkedPositions;
    }

    // Applies the current filters: it dismisses any popup, relabels both tabs from
    // selectedDestination and favouriteType, then reloads the first page. Every filter choice and
    // the error-tip retry pass through here.
    private void updateFilterLabels()
    {
        if (filterPopupWindow != null)
        {
            filterPopupWindow.dismiss();
        }
        if (selectedDestination != null)
        {
            cityTabText.setText(selectedDestination.name);
        } else
        {
            cityTabText.setText(getString(R.string.favourite_all_city_all));
        }

        typeTabText.setText(getTypeLabel(favouriteType));

        reloadFavourites();
    }

    @Override
    public void onLocationChecked(Location selectLocation, int position, boolean checked)
    {
        super.onLocationChecked(selectLocation, position, checked);

        if (position > -1)
        {
            refreshCheckedPositions();
            favouriteAdapter.notifyDataSetChanged();
        }
    }

    // Opens the city popup when it is not marked shown, otherwise closes it. Opening first
    // dismisses any type popup still on screen.
    private void toggleCityPopup()
    {
        if (cityPopupShown == false)
        {
            if (filterPopupWindow != null)
            {
                filterPopupWindow.dismiss();
            }
            // Number of rows, rounded up for a partial row of 3, counting the "all" cell. With 7
            // destinations there are 8 cells, 8 / 3 = 2 and the remainder is 2, so there are 3
            // rows, each 48dp tall. With no destinations there is 1 row.
            int rows = (destinations.size() + 1) / 3;
            if ((destinations.size() + 1) % 3 > 0)
            {rows++;}
            // Full screen width, with a height of rows × 48dp so the whole grid fits; this matches
            // the 48dp rows built by buildCityPopupView.
            filterPopupWindow = new PopupWindow(buildCityPopupView(), getResources().getDisplayMetrics().widthPixels, rows *
                    DisplayUtil.dpToPx(48.0F));

            filterPopupWindow.setBackgroundDrawable(null);
            // Dropped directly below the tab bar anchor with no offset.
            filterPopupWindow.showAsDropDown(anchorView, 0, 0);
            expandCityTab();
            shadeBackground.setVisibility(View.VISIBLE);
        } else
        {
            closeCityPopup();
        }
    }

    // Same toggle as the city popup, but the type popup has a fixed height of one 48dp row plus
    // 1px, whatever the content.
    private void toggleTypePopup()
    {
        if (typePopupShown == false)
        {
            if (filterPopupWindow != null)
            {
                filterPopupWindow.dismiss();
            }
            filterPopupWindow = new PopupWindow(buildTypePopupView(), getResources().getDisplayMetrics().widthPixels, DisplayUtil.dpToPx
                    (48.0F) + 1);

            filterPopupWindow.setBackgroundDrawable(null);
            filterPopupWindow.showAsDropDown(anchorView, 0, 0);
            expandTypeTab();
            shadeBackground.setVisibility(View.VISIBLE);
        } else
        {
            closeTypePopup();
        }
    }

    // Shows the city tab as open: its bottom line is hidden, the type tab's line is shown, the
    // divider becomes a full-height green line, and the flags mark only the city popup as shown.
    private void expandCityTab()
    {
        rotateCityTabIcon();
        cityTabBottom.setVisibility(View.INVISIBLE);
        typeTabBottom.setVisibility(View.VISIBLE);

        tabDividerView.setLayoutParams(new LinearLayout.LayoutParams(1,
                LinearLayout.LayoutParams.MATCH_PARENT));
        tabDividerView.setBackgroundColor(getResources().getColor(R.color.common_green));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(1,
                DisplayUtil.dpToPx(36.0F));
        params.gravity = Gravity.CENTER_VERTICAL;

        cityPopupShown = true;
        typePopupShown = false;
    }


    // If the type popup was marked open, its arrow and flag are reset first; then the city arrow
    // is flipped.
    private void rotateCityTabIcon()
    {
        if (typePopupShown)
        {
            resetTypeTabIcon();
        }

        cityTabExpandIcon.setRotation(180f);
    }

    // Resets the city arrow and flag, then collapseTabs restores both tabs and dismisses the
    // popup.
    private void closeCityPopup()
    {
        resetCityTabIcon();
        collapseTabs();
    }

    // A rotation of 360 draws the same as 0, which returns the arrow to rest. It acts only while
    // the city popup is marked shown, so repeated calls do nothing.
    private void resetCityTabIcon()
    {
        if (cityPopupShown)
        {
            cityTabExpandIcon.setRotation(360f);
            cityPopupShown = false;
        }
    }

    // Mirror of expandCityTab for the type tab: the type line is hidden, the city line shown, the
    // divider made full height and green, and only typePopupShown set.
    private void expandTypeTab()
    {
        rotateTypeTabIcon();

        cityTabBottom.setVisibility(View.VISIBLE);
        typeTabBottom.setVisibility(View.INVISIBLE);

        tabDividerView.setLayoutParams(new LinearLayout.LayoutParams(1,
                LinearLayout.LayoutParams.MATCH_PARENT));
        tabDividerView.setBackgroundColor(getResources().getColor(R.color.common_green));

        cityPopupShown = false;
        typePopupShown = true;
    }


    private void rotateTypeTabIcon()
    {
        if (cityPopupShown)
        {
            resetCityTabIcon();
        }

        typeTabExpandIcon.setRotation(180f);
    }


    private void closeTypePopup()
    {
        resetTypeTabIcon();
        collapseTabs();
    }

    private void resetTypeTabIcon()
    {
        if (typePopupShown)
        {
            typeTabExpandIcon.setRotation(360f);
            typePopupShown = false;
        }
    }

    // Returns both tabs to the closed look: both bottom lines shown, both arrows and flags reset,
    // the divider back to a centred 36dp line in the divider colour, and the popup dismissed.
    private void collapseTabs()
    {
        cityTabBottom.setVisibility(View.VISIBLE);
        typeTabBottom.setVisibility(View.VISIBLE);

        resetCityTabIcon();
        resetTypeTabIcon();

        LinearLayout.LayoutParams params;
        params = new LinearLayout.LayoutParams(1, DisplayUtil
                .dpToPx(36.0F));
        params.gravity = Gravity.CENTER_VERTICAL;
        tabDividerView.setLayoutParams(params);
        tabDividerView.setBackgroundColor(getResources().getColor(R.color.common_divider));
        if (filterPopupWindow != null)
        {
            filterPopupWindow.dismiss();
        }
    }

    // Builds a vertical grid of 48dp rows with three cells each. The first cell is the "all"
    // choice, followed by the destinations in list order.
    private View buildCityPopupView()
    {
        LinearLayout cityLayout = new LinearLayout(this);
        cityLayout.setBackgroundColor(getResources().getColor(R.color.common_white));
        LinearLayout.LayoutParams layoutParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams
                .WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        cityLayout.setLayoutParams(layoutParam);
        cityLayout.setOrientation(LinearLayout.VERTICAL);

        if (destinations != null)
        {
            // i starts at -1 so the "all" cell takes the first slot, and each row covers indices
            // i, i+1 and i+2 where they exist. With 7 destinations the rows are (all,0,1), (2,3,4)
            // and (5,6), the three rows toggleCityPopup sized for. With no destinations there is
            // one row holding only "all".
            for (int i = -1; i < destinations.size(); i = i + 3)
            {
                LinearLayout itemLayout = new LinearLayout(this);
                itemLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams
                        .MATCH_PARENT, DisplayUtil.dpToPx(48.0F)));
                itemLayout.setOrientation(LinearLayout.HORIZONTAL);

                /** 第一个 */
                if (i == -1)
                {
                    TextView city = new TextView(this);
                    LinearLayout.LayoutParams cityParams = new LinearLayout.LayoutParams(0, LinearLayout
                            .LayoutParams.MATCH_PARENT, 1.0f);
                    city.setLayoutParams(cityParams);
                    city.setGravity(Gravity.CENTER);

                    // The "all" cell is highlighted when no destination is selected.
                    if (selectedDestination == null)
                    {
                        city.setTextColor(getResources().getColor(R.color.common_green));
                    } else
                        if (selectedDestination != null && selectedDestination.equals(getString(R.string.favourite_all_city_all)))
                        {
                            city.setTextColor(getResources().getColor(R.color.common_green));
                        } else
                        {
                            city.setTextColor(getResources().getColor(R.color.common_text_selector));
                        }
                    city.setText(getString(R.string.favourite_all_city_all));
                    // Tag -1 marks the "all" choice; the listener reads it back through toString
                    // and Integer.valueOf.
                    city.setTag(-1);
                    city.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            int position = Integer.valueOf(v.getTag().toString());
                            if (position == -1)
                            {
                                selectedDestination = null;
                                selectedCityName = getString(R.string.favourite_all_city_all);
                                updateFilterLabels();
                                collapseTabs();
                            }
                        }
                    });
                    itemLayout.addView(city);
                } else
                {
                    TextView city = new TextView(this);
                    LinearLayout.LayoutParams cityParams = new LinearLayout.LayoutParams(0, LinearLayout
                            .LayoutParams.MATCH_PARENT, 1.0f);
                    city.setLayoutParams(cityParams);
                    city.setGravity(Gravity.CENTER);

                    // A cell is highlighted when its name equals the selected destination's name.
                    if (selectedDestination != null && selectedDestination.name.equals(destinations.get(i).name))
                    {
                        city.setTextColor(getResources().getColor(R.color.common_green));
                    } else
                    {
                        city.setTextColor(getResources().getColor(R.color.common_text_selector));
                    }

                    city.setText(destinations.get(i).name);
                    // The tag holds the index into destinations that the click handler looks up.
                    city.setTag(i);
                    city.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            int position = Integer.valueOf(v.getTag().toString());
                            // Selects the destination at the tag index and applies it.
                            // updateFilterLabels already dismisses the popup, and collapseTabs
                            // then resets the tab looks and flags.
                            selectedDestination = destinations.get(position);
                            updateFilterLabels();
                            collapseTabs();
                        }
                    });

                    itemLayout.addView(city);
                }

                // The second and third cells are added only when those indices exist, so the last
                // row may hold fewer cells. With weight 1 on each cell, the cells present stretch
                // to fill the row.
                if ((i + 1) < destinations.size())
                {
                    TextView city = new TextView(this);
                    LinearLayout.LayoutParams cityParams = new LinearLayout.LayoutParams(0, LinearLayout
                            .LayoutParams.MATCH_PARENT, 1.0f);
                    city.setLayoutParams(cityParams);
                    city.setGravity(Gravity.CENTER);
                    city.setText(destinations.get(i + 1).name);

                    if (selectedDestination != null && selectedDestination.name.equals(destinations.get(i + 1).name))
                    {
                        city.setTextColor(getResources().getColor(R.color.common_green));
                    } else
                    {
                        city.setTextColor(getResources().getColor(R.color.common_text_selector));
                    }

                    city.setTag(i + 1);
                    city.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            int position = Integer.valueOf(v.getTag().toString());
                            selectedDestination = destinations.get(position);
                            updateFilterLabels();
                            collapseTabs();
                        }
                    });

                    itemLayout.addView(city);
                }

                if ((i + 2) < destinations.size())
                {
                    TextView city = new TextView(this);
                    LinearLayout.LayoutParams cityParams = new LinearLayout.LayoutParams(0, LinearLayout
                            .LayoutParams.MATCH_PARENT, 1.0f);
                    city.setLayoutParams(cityParams);
                    city.setGravity(Gravity.CENTER);

                    if (selectedDestination != null && selectedDestination.name.equals(destinations.get(i + 2).name))
                    {
                        city.setTextColor(getResources().getColor(R.color.common_green));
                    } else
                    {
                        city.setTextColor(getResources().getColor(R.color.common_text_selector));
                    }

                    city.setText(destinations.get(i + 2).name);
                    city.setTag(i + 2);
                    city.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            int position = Integer.valueOf(v.getTag().toString());
                            selectedDestination = destinations.get(position);
                            updateFilterLabels();
                            collapseTabs();
                        }
                    });

                    itemLayout.addView(city);

                }
                cityLayout.addView(itemLayout);
            }
        }

        // A 1px green line closes off the popup below the last row.
        View horizontalLine = new View(this);
        horizontalLine.setBackgroundColor(getResources().getColor(R.color.common_green));
        horizontalLine.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams
                .MATCH_PARENT, 1));
        cityLayout.addView(horizontalLine);

        return cityLayout;
    }

    // Inflates the type choices and highlights the one matching favouriteType. Each choice sets
    // its code (0, 1, 2 or 4), then applies the filters and collapses the tabs.
    private View buildTypePopupView()
    {
        View view = LayoutInflater.from(this).inflate(R.layout.favourite_tab_two_view, null);
        TextView allType = (TextView) view.findViewById(R.id.favourite_tab_two_all);
        if (favouriteType == 0)
        {
            allType.setTextColor(getResources().getColor(R.color.common_green));
        }
        allType.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                favouriteType = 0;
                updateFilterLabels();
                collapseTabs();
            }
        });

        TextView journalType = (TextView) view.findViewById(R.id.favourite_tab_two_journal);
        if (favouriteType == 1)
        {
            journalType.setTextColor(getResources().getColor(R.color.common_green));
        }
        journalType.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                favouriteType = 1;
                updateFilterLabels();
                collapseTabs();
            }
        });

        TextView themeType = (TextView) view.findViewById(R.id.favourite_tab_two_theme);
        if (favouriteType == 2)
        {
            themeType.setTextColor(getResources().getColor(R.color.common_green));
        }
        themeType.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                favouriteType = 2;
                updateFilterLabels();
                collapseTabs();
            }
        });

        TextView locationType = (TextView) view.findViewById(R.id.favourite_tab_two_location);
        if (favouriteType == 4)
        {
            locationType .setTextColor(getResources().getColor(R.color.common_green));
        }
        locationType.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                favouriteType = 4;
                updateFilterLabels();
                collapseTabs();
            }
        });

        return view;
    }

    // Maps a type code to its tab label; any code other than 0, 1, 2 or 4 gets the "all" label.
    private String getTypeLabel(int type)
    {
        if (type == 0)
        {
            return getString(R.string.favourite_all_type_all);
        }
        if (type == 1)
        {
            return getString(R.string.favourite_all_type_journal);
        }
        if (type == 2)
        {
            return getString(R.string.favourite_all_type_theme);
        }
        if(type == 4)
        {
            return getString(R.string.favourite_all_type_location);
        }
        return getString(R.string.favourite_all_type_all);
    }
}
