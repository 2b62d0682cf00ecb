/*
 * Lets the user pick a city of a given country, hands it back to the calling activity with result
 * code 1, then finishes that activity. loadData reads the country id and the fromCountryPager flag
 * from the intent and fetches the grouped city list. The outcome goes through notifyLoadFinish,
 * after which the base class inflates the layout and calls getViews and initFragment. initFragment
 * flattens the groups into one list with a label row before each group and fills the side letter
 * index. Unless fromCountryPager is set, it also locates the device once and resolves that city's
 * id with a second query. The flag further decides whether a located-city header sits at row 0,
 * which shifts every row-to-index mapping by one.
 */
package com.jalrarex.chufaba.moudles.custom.fragment;

import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.app.ChufabaApplication;
import com.jalrarex.chufaba.app.MapLocationManager;
import com.jalrarex.chufaba.model.VO.PositionVO;
import com.jalrarex.chufaba.moudles.custom.adapter.BaseCommonAdapter;
import com.jalrarex.chufaba.moudles.custom.adapter.BaseViewHolder;
import com.jalrarex.chufaba.moudles.custom.model.InlandCityBean;
import com.jalrarex.chufaba.moudles.custom.model.SearchCityBean;
import com.jalrarex.chufaba.moudles.custom.protocol.BaseHttpQuery;
import com.jalrarex.chufaba.moudles.custom.protocol.ServerConfig;
import com.jalrarex.chufaba.moudles.custom.protocol.ZnmHttpQuery;
import com.jalrarex.common.utils.AndroidPlatformUtil;
import com.jalrarex.common.utils.ListUtils;

import java.util.ArrayList;
import java.util.List;

public class ChooseCityListFragment extends BaseProgressFragment {

    private TextView locateCityText, continentNameText;
    private ListView cityList;
    private ListView alphaList;
    /**
     * Groups as returned by the server; null until a query returns code 1.
     */
    private List<InlandCityBean.InlandCityItemBean> cityListData;
    /**
     * Flattened rows: each group's label row, whose place_id is "-1", followed by its cities, each
     * tagged with the group label for the floating header.
     */
    private List<InlandCityBean.CityItemBean> allCityList = new ArrayList<>();
    /**
     * One entry per group, in server order, shown in the side index; a group's index here is its
     * position in cityListData.
     */
    private List<String> cityAlphaList = new ArrayList<>();
    /**
     * City count of each group that has cities; groups without cities add nothing.
     */
    private List<Integer> sameAlphaOfCountList = new ArrayList<>();
    /**
     * Read from the intent in loadData, which runs in onCreateView and so before getViews reads
     * it.
     */
    private boolean fromCountryPager;

    private String countryId, countryName;
    private String currentCityName, currentCityId;

