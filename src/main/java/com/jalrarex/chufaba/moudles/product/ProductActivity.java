/*
 * Shows bookable products for the destinations passed in the launch intent, one tab per product
 * category, with a drop-down city list that filters the product pages. onCreate turns the address
 * extra into a location list, then initViews wires the list, the tabs and the pager and either
 * starts a product search or reuses products restored from saved state. The search result arrives
 * in onSuccess, which hands it to bindProducts to build one fragment per category. The expanded,
 * canToggle and selectedLocation fields are shared by the click, touch and animation callbacks
 * that open and close the city list.
 */
package com.jalrarex.chufaba.moudles.product;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.app.ChufabaApplication;
import com.jalrarex.chufaba.model.allProduct.AllProduct;
import com.jalrarex.chufaba.model.allProduct.Datum;
import com.jalrarex.chufaba.moudles.base.BaseActivity;
import com.jalrarex.chufaba.moudles.product.fragment.ProductFragment;
import com.jalrarex.chufaba.moudles.product.fragment.RecommendFragment;
import com.jalrarex.chufaba.util.DisplayUtil;
import com.jalrarex.common.base.BaseTask;
import com.jalrarex.common.base.HttpTask;
import com.jalrarex.common.base.SimpleListAdapter;
import com.jalrarex.common.wiget.SlidingTabLayout;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class ProductActivity extends BaseActivity {

    private ViewPager viewPager;
    private SlidingTabLayout tabLayout;
    private ListView locationList;
    private View line;
    private List<String> locations = new ArrayList<>();
    private boolean multipleLocations = true;
    private FragmentPagerAdapter pagerAdapter;
    private List<Fragment> fragments;
    private String address;
    private String pois;
    private AllProduct products;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.order_product);
        if (getIntent() != null && getIntent().hasExtra("address")) {
            address = getIntent().getStringExtra("address");
            // Strip the decorative dashes around the address and normalize the separators
            int i = "────·".length();
            i += 1;
            if (address != null) {
                if (address.startsWith("────") && address.endsWith("────")) {
                    address = address.substring(i, address.length() - i);
                }
                address = address.replaceAll("·", "、");
                address = address.replaceAll(" ", "");
            }
        }

        if (getIntent() != null && getIntent().hasExtra("pois")) {
            pois = getIntent().getStringExtra("pois");
        }

        // Restored state wins over the intent extras, so a recreated activity reuses the saved
        // products and skips the network request in initViews.
        if (savedInstanceState != null && savedInstanceState.containsKey("ProductActivity_products")) {
            products = savedInstanceState.getParcelable("ProductActivity_products");
        }

        if (savedInstanceState != null && savedInstanceState.containsKey("address")) {
            address = savedInstanceState.getString("address");
        }

        if (savedInstanceState != null && savedInstanceState.containsKey("pois")) {
            pois = savedInstanceState.getString("pois");
        }

        // The address was normalized above so that its parts are joined by this separator. For
        // example, a two-part address yields two parts plus the leading catch-all entry, giving
        // three list rows. A single part turns off the city drop-down behaviour.
        String[] split = address.split("、");
        if (split == null || split.length <= 1) {
            multipleLocations = false;
        }
        // Index 0 is the catch-all entry that selectedLocation highlights by default.
        locations.add("全部");
        for (String str : split) {
            locations.add(str);
        }
        setTitle("预订");

        initViews();
    }

    /**
     * Heights in pixels that the drop-down animates between. expandedHeight is lowered in
     * initViews to fit the number of rows.
     */
    int collapsedHeight = DisplayUtil.dpToPx(40.0F);
    int expandedHeight = DisplayUtil.dpToPx(248.0F);
    /**
     * True while the city list is open. The title click flips it right away, and the animation
     * start callbacks set it again.
     */
    private boolean expanded;
    private int selectedLocation = 0;

    private void initViews() {
        fragments = new ArrayList<>();
        if (multipleLocations) {
            // The drop-down container starts visible only when there is more than one city to
            // choose from.
            getViewById(R.id.line).setVisibility(View.VISIBLE);
        }
        viewPager = (ViewPager) getViewById(R.id.mview_pager);
        // Keeps up to three pages on each side alive, so fragments keep their filtered state while
        // the user swipes.
        viewPager.setOffscreenPageLimit(3);
        viewPager.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (canToggle) {
                    collapse();
                }
                return false;
            }
        });

        locationList = (ListView) getViewById(R.id.location_list);
        // The backing list passed in stays empty. getCount and getView read the locations field
        // directly instead.
        SimpleListAdapter adapter = new SimpleListAdapter<Object>(new ArrayList<Object>(), this,
                R.layout.product_choose_location_item) {

            @Override
            public int getCount() {
                return locations.size();
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View rootView = super.getView(position, convertView, parent);
                TextView textView = (TextView) findView(R.id.city, rootView);
                textView.setText(locations.get(position));
                // Only the row at selectedLocation shows its marker. INVISIBLE rather than GONE
                // keeps every row the same height.
                if (position == selectedLocation) {
                    rootView.findViewById(R.id.line).setVisibility(View.VISIBLE);
                } else {
                    rootView.findViewById(R.id.line).setVisibility(View.INVISIBLE);
                }
                return rootView;
            }
        };
        locationList.setAdapter(adapter);
        locationList.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(android.widget.AdapterView<?> parent, View view, int position, long id) {
                selectedLocation = position;
                adapter.notifyDataSetChanged();
                viewCache.setText(R.id.ac_title, "目的地：" + locations.get(position));
                selectedCity = locations.get(position);
                // Only ProductFragment pages receive the city filter. Recommendation pages keep
                // showing everything.
                for (Fragment fragment : fragments) {
                    if (fragment instanceof ProductFragment) {
                        ((ProductFragment) fragment).filterByCity(locations.get(position));
                    }
                }
            }
        });

        // Allows 42dp per row plus one extra row and 16dp padding, capped at the default expanded
        // height. With three locations this gives 42*4+16 = 184dp. With six it would be 310dp, so
        // the 248dp cap is used.
        int height = DisplayUtil.dpToPx(42.0F) * (locations.size() + 1) + DisplayUtil.dpToPx(16.0F);
        expandedHeight = expandedHeight < height ? expandedHeight : height;

        locationList.setVisibility(View.GONE);

        line = getViewById(R.id.line);
        getViewById(R.id.ac_title).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // canToggle is false from the moment an animation is requested until its start
                // callback runs, so taps in that 100ms window are ignored.
                if (canToggle) {
                    if (expanded) {
                        collapse();
                    } else {
                        expand();
                    }
                    expanded = !expanded;
                }
            }
        });

        getViewById(R.id.ac_title1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                collapse();
                expanded = false;
            }
        });

        tabLayout = (SlidingTabLayout) getViewById(R.id.sliding_tabs);
        tabLayout.setDistributeEvenly(true);
        tabLayout.setCustomTabView(R.layout.tab_indicator, android.R.id.text1);
        tabLayout.setSelectedIndicatorColors(getResources().getColor(R.color.common_green));
        onShowProgressBar();
        if (products == null) {
            try {
                // The address is URL-encoded here, but pois is appended as given.
                String url = String.format("https://api.chufaba.me/v2/products/search.json?destinations=%s",
                        URLEncoder.encode(address, "UTF-8"));
                if (!StringUtils.isEmpty(pois)) {
                    url += "&pois=" + pois;
                }
                // Request code 65536 is the value onSuccess switches on to recognise this
                // response.
                HttpTask httpTask = HttpTask.obtain(65536, "httpGet", AllProduct.class, taskListener, url);
                ChufabaApplication.app.addTask(httpTask);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            bindProducts();
        }

        if (multipleLocations) {
            tabLayout.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

                @Override
                public void onPageScrolled(int position, float ratio, int pixels) {
                }

                @Override
                public void onPageSelected(int position) {
                    // A page change always closes the drop-down first.
                    collapse();
                    Datum datum = datumAt(position);
                    // Pages with recommendations hide the drop-down container. The fade lasts
                    // 200ms, and the view is set GONE at 210ms so the fade has finished before the
                    // view leaves the layout.
                    if (datum.getRecommends() != null &&
                            datum.getRecommends().size() > 0 &&
                            line.getVisibility() == View.VISIBLE) {
                        final com.nineoldandroids.animation.ObjectAnimator animator = com.nineoldandroids.animation.ObjectAnimator.ofFloat(line, "alpha", new float[]{1f, 0f});
                        animator.setInterpolator(new DecelerateInterpolator());
                        animator.setDuration(200L);
                        animator.start();
                        line.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                line.setVisibility(View.GONE);
                            }
                        }, 210);
                    } else {
                        // Fade back in only if it was hidden, so switching between two product
                        // pages does not replay the animation.
                        if (line.getVisibility() == View.GONE) {
                            line.setVisibility(View.VISIBLE);
                            final com.nineoldandroids.animation.ObjectAnimator animator = com.nineoldandroids.animation.ObjectAnimator.ofFloat(line, "alpha", new float[]{0f, 1f});
                            animator.setInterpolator(new DecelerateInterpolator());
                            animator.setDuration(200L);
                            animator.start();
                        }
                    }
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                }
            });
        }
    }

    /**
     * Grows the line container from collapsedHeight to expandedHeight over 200ms, after a 100ms
     * start delay. Each animated value is written into the view's layout height.
     */
    private void expand() {
        if (!expanded) {
            canToggle = false;
            ValueAnimator animator = ValueAnimator.ofInt(collapsedHeight, expandedHeight).setDuration(200);
            animator.setStartDelay(100);
            animator.setDuration(200);
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    getViewById(R.id.ac_title).setVisibility(View.INVISIBLE);
                    getViewById(R.id.ac_title1).setVisibility(View.VISIBLE);
                    locationList.setVisibility(View.VISIBLE);
                    canToggle = true;
                    expanded = true;
                }
            });
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    ViewGroup.LayoutParams layoutParams = line.getLayoutParams();
                    layoutParams.height = (Integer) animation.getAnimatedValue();
                    line.setLayoutParams(layoutParams);
                }
            });
            animator.start();
        }
    }

    private boolean canToggle = true;

    /**
     * Returns false when there is nothing to close. Otherwise it starts the shrink animation and
     * returns true, because expanded is only cleared in the start callback after the 100ms delay.
     */
    public boolean collapse() {
        if (!expanded) return expanded;
        canToggle = false;
        ValueAnimator animator = ValueAnimator.ofInt(expandedHeight, collapsedHeight).setDuration(200);
        animator.setStartDelay(100);
        animator.setDuration(200);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                getViewById(R.id.ac_title).setVisibility(View.VISIBLE);
                getViewById(R.id.ac_title1).setVisibility(View.INVISIBLE);
                // The list is hidden at the start of the shrink, so only the container animates
                // down.
                locationList.setVisibility(View.GONE);
                canToggle = true;
                expanded = false;
            }
        });
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                ViewGroup.LayoutParams layoutParams = line.getLayoutParams();
                layoutParams.height = (Integer) animation.getAnimatedValue();
                line.setLayoutParams(layoutParams);
            }
        });
        animator.start();
        return expanded;
    }

	/**
	 * Null until the user picks a row in the city list. After that it holds the text of the chosen
	 * row, including the catch-all entry.
	 */
	private String selectedCity = null;

    private Datum datumAt(int position) {
        // Every page fragment gets its Datum under this key in bindProducts. This lookup depends
        // on that, and on position being within fragments.
        return (Datum) fragments.get(position).getArguments().getParcelable("ProductActivity_products");
    }

    private void bindProducts() {
        onDismissProgressBar();
        // Clearing first means a second response rebuilds the pages rather than appending to them.
        fragments.clear();
        if (products.getData().size() > 0) {
            for (Datum datum : products.getData()) {
                // A Datum with products becomes a ProductFragment appended in order. One that has
                // only recommendations becomes a RecommendFragment placed at the front. One that
                // has neither is skipped. Several recommendation entries therefore end up in
                // reverse order ahead of all product pages.
                if (datum == null) continue;
                if (datum.getProducts() != null && datum.getProducts().size() > 0) {
                    Fragment fragment = new ProductFragment();
                    Bundle bundle = new Bundle();
                    bundle.putParcelable("ProductActivity_products", datum);
                    fragment.setArguments(bundle);
                    fragments.add(fragment);
                } else if (datum.getRecommends() != null && datum.getRecommends().size() > 0) {
                    Fragment fragment = new RecommendFragment();
                    Bundle bundle = new Bundle();
                    bundle.putParcelable("ProductActivity_products", datum);
                    fragment.setArguments(bundle);
                    fragments.add(0, fragment);
                    // When a recommendation page exists it sits at index 0, which the pager shows
                    // first, so the drop-down starts hidden.
                    line.setVisibility(View.GONE);
                }
            }

            pagerAdapter = new FragmentPagerAdapter(getSupportFragmentManager()) {

                @Override
                public Fragment getItem(int position) {
                    return fragments.get(position);
                }

                @Override
                public int getCount() {
                    return fragments.size();
                }

                @Override
                public CharSequence getPageTitle(int position) {
                    // Positions past the end get an empty title instead of an index error.
                    return fragments.size() > position ? datumAt(position).getCategory() : "";
                }
            };
            viewPager.setAdapter(pagerAdapter);
            tabLayout.setViewPager(viewPager);
            // With at most one page the tab strip is hidden, and the pager's top margin is cleared
            // so it fills the space the tabs took.
            if (fragments.size() <= 1) {
                tabLayout.setVisibility(View.GONE);
                FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) viewPager.getLayoutParams();
                lp.topMargin = 0;
                viewPager.setLayoutParams(lp);
            }
        } else {
            tabLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onSuccess(BaseTask baseTask, Object result) {
        super.onSuccess(baseTask, result);
        switch (baseTask.code) {
            case 65536:
                // A missing or unexpected result is replaced by an empty AllProduct, and null data
                // by an empty list. bindProducts can then read the data size without a null check
                // and falls through to hiding the tabs.
                products = result != null && result instanceof AllProduct ? (AllProduct) result : new AllProduct();
                if (products.getData() == null) products.setData(new ArrayList<Datum>());
                bindProducts();
                break;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saves the fetched products and the already normalized address, so onCreate can rebuild
        // the pages without another request.
        outState.putParcelable("ProductActivity_products", products);
        outState.putString("address", address);
        outState.putString("pois", pois);
        super.onSaveInstanceState(outState);
    }

	/**
	 * Reports the last city picked in the drop-down, or null if none has been chosen yet.
	 */
	public String getSelectedCity() {
		return selectedCity;
	}
}
