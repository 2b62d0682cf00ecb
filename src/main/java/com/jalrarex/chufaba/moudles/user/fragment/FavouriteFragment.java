/*
 * Shows the signed-in user's saved favourites (routes, journals, themes and locations) in a list
 * inside a ProfileFragment with a flexible image header. loadFavourites reads them from
 * FavouriteService on a background thread. On the main thread it then refills the shared
 * favourites list and updates the adapter, the parent's tab count and the empty view. If any entry
 * lacks a creation time, syncCreatedTimes fetches times from UserApi and writes them back. A local
 * favItemChangedAction broadcast triggers reload, and the scroll methods keep the list's
 * transparent header and background in step with the parent.
 */
package com.jalrarex.chufaba.moudles.user.fragment;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.github.ksoichiro.android.observablescrollview.ObservableListView;
import com.github.ksoichiro.android.observablescrollview.ScrollUtils;
import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.app.ChufabaApplication;
import com.jalrarex.chufaba.common.view.fresco.BaseSimpleDraweeView;
import com.jalrarex.chufaba.connection.UserApi;
import com.jalrarex.chufaba.connection.callback.ResultCallback;
import com.jalrarex.chufaba.model.Favourite;
import com.jalrarex.chufaba.model.service.FavouriteService;
import com.jalrarex.chufaba.moudles.journal.JournalDetailActivity;
import com.jalrarex.chufaba.moudles.location.LocationDetailActivity;
import com.jalrarex.chufaba.moudles.recommend.RoutesDetailActivity;
import com.jalrarex.chufaba.moudles.recommend.ThemesDetailActivity;
import com.jalrarex.chufaba.moudles.sync.FavoriteType;
import com.jalrarex.chufaba.util.BroadcastActions;
import com.jalrarex.chufaba.util.DisplayUtil;
import com.jalrarex.chufaba.util.LogUtils;
import com.jalrarex.chufaba.util.StringUtils2;
import com.jalrarex.chufaba.util.image.ImageUtils;
import com.jalrarex.common.base.FlexibleSpaceWithImageBaseFragment;
import com.nineoldandroids.view.ViewHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FavouriteFragment extends FlexibleSpaceWithImageBaseFragment {

    /**
     * The value stored under "user_mdoe" is never read. onCreate only checks that the key is
     * present, so every instance made here gets userMode set to true.
     */
    public static FavouriteFragment newInstance() {
        FavouriteFragment fragment = new FavouriteFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("user_mdoe", -123);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Shared by the adapter, the click and long-click listeners and both loaders. It is only
     * cleared and refilled in place, never reassigned, so the list handed to
     * FavouriteLongClickListener stays the same one the adapter shows.
     */
    private final List<Favourite> favourites = new ArrayList<Favourite>();
    private TextView emptyText;
    private ImageView emptyImage;
    private RelativeLayout emptyLayout;
    private ObservableListView listView;
    private View headerView;
    private boolean userMode = false;
    private ProfileFragment.TabCountListener profileCallback;

    /**
     * Positions here index favourites only; ListView adds the header and footer rows around them.
     * Item ids are simply the positions.
     */
    private BaseAdapter adapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return favourites.size();
        }

        @Override
        public Object getItem(int position) {
            return favourites.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ItemHolder holder;
            // New rows inflate favourite_fragment_item and cache its five child views in an
            // ItemHolder tag, so recycled rows skip findViewById.
            if (convertView == null) {
                holder = new ItemHolder();
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.favourite_fragment_item, null);
                holder.categoryView = (TextView) convertView.findViewById(R.id.favourite_list_item_category);
                holder.timeView = (TextView) convertView.findViewById(R.id.favourite_list_item_time);
                holder.categoryImage = (BaseSimpleDraweeView) convertView.findViewById(R.id.favourite_list_item_category_image);
                holder.titleView = (TextView) convertView.findViewById(R.id.favourite_list_item_title);
                holder.subtitleView = (TextView) convertView.findViewById(R.id.favourite_list_item_subtitle);
                convertView.setTag(holder);
            } else {
                holder = (ItemHolder) convertView.getTag();
                // A recycled view without an ItemHolder tag is replaced by a freshly inflated row
                // instead of being reused.
                if (holder == null) {
                    holder = new ItemHolder();
                    convertView = LayoutInflater.from(getActivity()).inflate(R.layout.favourite_fragment_item, null);
                    holder.categoryView = (TextView) convertView.findViewById(R.id.favourite_list_item_category);
                    holder.timeView = (TextView) convertView.findViewById(R.id.favourite_list_item_time);
                    holder.categoryImage = (BaseSimpleDraweeView) convertView.findViewById(R.id.favourite_list_item_category_image);
                    holder.titleView = (TextView) convertView.findViewById(R.id.favourite_list_item_title);
                    holder.subtitleView = (TextView) convertView.findViewById(R.id.favourite_list_item_subtitle);
                    convertView.setTag(holder);
                }
            }
            Favourite favourite = favourites.get(position);
            if (favourite != null) {
                String string = "";
                // Routes and journals share one label. Any type not matched here gets an empty
                // label.
                if (favourite.type == FavoriteType.ROUTE.value() || favourite.type == FavoriteType.JOURNAL.value()) {
                    string = "行程";
                } else if (favourite.type == FavoriteType.THEME.value()) {
                    string = "去处";
                } else if (favourite.type == FavoriteType.LOCATION.value()) {
                    string = "地点";
                }
                holder.categoryView.setText(string);

                // Null titles and subtitles are set to "" so a recycled row does not keep the
                // previous favourite's text.
                if (favourite.title != null) {
                    holder.titleView.setText(favourite.title);
                } else {
                    holder.titleView.setText("");
                }
                if (favourite.subtitle != null) {
                    holder.subtitleView.setText(favourite.subtitle);
                } else {
                    holder.subtitleView.setText("");
                }
                // formatTime passes created_at to StringUtils2.formatDateString. An empty result
                // clears the time view.
                String timeText = formatTime(favourite.created_at);
                if (TextUtils.isEmpty(timeText)) {
                    holder.timeView.setText("");
                } else {
                    holder.timeView.setText(timeText);
                }
                // For locations, backgroundImage may hold one of four fixed category names, each
                // mapped to a bundled drawable. Any other non-blank value is loaded as an image,
                // and a blank one leaves the view's previous image in place. Other types fall back
                // to cover1 when blank.
                if (favourite.type == FavoriteType.LOCATION.value()) {
                    if ("景点".equals(favourite.backgroundImage)) {
                        ImageUtils.displayResImage(R.drawable.location_category_sight_rec_v2, holder.categoryImage);
                    } else if ("住宿".equals(favourite.backgroundImage)) {
                        ImageUtils.displayResImage(R.drawable.location_category_hotel_rec_v2, holder.categoryImage);
                    } else if ("美食".equals(favourite.backgroundImage)) {
                        ImageUtils.displayResImage(R.drawable.location_category_food_rec_v2, holder.categoryImage);
                    } else if ("其它".equals(favourite.backgroundImage)) {
                        ImageUtils.displayResImage(R.drawable.location_category_more_rec_v2, holder.categoryImage);
                    } else if (!StringUtils2.isBlank(favourite.backgroundImage)) {
                        ImageUtils.displayImage(favourite.backgroundImage, holder.categoryImage);
                    }
                } else {
                    if (!StringUtils2.isBlank(favourite.backgroundImage)) {
                        ImageUtils.displayImage(favourite.backgroundImage, holder.categoryImage);
                    } else {
                        ImageUtils.displayResImage(R.drawable.cover1, holder.categoryImage);
                    }
                }
            }
            return convertView;
        }

        class ItemHolder {
            TextView categoryView;
            TextView timeView;
            BaseSimpleDraweeView categoryImage;
            TextView titleView;
            TextView subtitleView;
        }
    };

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int arg2, long arg3) {
            // ListView positions include header rows. Subtracting the header count gives the
            // favourites index: with one header, a tap at position 3 opens favourites[2]. A tap on
            // the header gives -1, and the footer gives favourites.size(); both fail the range
            // check and do nothing.
            int position = arg2 - listView.getHeaderViewsCount();
            if (position >= 0 && position < favourites.size()) {
                Favourite favourite = favourites.get(position);
                if (favourite != null) {
                    // Routes and themes pass the whole Favourite under "find_item". Journals and
                    // locations pass only getUrl(), under "journal_url" and "location_id". Every
                    // branch uses request code 1.
                    if (favourite.type == FavoriteType.ROUTE.value()) {
                        Intent intent = new Intent(getActivity(), RoutesDetailActivity.class);
                        intent.putExtra("find_item", favourite);
                        startActivityForResult(intent, 1);
                    } else if (favourite.type == FavoriteType.JOURNAL.value()) {
                        Intent intent = new Intent(getActivity(), JournalDetailActivity.class);
                        intent.putExtra("journal_url", favourite.getUrl());
                        startActivityForResult(intent, 1);
                    } else if (favourite.type == FavoriteType.THEME.value()) {
                        Intent intent = new Intent(getActivity(), ThemesDetailActivity.class);
                        intent.putExtra("find_item", favourite);
                        startActivityForResult(intent, 1);
                    } else if (favourite.type == FavoriteType.LOCATION.value()) {
                        Intent intent = new Intent(getActivity(), LocationDetailActivity.class);
                        intent.putExtra("location_id", favourite.getUrl());
                        startActivityForResult(intent, 1);
                    }
                }
            }
        }
    };

    private BroadcastReceiver userReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts are ignored while no user is signed in.
            if (ChufabaApplication.getCurrentUser() == null) {
                return;
            }

            if (BroadcastActions.favItemChangedAction.equals(intent.getAction())) {
                if (ChufabaApplication.getCurrentUser() != null) {
                    // Setting userLoaded stops refreshIfNeeded from loading again once this
                    // broadcast has triggered a reload.
                    userLoaded = true;
                }
                reload();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            // userMode depends only on whether the key exists, not on its value.
            userMode = args.containsKey("user_mdoe");
        }
        // Registered here and unregistered in onDestroy, so the receiver spans the fragment's
        // whole life, not just its view.
        LocalBroadcastManager.getInstance(ChufabaApplication.getContext()).registerReceiver(userReceiver, new IntentFilter(BroadcastActions.favItemChangedAction));
    }

    @Override
    public void onResume() {
        super.onResume();
        // The empty-state message depends on whether a user is signed in, so it is refreshed each
        // time the fragment resumes.
        updateEmptyText();
    }

    private void updateEmptyText() {
        if (ChufabaApplication.getCurrentUser() != null) {
            emptyText.setText("暂无收藏");
        } else {
            emptyText.setText("登陆添加收藏");
        }
    }

    private void updateEmptyView() {
        if (adapter != null) {
            // An empty adapter shows emptyLayout with the no_collect image and the login-dependent
            // message; any favourites hide it.
            if (adapter.getCount() > 0) {
                emptyLayout.setVisibility(View.GONE);
            } else {
                updateEmptyText();
                emptyImage.setImageResource(R.drawable.no_collect);
                emptyLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(ChufabaApplication.getContext()).unregisterReceiver(userReceiver);
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (userMode) {
            // Writes the same marker key into the saved state, but only when userMode is set.
            outState.putInt("user_mdoe", -123);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.common_list_view_layout, container, false);
        initViews(view);

        // Loading starts only after initViews, because the load callback touches the adapter,
        // emptyLayout and emptyText.
        loadFavourites();
        return view;
    }

    private void initViews(View view) {
        listView = (ObservableListView) view.findViewById(R.id.scroll);
        headerView = new View(getActivity());
        // The runnable below captures this local copy of headerHeight. The header is a
        // transparent, clickable spacer of that height, leaving room for the parent's flexible
        // image.
        final int headerHeight = this.headerHeight;
        AbsListView.LayoutParams headerParam = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, headerHeight);
        headerView.setLayoutParams(headerParam);
        headerView.setBackgroundColor(getResources().getColor(R.color.transparent));
        headerView.setClickable(true);
        listView.addHeaderView(headerView);
        // Assumes the parent fragment is a ProfileFragment whose root view receives touch
        // interception; any other parent fails this cast.
        ViewGroup parentView = (ViewGroup) ((ProfileFragment) getParentFragment()).getViewById(R.id.root);
        listView.setTouchInterceptionViewGroup(parentView);
        boolean hasScrollY = false;
        Bundle args = getArguments();
        if (args != null) {
            hasScrollY = args.containsKey("ARG_SCROLL_Y");
        }
        if (hasScrollY) {
            final int current = getArguments().getInt("ARG_SCROLL_Y", 0);
            ScrollUtils.addOnGlobalLayoutListener(listView,
                    new Runnable() {
                        @SuppressLint("NewApi")
                        @Override
                        public void run() {
                            // Restores the saved scroll inside the header once layout is done. For
                            // example, current 500 with headerHeight 300 gives offset 200, so the
                            // header row is placed 200 px above the top.
                            int offset = current % headerHeight;
                            listView.setSelectionFromTop(0, -offset);
                        }
                    });
            applyScrollY(current, view);
        } else {
            applyScrollY(0, view);
        }
        listView.setScrollViewCallbacks(this);
        emptyLayout = (RelativeLayout) view.findViewById(R.id.commonpoi_relative_default);
        emptyText = (TextView) view.findViewById(R.id.commonpoi_txt_default);
        emptyImage = (ImageView) view.findViewById(R.id.commonpoi_img_default);
        View footer = View.inflate(getActivity(), R.layout.common_list_view_footer, null);
        // Passing false makes the footer not selectable, so it is never treated as an item.
        listView.addFooterView(footer, null, false);
        TextView emptyTip = (TextView) view.findViewById(R.id.common_list_view_empty_tip);
        emptyTip.setText(getString(R.string.favourite_fragment_empty_tip));
        // The ListView's own empty view shows favourite_fragment_empty_tip, separate from
        // emptyLayout, which updateEmptyView drives.
        listView.setEmptyView(emptyTip);
        listView.setOnScrollListener(scrollListener);
        listView.setOnItemLongClickListener(new FavouriteLongClickListener(getActivity(), favourites));
        listView.setOnItemClickListener(itemClickListener);
        listView.setAdapter(adapter);
        updateEmptyView();
        // After all views are wired, the saved ARG_SCROLL_Y (or 0) is applied again to the
        // background and the parent's scroll.
        applyScrollY(args != null ? args.getInt("ARG_SCROLL_Y", 0) : 0, view);
    }

    private void loadFavourites() {
        // With no signed-in user nothing is loaded, and the current list stays as it is.
        if (ChufabaApplication.getCurrentUser() == null) {
            return;
        }

        (new Thread(new Runnable() {
            @Override
            public void run() {
                // The FavouriteService read runs off the main thread and is keyed by the user's
                // main_account.
                final List<Favourite> favouriteList = new FavouriteService().getFavourites(ChufabaApplication.getCurrentUser().main_account);

                // Results are posted to the main looper, so the shared list, the adapter and the
                // views are changed only on the UI thread.
                final Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        favourites.clear();
                        if (favouriteList != null) {
                            favourites.addAll(favouriteList);
                        }
                        int i = -1;
                        // The loop stops at the first non-null favourite with a blank created_at,
                        // so syncCreatedTimes runs at most once per load.
                        for (Favourite favourite : favourites) {
                            i++;
                            if (favourite == null) continue;
                            if (StringUtils2.isBlank(favourite.created_at)) {
                                syncCreatedTimes();
                                break;
                            }
                        }
                        adapter.notifyDataSetChanged();
                        if (profileCallback != null) {
                            profileCallback.onCountChanged(favourites.size());
                        }
                        updateEmptyView();
                    }
                });
            }
        })).start();
    }

    private void syncCreatedTimes() {
        // The success data is treated as a map from favourite uuid to creation time, and it is
        // used to fill entries whose created_at is blank.
        UserApi.getFavourites(getActivity(), ChufabaApplication.getCurrentUser().auth_token, new ResultCallback() {
            @Override
            public void onSuccess(int statusCode, Object data) {
                updateCreatedTimes(statusCode, (Map<String, String>)data);
            }

            @Override
            public void onFailure(int statusCode, Throwable error) {

            }

            public void updateCreatedTimes(int statusCode, Map<String, String> result) {
                // A null or empty map changes nothing.
                if (result == null || result.size() < 1) return;
                FavouriteService favouriteService = new FavouriteService();
                boolean hasUpdated = false;
                for (Favourite favourite : favourites) {
                    if (favourite == null || favourite.uuid == null) continue;
                    if (StringUtils2.isBlank(favourite.created_at)) {
                        // A uuid missing from the map sets created_at to null. It stays blank, and
                        // the next load requests times again.
                        favourite.created_at = result.get(favourite.uuid);
                        // Each filled time is persisted through FavouriteService. This fragment
                        // reloads on favItemChangedAction, so this write goes through the method
                        // whose name says no broadcast is sent.
                        favouriteService.updateCreateButNoSendingBroadcast(favourite);
                        hasUpdated = true;
                    }
                }
                // The list is redrawn only when at least one time was filled in.
                if (hasUpdated) {
                    adapter.notifyDataSetChanged();
                    updateEmptyView();
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Only passes the click to the base fragment.
        super.onClick(v);
    }

    private String formatTime(String timeStr) {
        return StringUtils2.formatDateString(timeStr);
    }

    public void setProfileCallback(ProfileFragment.TabCountListener profileCallback) {
        // The parent receives the favourites count after each load, for example to show on its
        // tab.
        this.profileCallback = profileCallback;
    }

    private boolean userLoaded = false;

    public void refreshIfNeeded() {
        // Reloads only while userLoaded is false. That flag is set by the broadcast receiver and
        // cleared by clearFavourites.
        if (!userLoaded) {
            updateEmptyText();
            reload();
        }
    }

    public void reload() {
        // reload always starts a full background load and does not look at userLoaded.
        loadFavourites();
    }

    public void clearFavourites() {
        // Empties the list and redraws at once, and resets userLoaded so the next refreshIfNeeded
        // loads again.
        userLoaded = false;
        favourites.clear();
        adapter.notifyDataSetChanged();
        updateEmptyView();
    }

    @Override
    public void setScrollY(int scrollY, int prevScrollY) {
        View view = getView();
        // Does nothing until the view, the list and its first child exist, because the row height
        // comes from that child.
        if (view == null) return;
        ObservableListView scrollView = (ObservableListView) view.findViewById(R.id.scroll);
        if (scrollView == null) return;
        View childView = scrollView.getChildAt(0);
        if (childView == null) return;

        int offset = scrollY;
        int position = 0;
        // When scrolling down, scrollY is split into a row index and an offset using the first
        // child's height. For example, scrollY 250 with 100 px rows gives position 2 and offset
        // 50. Otherwise the whole scrollY is used as the offset from row 0.
        if (prevScrollY < scrollY) {
            int childHeight = childView.getHeight();
            position = scrollY / childHeight;
            offset = scrollY % childHeight;
        }
        scrollView.setSelectionFromTop(position, -offset);
    }

    /**
     * Both callbacks are empty, so setting this listener changes nothing.
     */
    private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        }
    };

    @Override
    public void setHeaderHeight(int marginTop) {
        super.setHeaderHeight(marginTop);
        // Skips the resize until the view and header exist. Otherwise it resizes the spacer and
        // removes and re-adds it so the list measures it again.
        if (getView() == null || headerView == null) return;
        LogUtils.warn("height >", marginTop + " ");
        AbsListView.LayoutParams headerParam = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, marginTop);
        headerView.setLayoutParams(headerParam);
        listView.removeHeaderView(headerView);
        listView.addHeaderView(headerView);
        // Gives the empty-state layout the same top margin so it sits below the header. This cast
        // assumes emptyLayout's parent is a FrameLayout.
        if (emptyLayout.getLayoutParams() != null) {
            FrameLayout.LayoutParams param = (FrameLayout.LayoutParams)emptyLayout.getLayoutParams();
            param.topMargin = marginTop;
            emptyLayout.setLayoutParams(param);
        }
    }

    @Override
    protected void applyScrollY(int scrollY, View parentView) {
        // Moves the background down by 240 dp minus scrollY, never below 0. For example, with 720
        // px for 240 dp and scrollY 300, it moves 420 px; with scrollY 900 it stays at 0.
        final int offset = DisplayUtil.dpToPx(240.0F);
        View first = parentView.findViewById(R.id.list_background);
        final int minY = -scrollY;
        int height = Math.max(0, offset + minY);
        ViewHelper.setTranslationY(first, height);
        ProfileFragment parentFragment = (ProfileFragment)getParentFragment();
        // The parent's scroll sync runs only when this fragment is nested; otherwise
        // getParentFragment returns null.
        if (parentFragment != null) {
            parentFragment.syncScroll(scrollY, (ObservableListView)parentView.findViewById(R.id.scroll));
        }
    }
}
