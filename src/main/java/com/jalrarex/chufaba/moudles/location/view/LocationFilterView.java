/*
 * Builds a drop-down filter bar with three columns (destination, type and sort) and sends the
 * current choices to a FilterCallback on every pick. updateFilter fills it with location labels
 * and setData fills it with rating and price labels. Both copy the destinations, select the first
 * one, show the chosen labels in the collapsed bar and create one LocationFilterItemView per
 * option, tagged with its index or label. A tap on an option updates the matching field and bar
 * text, notifies the callback, then re-marks the selected item. Tapping the collapsed bar runs
 * animateOpen to grow showLayout; tapping the background while the panel is open runs
 * animateClose.
 */
package com.jalrarex.chufaba.moudles.location.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.model.PlanDestination;
import com.jalrarex.chufaba.util.DisplayUtil;

import java.util.ArrayList;
import java.util.List;

public class LocationFilterView extends FrameLayout {

    private Context context;

    /**
     * Row height in dp for every option item, converted with DisplayUtil.dpToPx each time an item
     * is created.
     */
    private static int ITEM_HEIGHT_DP = 48;

    private View bgLayout;

    private TextView destinationView;
    private TextView typeView;
    private TextView sortView;

    private FrameLayout showLayout;
    private FrameLayout resultLayout;
    private View resultView;
    private View showView;

    private LinearLayout destinationLayout;
    private LinearLayout categoryLayout;
    private LinearLayout sortLayout;

    private FilterCallback filterCallback;

    /**
     * Null until updateFilter or setData runs with a non-empty list; showSelectedLabels reads its
     * name, so it must be set first.
     */
    private PlanDestination selectedDestination = null;
    private List<PlanDestination> destinations = new ArrayList<PlanDestination>();
    /**
     * These defaults equal the first entries of typeLabels and sortLabels as filled by initViews.
     */
    private String selectedType = "景点";
    private String selectedSort = "热门排序";

    /**
     * Item views currently in each column, kept so that clearItems can remove them and the refresh
     * methods can re-mark the selection.
     */
    private List<LocationFilterItemView> destinationItems = new ArrayList<LocationFilterItemView>();
    private List<LocationFilterItemView> typeItems = new ArrayList<LocationFilterItemView>();
    private List<LocationFilterItemView> sortItems = new ArrayList<LocationFilterItemView>();

    /**
     * setData replaces both lists: afterwards typeLabels holds rating and price orders and
     * sortLabels holds price tiers.
     */
    private List<String> sortLabels = new ArrayList<String>();
    private List<String> typeLabels = new ArrayList<String>();

    /**
     * Secondary text shown beside each price tier; entries pair with sortLabels by index in
     * addSortItems(true).
     */
    private List<String> priceRanges = new ArrayList<String>();

