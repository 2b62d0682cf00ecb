/*
 * Shows a list of countries grouped under continent title rows and lets the user pick one.
 * loadData fetches the country list over HTTP and keeps the continents in countryListData.
 * initFragment then flattens them into allContryList, one title row per continent followed by its
 * countries, and hands that list to the adapter. A pinned label above the list shows the continent
 * of the topmost visible row as the user scrolls. With the fromPassenger extra, a locate header
 * row is added, and picking a country finishes the activity with its id and name in the result;
 * otherwise picking opens the city list for that country.
 */
package com.jalrarex.chufaba.moudles.custom.fragment;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.moudles.custom.activity.ChooseCityListActivity;
import com.jalrarex.chufaba.moudles.custom.adapter.BaseCommonAdapter;
import com.jalrarex.chufaba.moudles.custom.adapter.BaseViewHolder;
import com.jalrarex.chufaba.moudles.custom.model.AbroadCountryBean;
import com.jalrarex.chufaba.moudles.custom.protocol.BaseHttpQuery;
import com.jalrarex.chufaba.moudles.custom.protocol.ServerConfig;
import com.jalrarex.chufaba.moudles.custom.protocol.ZnmHttpQuery;
import com.jalrarex.chufaba.moudles.custom.view.NoResilienceListView;
import com.jalrarex.common.utils.AndroidPlatformUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * description： 选择国家，按大洲分组显示
 */
public class ChooseCountryListFragment extends BaseProgressFragment {

    private TextView continentNameText;
    private NoResilienceListView countryList;

    private boolean fromPassenger;

    private TextView locateCountryText;
    private TextView locateCountryTitleText;

    /**
     * Continents as returned by the server; stays null when the request fails or code is not 1,
     * which leaves the flattened list empty.
     */
    private List<AbroadCountryBean.AbroadCountryItemBean> countryListData;
    /**
     * Flat rows fed to both the adapter and the scroll label: continent title rows with place_id
     * "-1", each followed by that continent's countries.
     */
    private List<AbroadCountryBean.CountryItemBean> allContryList = new ArrayList<>();
    /**
     * Scratch reference to the current continent's country list while flattening.
     */
    private ArrayList<AbroadCountryBean.CountryItemBean> tempList;

    // 国家名颜色
    private int countryNameColor;
    // 大洲名颜色
    private int continentNameColor;

