/*
 * Lets the user pick a location from two swipeable pages, a domestic city list and a foreign
 * country list, with two tab labels and a sliding underline above them. initActivity sets the
 * title, wires the ViewPager to CityAdapter, sizes the underline, and links tab clicks and page
 * swipes so the pager, tab colours and underline stay in step. setSelection only recolours the
 * labels, while the pager moves the page. When a returned result carries data, onActivityResult
 * copies the city and country extras into a new Intent, hands it back to the caller and closes
 * this screen.
 */
package com.jalrarex.chufaba.moudles.custom.activity;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.moudles.custom.fragment.ChooseCityListFragment;
import com.jalrarex.chufaba.moudles.custom.fragment.ChooseCountryListFragment;
import com.jalrarex.chufaba.moudles.custom.view.CommonNavigationBar;
import com.jalrarex.common.utils.AndroidPlatformUtil;

/**
 * 选择城市页面
 */
public class ChooseLocateCityActivity extends BaseActivity {

    private CommonNavigationBar navigationBar;

    private TextView inlandCityText;        //国内城市
    private TextView abroadCountryText;     //国外国家
    private TextView indicatorLine;         //下划线
    private ViewPager viewpager;

    /**
     * Number of tabs and pages; it sizes each tab to a share of the screen width and bounds
     * CityAdapter to positions 0 and 1.
     */
    private final int PAGER_COUNT = 2;

    /**
     * Pixel width of one tab, set in initActivity and reused on every scroll callback to place the
     * underline.
     */
    private int tabWidth;


    @Override
    protected int getLayoutResId() {
        return R.layout.activity_choose_locate_city_layout;
    }

    @Override
    protected void getViews() {
        navigationBar = (CommonNavigationBar) findViewById(com.jalrarex.chufaba.R.id.navigationBar);
        inlandCityText = (TextView) findViewById(R.id.inland_city_text);
        abroadCountryText = (TextView) findViewById(R.id.abroad_country_text);
        indicatorLine = (TextView) findViewById(R.id.indicator_line);
        viewpager = (ViewPager) findViewById(R.id.viewpager);
    }

    @Override
    protected void initActivity() {

        // An empty or missing title extra falls back to the default heading in the else branch.
        String title = getIntent().getStringExtra("title");

        if (!TextUtils.isEmpty(title)) {
            navigationBar.setTitle(title);
        }else{
            navigationBar.setTitle("所在城市");
        }

        navigationBar.hideBottomLine();

        viewpager.setAdapter(new CityAdapter());
        // The page-change listener is only added further down, so the starting tab colours are set
        // here by hand.
        viewpager.setCurrentItem(0);        //默认跳到第一页
        setSelection(0);

        LinearLayout.LayoutParams indicatorParams = (LinearLayout.LayoutParams) indicatorLine.getLayoutParams();
        // Example: on a 1080 px wide screen tabWidth is 540; the underline is then 540 px minus
        // 120 dp wide and starts 60 dp in, leaving 60 dp on each side of it within the first tab.
        tabWidth = AndroidPlatformUtil.getDeviceScreenWidth(this) / PAGER_COUNT;

        indicatorParams.width = tabWidth - AndroidPlatformUtil.dpToPx(120,this);

        indicatorParams.leftMargin = AndroidPlatformUtil.dpToPx(60,this);

        indicatorLine.setLayoutParams(indicatorParams);

        inlandCityText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Colours and page are both set on click; a page change also reaches
                // onPageSelected, which applies the same colours again.
                setSelection(0);
                viewpager.setCurrentItem(0);
            }
        });

        abroadCountryText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setSelection(1);
                viewpager.setCurrentItem(1);
            }
        });

        viewpager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) indicatorLine.getLayoutParams();
                // The underline follows the swipe: position plus positionOffset is the fractional
                // page, so halfway from page 0 to page 1 with a 540 px tab gives 0.5 × 540 = 270
                // px, plus the same 60 dp inset used at start.
                params.leftMargin = (int) (tabWidth * (position + positionOffset)) + AndroidPlatformUtil.dpToPx(60,ChooseLocateCityActivity.this);
                indicatorLine.setLayoutParams(params);
            }

            @Override
            public void onPageSelected(int position) {
                setSelection(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    /**
     * Position 0 highlights the domestic label with colour z1 and greys the other with b2; any
     * other value highlights the foreign label instead.
     */
    private void setSelection(int position) {
        if (position == 0) {    //国内城市
            inlandCityText.setTextColor(getResources().getColor(R.color.z1));
            abroadCountryText.setTextColor(getResources().getColor(R.color.b2));
        } else {   //国外国家
            inlandCityText.setTextColor(getResources().getColor(R.color.b2));
            abroadCountryText.setTextColor(getResources().getColor(R.color.z1));
        }
    }

    @Override
    protected void initData() {
        super.initData();

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Runs for any returned result that carries data, whatever its requestCode or resultCode;
        // a null data Intent leaves this screen open.
        if (data != null) {
            Intent intent = new Intent();
            intent.putExtra("cityId", data.getStringExtra("cityId"));
            intent.putExtra("cityName", data.getStringExtra("cityName"));
            intent.putExtra("countryId", data.getStringExtra("countryId"));
            intent.putExtra("countryName", data.getStringExtra("countryName"));
            // The caller receives the four extras under the RESULT_CANCELED code, not RESULT_OK.
            setResult(RESULT_CANCELED, intent);
            finish();
        }
    }


    /**
     * Builds a new fragment for a position when asked; FragmentPagerAdapter keeps created
     * fragments in the support FragmentManager, so getItem is normally not called again for a page
     * it already made.
     */
    private class CityAdapter extends FragmentPagerAdapter {

        public CityAdapter() {
            super(getSupportFragmentManager());
        }

        @Override
        public int getCount() {
            return PAGER_COUNT;
        }

        @Override
        public Fragment getItem(int position) {
            if(position == 0){
                return new ChooseCityListFragment();
            }else if(position == 1)
                return new ChooseCountryListFragment();

            // Not reached while getCount returns PAGER_COUNT, since positions are then only 0 or
            // 1.
            return null;
        }
    }
}