    private int cityNameColor, alphaColor, headerViewHeight;

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_city_list_layout;
    }

    @Override
    protected void getViews() {
        continentNameText = (TextView) mContentView.findViewById(R.id.continent_name_text);
        cityList = (ListView) mContentView.findViewById(R.id.city_list);
        alphaList = (ListView) mContentView.findViewById(R.id.alpha_list);
        // The located-city header is added before initFragment sets the adapter, the order
        // ListView needs on older platform versions.
        if (!fromCountryPager) {
            // Inflated with no parent; it holds the located-city text, which the location callback
            // fills.
            View headerView = LayoutInflater.from(mContext).inflate(R.layout.header_inland_city_layout, null);
            locateCityText = (TextView) headerView.findViewById(R.id.locate_city_text);
            cityList.addHeaderView(headerView);
        }
    }

    @Override
    protected void initFragment() {
        // countryName comes from the intent here, while countryId is read in loadData;
        // getCurrentCityId can later replace both.
        countryName = mContext.getIntent().getStringExtra("countryName");
        cityNameColor = mContext.getResources().getColor(R.color.b1);
        alphaColor = mContext.getResources().getColor(R.color.b2);
        headerViewHeight = AndroidPlatformUtil.dpToPx(84, mContext);
        // Example: groups A{x, y} and B{} give allCityList [label A, x, y, label B], cityAlphaList
        // [A, B] and counts [2].
        if (cityListData != null && cityListData.size() > 0) {
            for (int i = 0; i < cityListData.size(); i++) {
                cityAlphaList.add(cityListData.get(i).label);
                allCityList.add(new InlandCityBean.CityItemBean("-1",cityListData.get(i).label,cityListData.get(i).label));
                if(!ListUtils.isEmpty(cityListData.get(i).list)){
                    for (InlandCityBean.CityItemBean bean : cityListData.get(i).list) {
                        allCityList.add(new InlandCityBean.CityItemBean(bean.place_id,bean.place_name,cityListData.get(i).label));
                    }
                    // Counts are recorded only for non-empty groups, so positions here do not line
                    // up with cityAlphaList when a group is empty.
                    sameAlphaOfCountList.add(cityListData.get(i).list.size());
                }
            }
        }
        setCityListAdapter();
        // The side index and its fixed top entry appear only when at least one group was loaded;
        // that top entry does not shift the positions AlphaAdapter receives.
        if (cityAlphaList.size() > 0) {
            TextView alphaText = new TextView(mContext);
            alphaText.setHeight(AndroidPlatformUtil.dpToPx(18, mContext));
            alphaText.setText("定位");
            alphaText.setTextColor(mContext.getResources().getColor(R.color.z1));
            alphaText.setTextSize(11);
            alphaText.setGravity(Gravity.CENTER);
            alphaList.addHeaderView(alphaText);
            AlphaAdapter adapter = new AlphaAdapter();
            alphaList.setAdapter(adapter);
        }
        if (!fromCountryPager) {
            // The located name is shown at once, but the row cannot be chosen until
            // getCurrentCityId has stored an id.
            ChufabaApplication.getMapLocationManager().requestLocationOnce(new MapLocationManager.LocationChangeCallBack() {
                @Override
                public void onLocationChange(PositionVO mLocationInfo) {
                    Log.i("out", "===========onLocationChange " + mLocationInfo.cityName);
                    // The located city name is kept and used as the search key for its id.
                    currentCityName = mLocationInfo.cityName;
                    locateCityText.setText(currentCityName);
                    getCurrentCityId(currentCityName);
                }

                @Override
                public void onLocateFail() {
                    Log.i("out", "===========onLocateFail");
                }
            });
            locateCityText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // currentCityId is set only by a successful getCurrentCityId, so taps before
                    // or without it do nothing.
                    if (!TextUtils.isEmpty(currentCityName) && !TextUtils.isEmpty(currentCityId)) {
                        Intent intent = new Intent();
                        intent.putExtra("cityId", currentCityId);
                        intent.putExtra("countryId", countryId);
                        intent.putExtra("cityName", currentCityName);
                        intent.putExtra("countryName", countryName);
                        mContext.setResult(1, intent);
                        mContext.finish();
                    }
                }
            });
        }
        cityList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The id is used directly as the index into allCityList; the header row reports a
                // negative id and is skipped, and label rows are skipped by their "-1" place_id.
                if (!fromCountryPager) {
                    if (id >= 0 && !"-1".equals(allCityList.get((int) id).place_id)) {
                        Intent intent = new Intent();
                        intent.putExtra("cityId", allCityList.get((int) id).place_id);
                        intent.putExtra("cityName", allCityList.get((int) id).place_name);
                        intent.putExtra("countryId", countryId);
                        intent.putExtra("countryName", countryName);
                        mContext.setResult(1, intent);
                        mContext.finish();
                    }
                } else {
                    // No header exists in this mode, so only label rows need skipping.
                    if (!"-1".equals(allCityList.get((int) id).place_id)) {
                        Intent intent = new Intent();
                        intent.putExtra("cityId", allCityList.get((int) id).place_id);
                        intent.putExtra("cityName", allCityList.get((int) id).place_name);
                        intent.putExtra("countryId", countryId);
                        intent.putExtra("countryName", countryName);
                        mContext.setResult(1, intent);
                        mContext.finish();
                    }
                }
            }
        });
        cityList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // With the header, row p maps to allCityList[p - 1]; without it, to allCityList[p].
                // The floating text shows the group label of the first visible row once the list
                // has scrolled past row 0.
                if (getScrollY() >= 0 && firstVisibleItem > 0) {
                    continentNameText.setVisibility(View.VISIBLE);
                    continentNameText.setText(allCityList.get(fromCountryPager ? firstVisibleItem : firstVisibleItem - 1).label);
                } else {
                    continentNameText.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Estimates the scroll offset from the second visible child: its height times the first
     * visible position, minus its top. Example: position 3, top -10, height 50 gives 160. Returns
     * 0 when fewer than two rows are visible.
     */
    public int getScrollY() {
        View c = cityList.getChildAt(1);
        if (c == null) {
            return 0;
        }
        int firstVisiblePosition = cityList.getFirstVisiblePosition();
        int top = c.getTop();
        return -top + firstVisiblePosition * c.getHeight();
    }

    @Override
    protected void loadData() {
        super.loadData();

        // Both extras are read here rather than in initFragment because the base class calls
        // loadData from onCreateView, before getViews needs the flag.
        countryId = mContext.getIntent().getStringExtra("countryId");
        fromCountryPager = mContext.getIntent().getBooleanExtra("fromCountryPager", false);

        // Results arrive in callbacks and are handed to the base handler rather than touching
        // views here.
        new ZnmHttpQuery<>(mContext, InlandCityBean.class, new BaseHttpQuery.OnQueryFinishListener<InlandCityBean>() {
            @Override
            public void onFinish(InlandCityBean result) {
                // Without fromCountryPager the content is always shown, even on error or a code
                // other than 1, so the located-city header stays usable with an empty list; with
                // it, failures show the empty panel.
                if (!fromCountryPager) {
                    if (result.code == 1) {
                        cityListData = result.data;
                    }
                    notifyLoadFinish(MSG_LOAD_FINISH);
                } else {
                    if (result.code == 1) {
                        cityListData = result.data;
                        notifyLoadFinish(MSG_LOAD_FINISH);
                    } else {
                        notifyLoadFinish(MSG_LOAD_EMPTY);
                    }
                }
            }

            @Override
            public void onError(int status, String msg) {
                if (!fromCountryPager) {
                    notifyLoadFinish(MSG_LOAD_FINISH);
                } else {
                    notifyLoadFinish(MSG_LOAD_EMPTY);
                }
            }
        }).doGetQuery(ServerConfig.urlWithSuffix(String.format(ServerConfig.INLADN_CITY_LIST, countryId)));
    }

    private void getCurrentCityId(String cityName) {
        new ZnmHttpQuery<>(mContext, SearchCityBean.class, new BaseHttpQuery.OnQueryFinishListener<SearchCityBean>() {
            @Override
            public void onFinish(SearchCityBean bean) {
                // On success this overwrites countryId and countryName with the located city's
                // country, so later list taps also report that country.
                if (bean.code == 1 && bean.data != null) {
                    currentCityId = bean.data.place_id;
                    currentCityName = bean.data.place_name;
                    countryId = bean.data.country_id;
                    countryName = bean.data.country_name;
                }
            }

            @Override
            public void onError(int status, String message) {

            }
        }).doGetQuery(ServerConfig.urlWithSuffix(String.format("tripapi/onePlace?key=%s", cityName)));
    }

    private void setCityListAdapter() {
        BaseCommonAdapter<InlandCityBean.CityItemBean> adapter = new BaseCommonAdapter<InlandCityBean.CityItemBean>(mContext, allCityList, R.layout.item_city_layout) {
            @Override
            public void convert(BaseViewHolder helper, InlandCityBean.CityItemBean item) {
                TextView cityName = (TextView) helper.getView(R.id.city_name_text);
                LinearLayout rootLayout = (LinearLayout) helper.getView(com.jalrarex.chufaba.R.id.root_layout);
                cityName.setText(item.place_name);
                ViewGroup.LayoutParams nameLp = cityName.getLayoutParams();
                ViewGroup.LayoutParams rootLp = rootLayout.getLayoutParams();
                // Both branches set the same properties, so a row's style never depends on what
                // its view showed before. Heights are converted from dp, and then 2 px are added
                // for the root.
                if ("-1".equals(item.place_id)) {
                    cityName.setTextSize(14);
                    cityName.setTextColor(alphaColor);
                    nameLp.height = AndroidPlatformUtil.dpToPx(32, mContext);
                    rootLp.height = nameLp.height + 2;
                    rootLayout.setBackgroundColor(mContext.getResources().getColor(R.color.choose_city_bg));
                } else {
                    cityName.setTextSize(16);
                    cityName.setTextColor(cityNameColor);
                    nameLp.height = AndroidPlatformUtil.dpToPx(48, mContext);
                    rootLp.height = nameLp.height + 2;
                    rootLayout.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.common_white_bg));
                }
                cityName.setLayoutParams(nameLp);
                rootLayout.setLayoutParams(rootLp);
            }
        };
        cityList.setAdapter(adapter);
    }

    /**
     * Side letter index over cityAlphaList; it builds a new view on each call and wires each
     * letter to scroll the city list to that group's label row.
     */
    private class AlphaAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return cityAlphaList.size();
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public String getItem(int position) {
            return cityAlphaList.get(position);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            TextView alphaText = new TextView(mContext);
            alphaText.setHeight(AndroidPlatformUtil.dpToPx(16, mContext));
            alphaText.setText(getItem(position));
            alphaText.setTextColor(mContext.getResources().getColor(R.color.z1));
            alphaText.setTextSize(11);
            alphaText.setGravity(Gravity.CENTER);
            alphaText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int firstVisibleIndex = 0;
                    // The offset counts one label row plus the cities of each earlier group, plus
                    // one when the located-city header is present. Example: groups A{x,y} and B{z},
                    // tapping the third letter gives 5, or 6 with the header.
                    for (int i = 0; i < position; i++) {
                        firstVisibleIndex += 1;
                        if (!ListUtils.isEmpty(cityListData.get(i).list)) {
                            firstVisibleIndex += cityListData.get(i).list.size();
                        }
                    }
                    // setSelection takes list positions, which count the located-city header when
                    // it exists.
                    if (!fromCountryPager) {
                        cityList.setSelection(firstVisibleIndex + 1);
                    } else {
                        cityList.setSelection(firstVisibleIndex);
                    }
                }
            });
            return alphaText;
        }

    }

}
