/*
 * Shows a two-pane destination picker: a country list on the left and a paged grid of that
 * country's cities on the right, with the chosen cities mirrored into the host activity's
 * chosen-places layout. The country list arrives through the fragment arguments. Choosing a
 * country sets place_id and calls RequestCityData, whose listener merges each returned page into
 * cityMap under its place id and then rebinds the grid through setCityAdapter, either directly or
 * through the handler when a pull-up refresh must be ended first. Selection state is not kept
 * here: initItemStatus recomputes it from the activity's ChooseDestinationLayout on every bind,
 * and cityItemClicked writes changes back there and notifies the activity. The request is a POST
 * with user and studio ids when the activity holds a positive designer or studio id, and a GET
 * with the parameters in the URL otherwise.
 */
package com.jalrarex.chufaba.moudles.custom.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.HeaderGridView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshHeaderGridView;
import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.app.ChufabaApplication;
import com.jalrarex.chufaba.moudles.custom.ChooseDestinationLayout;
import com.jalrarex.chufaba.moudles.custom.activity.SelectDestinationActivity;
import com.jalrarex.chufaba.moudles.custom.adapter.BaseCommonAdapter;
import com.jalrarex.chufaba.moudles.custom.adapter.BaseViewHolder;
import com.jalrarex.chufaba.moudles.custom.model.DestinationBean;
import com.jalrarex.chufaba.moudles.custom.model.DestinationInfoListBean;
import com.jalrarex.chufaba.moudles.custom.protocol.BaseHttpQuery;
import com.jalrarex.chufaba.moudles.custom.protocol.ServerConfig;
import com.jalrarex.chufaba.moudles.custom.protocol.ZnmCachedHttpQuery;
import com.jalrarex.chufaba.moudles.custom.view.NetworkImageView;
import com.jalrarex.chufaba.util.ToastUtils;
import com.jalrarex.common.utils.AndroidPlatformUtil;
import com.jalrarex.common.utils.ConvertUtils;
import com.jalrarex.common.utils.ListUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class SelectDestinationFragment extends BaseFragment {

    private ListView country_list_view;//国家列表
    private PullToRefreshHeaderGridView city_grid_view;//城市Grid
    /**
     * Countries shown in the left list, taken from the "countryList" argument; each row's
     * isSelected flag drives its highlight.
     */
    private ArrayList<DestinationInfoListBean.DestItemBean> countryList = new ArrayList<>();
    /**
     * Cities loaded so far for each country place id; later pages are appended to the same list,
     * so it holds every page fetched for that country.
     */
    private Map<String, ArrayList<DestinationBean.DestinationItemBean>> cityMap = new HashMap<>();
    /**
     * Last page number merged into cityMap for each place id; it is used to drop a repeated page
     * and to resume paging when the user returns to a country.
     */
    private Map<String, Integer> cityPlaceIds = new HashMap<>();
    /**
     * Place id of the country currently shown; the request and setCityAdapter both read it, so it
     * must be set before RequestCityData runs.
     */
    private String place_id;
    /**
     * Index of the selected row in countryList, read by addHeaderView for the country name and
     * city count.
     */
    private int country_position = 0;
    private SelectDestinationActivity destinationActivity;
    /**
     * Inflated once and refilled on every bind, so the grid only ever holds this single header.
     */
    private View headerView;
    private int CurrentItem;
    private LinearLayout progress_bar_ll;
    /**
     * 1-based page number of the next city request; it is rolled back by one whenever a later page
     * fails or comes back empty.
     */
    private int cityIndex = 1;
    /**
     * When set, the next request shows the progress bar and is sent after a 500 ms delay; the flag
     * is cleared inside that delayed runnable.
     */
    private boolean isFirstLoad;
    /**
     * Set on a country switch so the grid scrolls back to its first item after the next rebind,
     * then cleared.
     */
    private boolean isScrollLoaded;//是否需要滚动

    @Override
    protected int getLayoutResId() {
        return R.layout.znm_fragment_select_destination;
    }

    @Override
    protected void getViews() {
        country_list_view = (ListView) mContentView.findViewById(R.id.country_list_view);
        city_grid_view = (PullToRefreshHeaderGridView) mContentView.findViewById(R.id.city_grid_view);
        progress_bar_ll = (LinearLayout) findView(R.id.progress_bar_ll);
    }

    /**
     * Packs the selected position and the country list into the arguments that initFragment reads
     * back under the keys "position" and "countryList".
     */
    public static SelectDestinationFragment getInstance(int CurrentItem, ArrayList<DestinationInfoListBean.DestItemBean> countryList) {
        SelectDestinationFragment fragment = new SelectDestinationFragment();
        Bundle args = new Bundle();
        args.putInt("position", CurrentItem);
        args.putSerializable("countryList", countryList);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Same as the list overload, but the country list is taken from the info bean's getArea().
     */
    public static SelectDestinationFragment getInstance(int CurrentItem, DestinationInfoListBean.DestinationInfoBean destinationInfoBean) {
        SelectDestinationFragment fragment = new SelectDestinationFragment();
        Bundle args = new Bundle();
        args.putInt("position", CurrentItem);
        args.putSerializable("countryList", destinationInfoBean.getArea());
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected void initFragment() {
        Bundle bundle = getArguments();
        if (bundle != null) {
            CurrentItem = bundle.getInt("position");
            // If there are no arguments, the field keeps its empty initial list.
            countryList = (ArrayList<DestinationInfoListBean.DestItemBean>) getArguments().getSerializable("countryList");

        }

        // The host must be a SelectDestinationActivity; its designerId, summaryBean and
        // choose_destination_layout are read throughout this class.
        destinationActivity = (SelectDestinationActivity) mContext;
        // The first country's cities load on their own only when countries exist, the activity is
        // live and it holds a positive designer id or studio id. Otherwise the grid stays empty
        // until initRequestCityData or a country click sends a request.
        if (!ListUtils.isEmpty(countryList) && !isFinished() && (ConvertUtils.stringToInt(destinationActivity.designerId) > 0 || (destinationActivity.summaryBean != null && ConvertUtils.stringToInt(destinationActivity.summaryBean.id) > 0))) {
            place_id = countryList.get(0).place_id;
            isFirstLoad = true;
            RequestCityData();
        }
        setCountryAdapter();
        // Only pull-up is handled: it moves cityIndex on and fetches the next page for the current
        // place_id, and the listener rolls the page back if nothing comes back.
        city_grid_view.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<HeaderGridView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<HeaderGridView> refreshView) {

            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<HeaderGridView> refreshView) {
                cityIndex += 1;
                RequestCityData();
            }
        });


    }

    /**
     * Public entry that loads the given country with the progress bar shown; cityIndex is left
     * unchanged, so the page requested is whatever the counter holds.
     */
    public void initRequestCityData(String place_id){
        this.place_id =place_id;
        isFirstLoad = true;
        RequestCityData();
    }

    private ZnmCachedHttpQuery<DestinationBean> query_city;

    public void RequestCityData() {
        // Place id and page are captured at call time, so a response that arrives after the user
        // switched country is still cached under the country and page it was requested for.
        final String requestPlaceId = place_id;
        final int requestIndex = cityIndex;
        // A new query and listener are built on each call and stored in query_city; the delayed
        // runnables below read that field when they run.
        query_city = new ZnmCachedHttpQuery<DestinationBean>(mContext, DestinationBean.class, new BaseHttpQuery.OnQueryFinishListener<DestinationBean>() {
            @Override
            public void onError(int code, String error) {
                if (progress_bar_ll != null) {
                    progress_bar_ll.setVisibility(View.GONE);
                }
                // A failed later page undoes the pull-up increment; for example, page 3 fails and
                // cityIndex goes back to 2, so the next pull-up asks for page 3 again. Code 0 is
                // treated as the end of the data and shows a "no more" toast.
                if (cityIndex > 1) {
                    cityIndex -= 1;
                    if (code == 0) {
                        ToastUtils.showMessage("没有更多了");
                    }
                }
                // While the pull-up indicator is still refreshing, the rebind is put off 100 ms
                // through the handler, whose message 1 ends the refresh before rebinding.
                if (city_grid_view != null && city_grid_view.getState() == PullToRefreshBase.State.REFRESHING) {
                    handler.sendEmptyMessageDelayed(1, 100);
                } else {
                    setCityAdapter();
                }

            }

            @Override
            public void onFinish(DestinationBean response) {
                if (progress_bar_ll != null) {
                    progress_bar_ll.setVisibility(View.GONE);
                }
                // Code 0 on a later page is treated like the end of the data: the counter is
                // rolled back and the grid rebinds with what is cached. The test reads the current
                // cityIndex field, not requestIndex. Code 0 on page 1 and any other code match
                // neither branch and leave the grid as it is.
                if (response.code == 0 && cityIndex > 1) {
                    cityIndex -= 1;
                    if (city_grid_view != null && city_grid_view.getState() == PullToRefreshBase.State.REFRESHING) {
                        handler.sendEmptyMessageDelayed(1, 100);
                    } else {
                        setCityAdapter();
                    }
                } else if (response.code == 1) {
                    // An empty later page also rolls the counter back. An empty page ends any
                    // pull-up refresh and returns before the cache is touched.
                    if (!(response.data != null && response.data.size() > 0)) {
                        if (cityIndex > 1) {
                            cityIndex -= 1;
                        }
                        if (city_grid_view != null && city_grid_view.getState() == PullToRefreshBase.State.REFRESHING) {
                            handler.sendEmptyMessageDelayed(1, 100);
                        }
                        return;
                    }
                    // Worked merge: the first page for country A stores {A:1} and its list, and
                    // page 2 sets {A:2} and appends. Going back to A restores cityIndex 2 and
                    // requests page 2 again; that response has requestIndex 2, which equals the
                    // stored index, so it is dropped and the cities are not duplicated.
                    if (!cityPlaceIds.containsKey(requestPlaceId)) {
                        cityPlaceIds.put(requestPlaceId, requestIndex);
                        cityMap.put(requestPlaceId, response.data);
                    } else {
                        if (cityPlaceIds.get(requestPlaceId) != requestIndex) {
                            cityPlaceIds.put(requestPlaceId, requestIndex);
                            cityMap.get(requestPlaceId).addAll(response.data);
                        }
                    }
                    if (city_grid_view != null && city_grid_view.getState() == PullToRefreshBase.State.REFRESHING) {
                        handler.sendEmptyMessageDelayed(1, 100);
                    } else {
                        setCityAdapter();
                    }
                }


            }
        });
        // The same check as in initFragment chooses between a POST with user and studio ids and a
        // plain GET.
        if (!isFinished() && (ConvertUtils.stringToInt(destinationActivity.designerId) > 0 || (destinationActivity.summaryBean != null && ConvertUtils.stringToInt(destinationActivity.summaryBean.id) > 0))) {
            final Map<String, String> map = new HashMap<>();
            map.put("placeid", place_id);
            if (destinationActivity!=null) {
                map.put("user_id", destinationActivity.designerId);
                // studio_id is sent only when the summary bean has a non-empty id; user_id is sent
                // as it is, even when it does not parse to a positive number.
                if (destinationActivity.summaryBean != null && !TextUtils.isEmpty(destinationActivity.summaryBean.id)) {
                    map.put("studio_id", destinationActivity.summaryBean.id);
                }
            }

            // The page sent is the field value at this moment, the same as requestIndex.
            map.put("page", "" + cityIndex);
            if (isFirstLoad) {
                if (progress_bar_ll != null) {
                    progress_bar_ll.setVisibility(View.VISIBLE);
                    // The first request is held back 500 ms while the progress bar shows; if the
                    // progress bar view is missing, the request goes at once and isFirstLoad stays
                    // set.
                    progress_bar_ll.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            isFirstLoad = false;
                            query_city.doPostQuery(ServerConfig.urlWithSuffix("custom/TripPlaceCity"), map);
                        }
                    }, 500);
                } else {
                    query_city.doPostQuery(ServerConfig.urlWithSuffix("custom/TripPlaceCity"), map);
                }
            } else {
                query_city.doPostQuery(ServerConfig.urlWithSuffix("custom/TripPlaceCity"), map);
            }
        } else {
            // Without a designer or studio id, place and page are formatted into the query string
            // and fetched with GET; the same first-load delay applies.
            final String finalRequestUrl = String.format(ServerConfig.urlWithSuffix("custom/TripPlaceCity?placeid=%s&page=%s"), place_id, cityIndex);
            if (isFirstLoad) {
                if (progress_bar_ll != null) {
                    progress_bar_ll.setVisibility(View.VISIBLE);
                    progress_bar_ll.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            isFirstLoad = false;
                            query_city.doGetQuery(finalRequestUrl);
                        }
                    }, 500);
                } else {
                    query_city.doGetQuery(finalRequestUrl);
                }
            } else {
                query_city.doGetQuery(finalRequestUrl);
            }
        }

    }

    /**
     * Fills the single grid header from the selected country, with its name and a "N座城市" count.
     * When the first city item has all_area "1", the header shows it as a whole-country card with
     * its own selection look and click handler; otherwise the card, image and tips are hidden. The
     * header is attached only while the grid has none, so later binds refresh it in place.
     */
    private void addHeaderView(HeaderGridView gridView, final DestinationBean.DestinationItemBean destinationInfo) {
        if (headerView == null) {
            headerView = View.inflate(mContext, R.layout.header_select_destination_layout, null);
        }
        TextView country_name_text = (TextView) headerView.findViewById(R.id.country_name_text);
        TextView place_count_text = (TextView) headerView.findViewById(R.id.place_count_text);
        NetworkImageView image = (NetworkImageView) headerView.findViewById(R.id.place_icon);
        final View country_layout = headerView.findViewById(R.id.country_layout);
        View  tips_text= headerView.findViewById(R.id.tips_text);
        // The country text is set only when country_position points at a non-null entry; otherwise
        // the header keeps its earlier text.
        if (!ListUtils.isEmpty(countryList) && country_position < countryList.size() && countryList.get(country_position) != null) {
            country_name_text.setText(countryList.get(country_position).place_name_cn);
            place_count_text.setText(countryList.get(country_position).city_count + "座城市");
        }
        if ("1".equals(destinationInfo.all_area)) {

            TextView place_name_text = (TextView) headerView.findViewById(R.id.place_name_text);
            TextView place_name_en_text = (TextView) headerView.findViewById(R.id.place_name_en_text);
            TextView place_desc_text = (TextView) headerView.findViewById(R.id.place_desc_text);
            ImageView check_icon = (ImageView) headerView.findViewById(com.jalrarex.chufaba.R.id.check_icon);
            place_name_text.setText(destinationInfo.place_name_cn);
            place_name_en_text.setText(destinationInfo.place_name_en);
            // Selection is recomputed from the activity before the card style is chosen, so an old
            // isSelected value on the bean is never shown.
            initItemStatus(destinationInfo);
            if (destinationInfo.isSelected) {
                check_icon.setVisibility(View.VISIBLE);
                place_desc_text.setVisibility(View.VISIBLE);
                country_layout.setBackgroundResource(R.drawable.item_place_selected_bg);
            } else {
                check_icon.setVisibility(View.INVISIBLE);
                place_desc_text.setVisibility(View.GONE);
                country_layout.setBackgroundResource(R.drawable.item_place_unselected_bg);
            }
            image.displayImage(destinationInfo.place_img);
            image.setVisibility(View.VISIBLE);
            tips_text.setVisibility(View.VISIBLE);
            country_layout.setVisibility(View.VISIBLE);
            country_layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    cityItemClicked(destinationInfo);
                }
            });
        } else {
            image.setVisibility(View.GONE);
            tips_text.setVisibility(View.GONE);
            country_layout.setVisibility(View.GONE);
        }
        if (gridView.getHeaderViewCount() == 0) {
            gridView.addHeaderView(headerView);
        }
    }

    /**
     * 初始化item数据状态
     */
    private void initItemStatus(DestinationBean.DestinationItemBean destinationItemBean) {

        // Resets the flag, then marks the item selected only if the activity's selected places
        // hold an entry with both the same place_id and the same place_name_cn. Without a
        // choose_destination_layout, every item shows as unselected.
        destinationItemBean.isSelected = false;
        ChooseDestinationLayout choose_destination_layout = destinationActivity.choose_destination_layout;
        if (choose_destination_layout!=null) {
            if (choose_destination_layout.getSelectedPlaces().size() > 0) {
                for (DestinationBean.DestinationItemBean destinationItem : choose_destination_layout.getSelectedPlaces()) {
                    if (destinationItemBean.place_id.equals(destinationItem.place_id) && destinationItemBean.place_name_cn.equals(destinationItem.place_name_cn)) {
                        destinationItemBean.isSelected = true;
                        return;
                    }
                }

            }
        }

    }

    /**
     * Status codes passed to the activity's fragmentNotifyDataSetChanged to say whether a place
     * was selected or unselected.
     */
    private final int SELECT = 0, UNSELECT = 1, DEFAULT = 2;

    /**
     * Toggles the item, copies the change into the activity's selected places, then tells the
     * activity which place changed and in which direction. If the activity has no
     * choose_destination_layout, only the bean flag flips, and the next bind resets it through
     * initItemStatus.
     */
    private void cityItemClicked(DestinationBean.DestinationItemBean destinationItemBean) {
        destinationItemBean.isSelected = !destinationItemBean.isSelected;
        int status = destinationItemBean.isSelected ? SELECT : UNSELECT;
        if(destinationActivity.choose_destination_layout!=null){
            if (destinationItemBean.isSelected) {
                destinationActivity.choose_destination_layout.updateSelectedPlaces(destinationItemBean, true);
            } else {
                destinationActivity.choose_destination_layout.updateSelectedPlaces(destinationItemBean, false);
            }
            destinationActivity.fragmentNotifyDataSetChanged(null, destinationItemBean.place_id, destinationItemBean.place_name_cn,status);
        }

    }

    /**
     * Binds the country list once and keeps the adapter in the list view's tag, so later calls
     * only swap in the current countryList. The click listener is set again on every call, holding
     * that adapter.
     */
    public void setCountryAdapter() {
        BaseCommonAdapter countryAdapter = (BaseCommonAdapter) country_list_view.getTag();
        if (countryAdapter == null && mContext!=null) {
            countryAdapter = new BaseCommonAdapter<DestinationInfoListBean.DestItemBean>(mContext, countryList, R.layout.znm_item_country_layout) {
                @Override
                public void convert(BaseViewHolder paramViewHolder, DestinationInfoListBean.DestItemBean paramT) {
                    paramViewHolder.setText(R.id.country_number, "  /" + ConvertUtils.stringToInt(paramT.city_count), true);
                    // The name width can only be measured after layout, so it is set in a posted
                    // runnable as row width minus number width minus 6dp. For example, a 360 px
                    // row, a 60 px number and 6dp at density 2 (12 px) leave 288 px for the name.
                    paramViewHolder.getView(R.id.country_number).post(new Runnable() {
                        @Override
                        public void run() {
                            int width = paramViewHolder.getConvertView().getWidth();
                            int number_width = paramViewHolder.getView(R.id.country_number).getWidth();
                            TextView country_name = (TextView) paramViewHolder.getView(R.id.country_name);
                            country_name.setMaxWidth(width - (number_width + AndroidPlatformUtil.dpToPx(6, mContext)));
                            country_name.setText(paramT.place_name_cn);
                        }
                    });
                    TextView country_bottom_line = (TextView) paramViewHolder.getView(R.id.country_bottom_line);
                    // A selected row shows the country name again on the bottom-line view and uses
                    // the darker text colours.
                    if (paramT.isSelected) {
                        paramViewHolder.setText(R.id.country_bottom_line, paramT.place_name_cn, true);
                        country_bottom_line.setVisibility(View.VISIBLE);
                        paramViewHolder.setTextColor(R.id.country_name, mContext.getResources().getColor(R.color.gray_33c));
                        paramViewHolder.setTextColor(R.id.country_number, mContext.getResources().getColor(R.color.gray_33c));
                    } else {
                        country_bottom_line.setVisibility(View.GONE);
                        paramViewHolder.setTextColor(R.id.country_name, mContext.getResources().getColor(R.color.gray_40484d));
                        paramViewHolder.setTextColor(R.id.country_number, mContext.getResources().getColor(R.color.b2));

                    }
                }
            };
            country_list_view.setTag(countryAdapter);
            country_list_view.setAdapter(countryAdapter);
        } else {
            countryAdapter.updateItems(countryList);
        }
        final BaseCommonAdapter finalCountryAdapter = countryAdapter;
        country_list_view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                if (!ListUtils.isEmpty(countryList)) {
                    // Clicking the current row only re-saves the position. A new row becomes the
                    // only selected country, and the request resumes at the last page cached for
                    // it, or page 1 if it was never loaded; a country with pages 1 and 2 cached
                    // requests page 2 again.
                    if (country_position != position) {
                        for (DestinationInfoListBean.DestItemBean country : countryList) {
                            country.isSelected = false;
                        }
                        countryList.get(position).isSelected = true;
                        finalCountryAdapter.notifyDataSetChanged();
                        place_id = countryList.get(position).place_id;
                        if (cityPlaceIds.containsKey(place_id)) {
                            cityIndex = cityPlaceIds.get(place_id);
                        } else {
                            cityIndex = 1;
                        }
                        // Makes the next rebind scroll the grid back to its top.
                        isScrollLoaded = true;
                        RequestCityData();
                    }
                    country_position = position;
                }

            }
        });

    }

    /**
     * Message 1 ends a pending pull-up refresh before rebinding the grid; any other message only
     * rebinds.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1) {
                city_grid_view.onRefreshComplete();
                setCityAdapter();
            } else {
                setCityAdapter();
            }
        }
    };

    /**
     * Rebinds the grid for the current place_id from cityMap. While that country has no cached
     * cities it does nothing, so the grid keeps its earlier content.
     */
    public void setCityAdapter() {
        if (cityMap == null || cityMap.size() <= 0) {
            return;
        }
        List<DestinationBean.DestinationItemBean> cityList = cityMap.get(place_id);
        if (ListUtils.isEmpty(cityList)) {
            return;
        }

        // The first cached item feeds the header. When it is the all-area entry, subList cuts it
        // off the grid's list, so grid items start at the first real city.
        DestinationBean.DestinationItemBean all_area_item = cityList.get(0);
        addHeaderView((HeaderGridView) city_grid_view.getRefreshableView(), all_area_item);

        if ("1".equals(all_area_item.all_area)) {
            cityList = cityList.subList(1, cityList.size());
        }
        // The adapter is created once and kept in the view's tag; later calls only replace its
        // items.
        BaseCommonAdapter cityadapter = (BaseCommonAdapter) city_grid_view.getTag();
        if (cityadapter == null  && mContext!=null) {
            cityadapter = new BaseCommonAdapter<DestinationBean.DestinationItemBean>(mContext, cityList, R.layout.item_select_destination_city) {
                @Override
                public void convert(BaseViewHolder paramViewHolder, DestinationBean.DestinationItemBean paramT) {
                    ((NetworkImageView) paramViewHolder.getView(R.id.city_icon)).displayImage(paramT.place_img, true);
                    paramViewHolder.setText(R.id.city_name_cn, paramT.place_name_cn, true);
                    paramViewHolder.setText(R.id.city_name_en, paramT.place_name_en);
                    ChufabaApplication.setFontApe((TextView) paramViewHolder.getView(R.id.city_name_en));
                    initItemStatus(paramT);
                    if (paramT.isSelected) {//被选中 显示icon和选中的背景色
                        paramViewHolder.setVisible(R.id.city_icon_ok, true);
                        paramViewHolder.setBackgroundRes(R.id.select_city_root_layout, R.drawable.select_city_bg);
                    } else {
                        paramViewHolder.setVisible(R.id.city_icon_ok, false);
                        paramViewHolder.setBackgroundRes(R.id.select_city_root_layout, R.drawable.item_place_unselected_bg);
                    }
                }
            };
            city_grid_view.setTag(cityadapter);
            city_grid_view.setAdapter(cityadapter);
        } else {
            cityadapter.updateItems(cityList);
        }
        // The scroll is posted so that it runs after the new items are laid out.
        if (isScrollLoaded) {
            city_grid_view.post(new Runnable() {
                @Override
                public void run() {
                    ((HeaderGridView) city_grid_view.getRefreshableView()).setSelection(0);
                    isScrollLoaded = false;
                }
            });

        }
        // The listener is replaced on every rebind, so it always reads from the list just bound.
        final List<DestinationBean.DestinationItemBean> finalCityList = cityList;
        city_grid_view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                // The row id is used as the index into finalCityList, which already leaves out the
                // all-area entry; negative ids are ignored.
                if (l >= 0) {
                    if (!ListUtils.isEmpty(finalCityList)) {
                        DestinationBean.DestinationItemBean destinationItemBean = finalCityList.get((int) l);
                        cityItemClicked(destinationItemBean);
                    }
                }
            }
        });
    }

    /**
     * Public hook that redraws the grid, so every cell reads its selection again through
     * initItemStatus.
     */
    public void notifyDataSetChanged() {
        setCityAdapter();
    }

    /**
     * True when there is no host activity or it is finishing; used to skip the automatic load and
     * to choose the request form.
     */
    public boolean isFinished() {
        return destinationActivity == null || destinationActivity.isFinishing();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops pending refresh-complete and rebind messages so they are not handled after the
        // fragment is gone.
        handler.removeCallbacksAndMessages(null);
    }
}