    /**
     * Read by the locate header's click handler, which does nothing unless both id and name are
     * non-empty.
     */
    private String currentCountryId;
    private String currentCountryName;

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_choose_country_list_layout;
    }

    @Override
    protected void getViews() {
        countryList = (NoResilienceListView) mContentView.findViewById(R.id.city_list);
        continentNameText = (TextView) mContentView.findViewById(R.id.continent_name_text);

        // The header is added only in passenger mode, which shifts every data row down one list
        // position; onScroll accounts for that offset.
        if (fromPassenger) {
            // 定位国家
            View headerView = LayoutInflater.from(mContext).inflate(R.layout.header_inland_city_layout, null);

            locateCountryText = (TextView) headerView.findViewById(R.id.locate_city_text);
            locateCountryTitleText = (TextView) headerView.findViewById(R.id.locate_city_title_text);
            locateCountryTitleText.setText("\u5b9a\u4f4d\u56fd\u5bb6");

            countryList.addHeaderView(headerView);

            locateCountryText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!TextUtils.isEmpty(currentCountryName) && !TextUtils.isEmpty(currentCountryId)) {
                        Intent intent = new Intent();
                        intent.putExtra("countryId", currentCountryId);
                        intent.putExtra("countryName", currentCountryName);

                        // Sends back the same countryId/countryName extras, under RESULT_CANCELED,
                        // as a country row click does in passenger mode.
                        mContext.setResult(Activity.RESULT_CANCELED, intent);
                        mContext.finish();
                    }
                }
            });
        }
    }

    @Override
    protected void initFragment() {
        countryNameColor = mContext.getResources().getColor(R.color.b1);
        continentNameColor = mContext.getResources().getColor(R.color.b2);

        // Flattening example: Asia with two countries and Europe with one gives five rows: Asia
        // title, two countries, Europe title, one country. Every row carries its continent's name
        // in continent_name.
        if (countryListData != null && countryListData.size() > 0) {
            for (int i = 0; i < countryListData.size(); i++) {
                // Title rows use the continent name as both display name and continent_name, so
                // the scroll label is right whether a title or a country row is on top.
                allContryList.add(new AbroadCountryBean.CountryItemBean("-1", countryListData.get(i).name, countryListData.get(i).name));
                tempList = countryListData.get(i).area;
                if (tempList != null) {
                    for (int j = 0; j < tempList.size(); j++) {
                        allContryList.add(new AbroadCountryBean.CountryItemBean(tempList.get(j).place_id, tempList.get(j).place_name_cn, countryListData.get(i).name));
                    }
                }
            }
        }
        setCountryAdapter();
        // When the list is non-empty its first row is a continent title, so this sets the pinned
        // label before any scroll happens.
        if (!allContryList.isEmpty()) {
            continentNameText.setText(allContryList.get(0).place_name_cn);
        }

        countryList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (fromPassenger) {
                    // Position 0 is the header, so list position p maps to allContryList index
                    // p-1. For example, firstVisibleItem 3 shows the continent of row 2. While the
                    // header is visible, the label is hidden.
                    if (firstVisibleItem > 0) {
                        continentNameText.setVisibility(View.VISIBLE);
                        continentNameText.setText(allContryList.get(firstVisibleItem - 1).continent_name);
                    } else {
                        continentNameText.setVisibility(View.GONE);
                    }
                } else if (!allContryList.isEmpty()) {
                    continentNameText.setText(allContryList.get(firstVisibleItem).continent_name);
                }
            }
        });
    }

    @Override
    protected void loadData() {
        super.loadData();
        // Taken from the launching intent, default false; it decides the header, what a pick does,
        // and how a failed load is reported.
        fromPassenger = mContext.getIntent().getBooleanExtra("fromPassenger", false);

        new ZnmHttpQuery<AbroadCountryBean>(mContext, AbroadCountryBean.class, new BaseHttpQuery.OnQueryFinishListener<AbroadCountryBean>() {
            @Override
            public void onFinish(AbroadCountryBean abroadCity) {
                // Passenger mode reports MSG_LOAD_FINISH even when code is not 1, the same as on success, so
                // the page still shows its locate header with no countries. Other callers get MSG_LOAD_EMPTY
                // on failure.
                if (fromPassenger) {
                    if (abroadCity.code == 1) {
                        countryListData = abroadCity.data;
                    }
                    notifyLoadFinish(MSG_LOAD_FINISH);
                } else {
                    if (abroadCity.code == 1) {
                        countryListData = abroadCity.data;
                        notifyLoadFinish(MSG_LOAD_FINISH);
                    } else {
                        notifyLoadFinish(MSG_LOAD_EMPTY);
                    }
                }
            }

            @Override
            public void onError(int code, String msg) {
                if (fromPassenger) {
                    notifyLoadFinish(MSG_LOAD_FINISH);
                } else {
                    notifyLoadFinish(MSG_LOAD_EMPTY);
                }
            }
        }).doGetQuery(ServerConfig.urlWithSuffix(String.format(ServerConfig.ABROAD_COUNTRY_LIST)));
    }

    /**
     * Stores in currentCountryId the place_id of the first row whose place_name_cn equals the
     * given name, continent title rows included. With no match the field keeps its old value.
     */
    private void getCurrentCountryId(String currentCountryName) {
        for (int i = 0; i < allContryList.size(); i++) {
            if (currentCountryName.equals(allContryList.get(i).place_name_cn)) {
                currentCountryId = allContryList.get(i).place_id;
                break;
            }
        }
    }

    private void setCountryAdapter() {
        // Row views are recycled, so each branch sets text size, color, heights and background
        // every time instead of relying on layout defaults.
        BaseCommonAdapter<AbroadCountryBean.CountryItemBean> countryBeanBaseCommonAdapter = new BaseCommonAdapter<AbroadCountryBean.CountryItemBean>(mContext, allContryList, R.layout.item_city_layout) {
            @Override
            public void convert(BaseViewHolder holder, final AbroadCountryBean.CountryItemBean item) {
                final TextView cityNameText = (TextView) holder.getView(R.id.city_name_text);
                final LinearLayout rootLayout = (LinearLayout) holder.getView(com.jalrarex.chufaba.R.id.root_layout);
                cityNameText.setText(item.place_name_cn);

                ViewGroup.LayoutParams contentLayoutParams = cityNameText.getLayoutParams();
                ViewGroup.LayoutParams rootLayoutParams = rootLayout.getLayoutParams();

                // place_id 为 "-1" 的是大洲标题行
                if ("-1".equals(item.place_id)) {
                    cityNameText.setTextSize(14);
                    cityNameText.setTextColor(continentNameColor);
                    contentLayoutParams.height = AndroidPlatformUtil.dpToPx(32, mContext);
                    // The root is kept 2 pixels taller than the text view in both branches.
                    rootLayoutParams.height = contentLayoutParams.height + 2;
                    // Turning clickable off stops a listener left over from a recycled country row
                    // from firing on a title row.
                    rootLayout.setClickable(false);
                    rootLayout.setBackgroundColor(mContext.getResources().getColor(R.color.choose_city_bg));
                } else {
                    cityNameText.setTextSize(16);
                    cityNameText.setTextColor(countryNameColor);
                    contentLayoutParams.height = AndroidPlatformUtil.dpToPx(48, mContext);
                    rootLayoutParams.height = contentLayoutParams.height + 2;
                    rootLayout.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.common_white_bg));
                    // setOnClickListener makes the row clickable again after a title row had
                    // turned that off.
                    rootLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (fromPassenger) {
                                Intent intent = new Intent();
                                intent.putExtra("countryId", item.place_id);
                                intent.putExtra("countryName", item.place_name_cn);
                                ((Activity) mContext).setResult(Activity.RESULT_CANCELED, intent);
                                ((Activity) mContext).finish();
                            } else {
                                // Outside passenger mode a pick opens the city list for this
                                // country instead of returning a result.
                                ChooseCityListActivity.enter(mContext, item.place_id, item.place_name_cn, true);
                            }
                        }
                    });
                }
                // Writing the changed params back makes the new heights take effect at the next
                // layout.
                cityNameText.setLayoutParams(contentLayoutParams);
                rootLayout.setLayoutParams(rootLayoutParams);
            }
        };

        countryList.setAdapter(countryBeanBaseCommonAdapter);
    }
}