    private View.OnClickListener destinationClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tag is the item's index into destinations, set in addDestinationItems; the
            // bounds check skips any tag outside the current list.
            int tag = Integer.valueOf(v.getTag().toString());
            if (tag >= 0 && tag < destinations.size()) {
                selectedDestination = destinations.get(tag);

                destinationView.setText(selectedDestination.name);
                // The callback fires before the highlight is refreshed, and it already receives
                // the new destination.
                notifyFilterChanged();

                refreshDestinationSelection();
            }
        }
    };

    private View.OnClickListener typeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Tags hold the label string itself, so the chosen type is exactly the text shown on
            // the item.
            String selectedType = v.getTag().toString();
            LocationFilterView.this.selectedType = selectedType;

            typeView.setText(LocationFilterView.this.selectedType);
            notifyFilterChanged();

            refreshTypeSelection();
        }
    };

    private View.OnClickListener sortClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String selectedSort = v.getTag().toString();
            LocationFilterView.this.selectedSort = selectedSort;

            sortView.setText(LocationFilterView.this.selectedSort);
            notifyFilterChanged();

            refreshSortSelection();
        }
    };

    private OnClickListener filterClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // showLayout also carries this listener but matches no case, so taps on it are ignored
            // here.
            switch (v.getId()) {
                case R.id.filter_bg_layout:
                    // Prevents the close animation from running when the panel is already
                    // collapsed.
                    if (isFilterShowing()) {
                        closeFilter();
                    }
                    break;
                case R.id.filter_result_layout:
                    openFilter();
                    break;
            }
        }
    };

    public LocationFilterView(Context context) {
        this(context, null);
    }

    public LocationFilterView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initViews();
    }

    private void initViews() {
        // Inflating with attachToRoot set to true makes the layout's views children of this
        // FrameLayout, so the findViewById calls below find them.
        LayoutInflater.from(context).inflate(R.layout.location_filter_view_layout, this, true);

        bgLayout = findViewById(R.id.filter_bg_layout);
        bgLayout.setOnClickListener(filterClickListener);

        destinationView = (TextView) findViewById(R.id.filter_destination_view);
        typeView = (TextView) findViewById(R.id.filter_type_view);
        sortView = (TextView) findViewById(R.id.filter_sort_view);

        showLayout = (FrameLayout) findViewById(R.id.filter_show_layout);
        resultLayout = (FrameLayout) findViewById(R.id.filter_result_layout);
        resultView = findViewById(R.id.filter_result_view);
        showView = findViewById(R.id.filter_show_view);

        showLayout.setOnClickListener(filterClickListener);
        resultLayout.setOnClickListener(filterClickListener);

        destinationLayout = (LinearLayout) findViewById(R.id.destination_layout);
        categoryLayout = (LinearLayout) findViewById(R.id.category_layout);
        sortLayout = (LinearLayout) findViewById(R.id.sort_layout);

        // Only the location-mode labels and the price ranges are loaded here; setData later
        // replaces the labels.
        addSortLabels();
        addTypeLabels();
        addPriceRanges();
    }

    private void addSortLabels() {
        sortLabels.add("热门排序");
        sortLabels.add("距离最近");
    }

    private void addTypeLabels() {
        typeLabels.add("景点");
        typeLabels.add("美食");
        typeLabels.add("其它");
    }

    /**
     * Fills typeLabels, the type column, with the three rating and price orders used by setData.
     */
    private void addRatingSortLabels() {
        typeLabels.add("评分高到低");
        typeLabels.add("价格高到底");
        typeLabels.add("价格低到高");
    }

    /**
     * Fills sortLabels, the sort column, with four price tiers in the same order as priceRanges.
     */
    private void addPriceLabels() {
        sortLabels.add("不限");
        sortLabels.add("经济");
        sortLabels.add("普通");
        sortLabels.add("豪华");
    }

    private void addPriceRanges() {
        priceRanges.add("");
        priceRanges.add("¥ 0-300");
        priceRanges.add("¥ 300-800");
        priceRanges.add("¥ 800以上");
    }

    // Maps a rating/price sort label to its sort index; unknown labels map to 0
    public int priceSortToIndex(String value) {
        // Indices do not follow list order: "价格高到底", the second entry in typeLabels, returns 2,
        // and "价格低到高", the third, returns 1.
        int index = 0;
        if (value.equals("评分高到低")) {
            index = 0;
        } else if (value.equals("价格高到底")) {
            index = 2;
        } else if (value.equals("价格低到高")) {
            index = 1;
        }
        return index;
    }

    /**
     * Returns the last index whose label matches, or 0 when none does. For example, "距离最近" in
     * location mode gives 1, and an unknown label also gives 0, the same result as the first
     * entry.
     */
    public int indexOfSortLabel(String label) {
        int count = sortLabels.size();
        int index = 0;
        for (int i = 0; i < count; i++) {
            if (sortLabels.get(i).equals(label)) {
                index = i;
            }
        }
        return index;
    }

    /**
     * Does nothing when destinations is empty, leaving earlier state and items in place. Otherwise
     * the first destination is always selected, and selectedType and selectedSort must match
     * labels in typeLabels and sortLabels for an item to show as selected.
     */
    public void updateFilter(List<PlanDestination> destinations, String selectedType, String selectedSort) {
        if (destinations.size() > 0) {
            this.destinations.clear();
            this.destinations.addAll(destinations);
            selectedDestination = destinations.get(0);
            this.selectedType = selectedType;
            this.selectedSort = selectedSort;

            showSelectedLabels();

            // Each call replaces the item views in the three layouts and item lists.
            clearItems(destinationLayout, destinationItems);
            clearItems(categoryLayout, typeItems);
            clearItems(sortLayout, sortItems);
            addDestinationItems();
            addTypeItems();
            // Plain labels are used here, since location mode shows no price ranges.
            addSortItems(false);
        }
    }

    /**
     * Switches to rating and price mode. It replaces both label lists, resets the selections to
     * the first entry of each list, and builds the sort column with price ranges. An empty list
     * changes nothing.
     */
    public void setData(List<PlanDestination> destinations) {
        if (destinations.size() > 0) {
            typeLabels.clear();
            sortLabels.clear();
            addRatingSortLabels();
            addPriceLabels();

            this.destinations.clear();
            this.destinations.addAll(destinations);
            selectedDestination = destinations.get(0);
            this.selectedType = "评分高到低";
            this.selectedSort = "不限";

            showSelectedLabels();

            addDestinationItems();
            addTypeItems();
            addSortItems(true);
        }
    }

    private void showSelectedLabels() {
        // Requires selectedDestination to be non-null, which both callers ensure by taking element
        // 0 of a non-empty list.
        destinationView.setText(selectedDestination.name);
        typeView.setText(selectedType);
        sortView.setText(selectedSort);
    }

    /**
     * Removes only the views recorded in items, so other children of the layout from the inflated
     * XML stay in place.
     */
    private void clearItems(LinearLayout layout, List<LocationFilterItemView> items) {
        for (LocationFilterItemView itemView : items) {
            layout.removeView(itemView);
        }
        items.clear();
    }

    private void addDestinationItems() {
        for (int i = 0; i < destinations.size(); i++) {
            LocationFilterItemView itemView = new LocationFilterItemView(context);
            itemView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DisplayUtil.dpToPx(ITEM_HEIGHT_DP)));
            itemView.setData(destinations.get(i).name);
            // Selection here uses equals on PlanDestination, while refreshDestinationSelection
            // later matches by name.
            if (destinations.get(i).equals(selectedDestination)) {
                itemView.setSelected(true);
            } else {
                itemView.setSelected(false);
            }
            // Stores the loop index; destinationClickListener parses it back through toString, so
            // the tag must stay a number.
            itemView.setTag(i);
            itemView.setOnClickListener(destinationClickListener);
            destinationLayout.addView(itemView);
            destinationItems.add(itemView);
        }
    }

    private void addTypeItems() {
        for (int i = 0; i < typeLabels.size(); i++) {
            LocationFilterItemView itemView = new LocationFilterItemView(context);
            itemView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DisplayUtil.dpToPx(ITEM_HEIGHT_DP)));
            itemView.setData(typeLabels.get(i));
            if (typeLabels.get(i).equals(selectedType)) {
                itemView.setSelected(true);
            } else {
                itemView.setSelected(false);
            }
            itemView.setTag(typeLabels.get(i));
            itemView.setOnClickListener(typeClickListener);
            categoryLayout.addView(itemView);
            typeItems.add(itemView);
        }
    }

    private void addSortItems(boolean isPrice) {
        for (int i = 0; i < sortLabels.size(); i++) {
            LocationFilterItemView itemView = new LocationFilterItemView(context);
            itemView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DisplayUtil.dpToPx(ITEM_HEIGHT_DP)));
            if (isPrice) {
                // priceRanges.get(i) needs at least as many ranges as labels; in setData mode each
                // list has four entries.
                itemView.setSpanData(sortLabels.get(i), priceRanges.get(i));
            } else {
                itemView.setData(sortLabels.get(i));
            }
            if (sortLabels.get(i).equals(selectedSort)) {
                itemView.setSelected(true);
            } else {
                itemView.setSelected(false);
            }
            itemView.setTag(sortLabels.get(i));
            itemView.setOnClickListener(sortClickListener);
            sortLayout.addView(itemView);
            sortItems.add(itemView);
        }
    }

    private void refreshDestinationSelection() {
        if (destinationItems != null && selectedDestination != null) {
            for (LocationFilterItemView itemView : destinationItems) {
                // Matches by display text, so an item is marked when its text equals the chosen
                // destination's name.
                if (selectedDestination.name.equals(itemView.getText())) {
                    itemView.setSelected(true);
                } else {
                    itemView.setSelected(false);
                }
            }
        }
    }

    private void refreshSortSelection() {
        if (sortItems != null && selectedSort != null) {
            for (LocationFilterItemView itemView : sortItems) {
                if (selectedSort.equals(itemView.getText())) {
                    itemView.setSelected(true);
                } else {
                    itemView.setSelected(false);
                }
            }
        }
    }

    private void refreshTypeSelection() {
        if (typeItems != null && selectedType != null) {
            for (LocationFilterItemView itemView : typeItems) {
                if (selectedType.equals(itemView.getText())) {
                    itemView.setSelected(true);
                } else {
                    itemView.setSelected(false);
                }
            }
        }
    }

    public void openFilter() {
        animateOpen();
    }

    public void closeFilter() {
        animateClose();
    }

    /**
     * Three animators share one 400 ms timeline. resultLayout fades out over 0–100 ms, showLayout
     * grows from collapsedHeight to expandedHeight over 100–300 ms, and showView fades in over
     * 300–400 ms.
     */
    public void animateOpen() {
        AnimatorSet animators = new AnimatorSet();
        ObjectAnimator animator1 = ObjectAnimator.ofFloat(resultLayout, "alpha", new float[]{1, 0});
        animator1.setDuration(100);
        ValueAnimator animator2 = ValueAnimator.ofInt(collapsedHeight, expandedHeight).setDuration(200);
        animator2.setStartDelay(100);
        animator2.setDuration(200);
        animator2.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                // The visibility swap waits until the height animation starts, so the collapsed
                // bar stays on screen while it fades out.
                resultLayout.setVisibility(View.GONE);
                showLayout.setVisibility(View.VISIBLE);
            }
        });
        animator2.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // The height is applied through the layout params on every frame, so the panel
                // lays out again at each animated size.
                ViewGroup.LayoutParams params = showLayout.getLayoutParams();
                Integer value = (Integer) animation.getAnimatedValue();
                params.height = value;
                showLayout.setLayoutParams(params);
            }
        });
        ObjectAnimator animator3 = ObjectAnimator.ofFloat(showView, "alpha", new float[]{0, 1});
        animator3.setStartDelay(300);
        animator3.setDuration(100);
        animators.playTogether(animator2, animator1, animator3);
        animators.start();
        // The background becomes visible at once, not after the animation, so it can take a close
        // tap right away.
        bgLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Reverses animateOpen: showLayout shrinks over 0–200 ms, showView fades out over 200–300 ms,
     * and resultLayout fades back in over 300–400 ms.
     */
    public void animateClose() {
        AnimatorSet animatorSet = new AnimatorSet();
        ObjectAnimator animator1 = ObjectAnimator.ofFloat(showView, "alpha", new float[]{1, 0});
        animator1.setStartDelay(200);
        animator1.setDuration(100);
        animator1.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Runs when the showView fade ends at 300 ms, just before resultLayout starts to
                // fade back in.
                resultLayout.setVisibility(View.VISIBLE);
                showLayout.setVisibility(View.GONE);
            }
        });
        ValueAnimator animator2 = ValueAnimator.ofInt(expandedHeight, collapsedHeight).setDuration(200);
        animator2.setDuration(200);
        animator2.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                ViewGroup.LayoutParams params = showLayout.getLayoutParams();
                Integer value = (Integer) animation.getAnimatedValue();
                params.height = value;
                showLayout.setLayoutParams(params);
            }
        });
        ObjectAnimator animator3 = ObjectAnimator.ofFloat(resultLayout, "alpha", new float[]{0, 1});
        animator3.setStartDelay(300);
        animator3.setDuration(100);
        animatorSet.playTogether(animator2, animator1, animator3);
        animatorSet.start();
        // Hidden right away, so further background taps cannot start another close.
        bgLayout.setVisibility(View.GONE);
    }

    /**
     * Start and end heights of showLayout in both animations, converted from dp when the instance
     * is created.
     */
    int collapsedHeight = DisplayUtil.dpToPx(40);
    int expandedHeight = DisplayUtil.dpToPx(248);

    public boolean isFilterShowing() {
        // isShown is true only while showView and all its ancestors are visible and attached to a
        // window, so it turns false once animateClose hides showLayout.
        return showView.isShown();
    }

    /**
     * Sends all three current selections, not only the one that changed; nothing is sent when no
     * callback has been set.
     */
    private void notifyFilterChanged() {
        if (filterCallback != null) {
            filterCallback.onFilterChanged(selectedDestination, selectedType, selectedSort);
        }
    }

    public void setFilterCallback(FilterCallback callback) {
        filterCallback = callback;
    }

    public interface FilterCallback {
        void onFilterChanged(PlanDestination destination, String type, String sort);
    }
}
