/*
 * Shows up to six nearby places in fixed slots inflated from location_detail_near_layout, or a
 * single message panel when there is nothing to show. The host calls setLocations with a list and
 * a total count. The list is copied into locations, every slot is hidden, and bindItems fills one
 * slot per entry in order, tagging each slot with its list index. A tap on a slot reads that index
 * back to open LocationDetailActivity for the same entry, while the "more" row only forwards to
 * the MoreDataClickCallback the host registered. The show* methods switch the message panel and
 * its text without touching the slots.
 */
package com.jalrarex.chufaba.moudles.location.view;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.app.ChufabaApplication;
import com.jalrarex.chufaba.common.view.fresco.BaseSimpleDraweeView;
import com.jalrarex.chufaba.model.VO.LocationVO;
import com.jalrarex.chufaba.moudles.location.LocationDetailActivity;
import com.jalrarex.chufaba.util.image.ImageUtils;

import java.util.ArrayList;
import java.util.List;

public class LocationNearViewGroup extends RelativeLayout {

    private Context context;
    /**
     * Number of slots in the layout; setLocations compares the host's total count against it to
     * decide whether the more row appears.
     */
    private static int maxVisibleCount = 6;
    private View noResultLayout;
    private TextView noResultText;
    private BaseSimpleDraweeView imageOne;
    private BaseSimpleDraweeView imageTwo;
    private BaseSimpleDraweeView imageThree;
    private BaseSimpleDraweeView imageFour;
    private BaseSimpleDraweeView imageSix;
    private BaseSimpleDraweeView imageFive;
    /**
     * Row that leads to further results; visible only after setLocations gets data with a total
     * above maxVisibleCount, and hidden by every show* method.
     */
    private RelativeLayout moreDataView;
    /**
     * The six slot containers are positional: slot one shows locations.get(0) and slot six shows
     * locations.get(5), and each carries its index as a tag for itemClickListener.
     */
    private LinearLayout layoutOne;
    private LinearLayout layoutTwo;
    private LinearLayout layoutThree;
    private LinearLayout layoutFour;
    private LinearLayout layoutFive;
    private LinearLayout layoutSix;

    private TextView distanceOne;
    private TextView distanceTwo;
    private TextView distanceThree;
    private TextView distanceFour;
    private TextView distanceFive;
    private TextView distanceSix;

    private TextView nameOne;
    private TextView nameTwo;
    private TextView nameThree;
    private TextView nameFour;
    private TextView nameFive;
    private TextView nameSix;

    private RatingBar ratingOne;
    private RatingBar ratingTwo;
    private RatingBar ratingThree;
    private RatingBar ratingFour;
    private RatingBar ratingFive;
    private RatingBar ratingSix;

    /**
     * This view's own copy of the last list passed to setLocations; itemClickListener indexes into
     * it, so it must still hold the bound entries when a slot is tapped.
     */
    private List<LocationVO> locations = new ArrayList<>();
    /**
     * Null until setMoreDataClickCallback is called; a tap on the more row before then does
     * nothing.
     */
    private MoreDataClickCallback moreDataCallback;

    public LocationNearViewGroup(Context context) {
        this(context, null);
    }

    /**
     * Inflates with attachToRoot true so the layout's children become children of this view, which
     * is what lets initViews find them with findViewById. The listener fields are assigned by
     * their initializers before this body runs, so initViews never registers a null listener.
     */
    public LocationNearViewGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        LayoutInflater.from(context).inflate(R.layout.location_detail_near_layout, this, true);
        initViews();
    }

    private void initViews() {
        noResultLayout = findViewById(R.id.location_detail_near_no_result_layout);
        noResultText = (TextView) findViewById(R.id.location_detail_near_no_result);
        moreDataView = (RelativeLayout) findViewById(R.id.location_detail_near_data_more);
        moreDataView.setOnClickListener(moreClickListener);
        layoutOne = (LinearLayout) findViewById(R.id.location_detail_near_layout_one);
        layoutTwo = (LinearLayout) findViewById(R.id.location_detail_near_layout_two);
        layoutThree = (LinearLayout) findViewById(R.id.location_detail_near_layout_three);
        layoutFour = (LinearLayout) findViewById(R.id.location_detail_near_layout_four);
        layoutFive = (LinearLayout) findViewById(R.id.location_detail_near_layout_five);
        layoutSix = (LinearLayout) findViewById(R.id.location_detail_near_layout_six);
        distanceOne = (TextView) findViewById(R.id.location_detail_near_distance_one);
        distanceTwo = (TextView) findViewById(R.id.location_detail_near_distance_two);
        distanceThree = (TextView) findViewById(R.id.location_detail_near_distance_three);
        distanceFour = (TextView) findViewById(R.id.location_detail_near_distance_four);
        distanceFive = (TextView) findViewById(R.id.location_detail_near_distance_five);
        distanceSix = (TextView) findViewById(R.id.location_detail_near_distance_six);
        imageOne = (BaseSimpleDraweeView) findViewById(R.id.location_detail_near_image_one);
        imageTwo = (BaseSimpleDraweeView) findViewById(R.id.location_detail_near_image_two);
        imageThree = (BaseSimpleDraweeView) findViewById(R.id.location_detail_near_image_three);
        imageFour = (BaseSimpleDraweeView) findViewById(R.id.location_detail_near_image_four);
        imageFive = (BaseSimpleDraweeView) findViewById(R.id.location_detail_near_image_five);
        imageSix = (BaseSimpleDraweeView) findViewById(R.id.location_detail_near_image_six);
        nameOne = (TextView) findViewById(R.id.location_detail_near_name_one);
        nameTwo = (TextView) findViewById(R.id.location_detail_near_name_two);
        nameThree = (TextView) findViewById(R.id.location_detail_near_name_three);
        nameFour = (TextView) findViewById(R.id.location_detail_near_name_four);
        nameFive = (TextView) findViewById(R.id.location_detail_near_name_five);
        nameSix = (TextView) findViewById(R.id.location_detail_near_name_six);
        ratingOne = (RatingBar) findViewById(R.id.location_detail_near_rating_one);
        ratingTwo = (RatingBar) findViewById(R.id.location_detail_near_rating_two);
        ratingThree = (RatingBar) findViewById(R.id.location_detail_near_rating_three);
        ratingFour = (RatingBar) findViewById(R.id.location_detail_near_rating_four);
        ratingFive = (RatingBar) findViewById(R.id.location_detail_near_rating_five);
        ratingSix = (RatingBar) findViewById(R.id.location_detail_near_rating_six);
        // Slots start INVISIBLE rather than GONE, so they keep their space in the layout before
        // any data arrives.
        hideAllItems();
    }

    /**
     * Resets every slot to invisible and not clickable; it does not clear text, images or tags,
     * which the next bindItems overwrites for the slots it fills.
     */
    private void hideAllItems() {
        layoutOne.setVisibility(INVISIBLE);
        layoutOne.setClickable(false);
        layoutTwo.setVisibility(INVISIBLE);
        layoutTwo.setClickable(false);
        layoutThree.setVisibility(INVISIBLE);
        layoutThree.setClickable(false);
        layoutFour.setVisibility(INVISIBLE);
        layoutFour.setClickable(false);
        layoutFive.setVisibility(INVISIBLE);
        layoutFive.setClickable(false);
        layoutSix.setVisibility(INVISIBLE);
        layoutSix.setClickable(false);
    }

    private void bindItems() {
        // Walks the whole list, but only indices 0 to 5 have a case, so entries past the sixth
        // stay in locations without being shown. Each case repeats the same steps for its own
        // slot's views.
        for (int i = 0; i < locations.size(); i++) {
            LocationVO location = locations.get(i);
            switch (i) {
                case 0:
                    nameOne.setText(location.location.getName());
                    // The rating goes through its string form into a Float, whatever numeric type
                    // the field holds.
                    ratingOne.setRating(Float.valueOf(String.valueOf(location.location.rating)));
                    List<String> images = null;
                    // Any exception from getImages leaves images null, so the slot falls back to
                    // the category placeholder, just as it does for an empty list.
                    try {
                        images = location.location.getImages();
                    } catch (Exception e) {}
                    if (images != null && images.size() > 0) {
                        // Only the first image URL is shown.
                        ImageUtils.displayImage(images.get(0), imageOne);
                    } else {
                        loadDefaultImage(imageOne, location.location.category);
                    }
                    // The cast truncates toward zero, so a distance of 152.8 shows as "152m".
                    distanceOne.setText((int)location.distance + "m");
                    // The Integer tag is the list index that itemClickListener turns back into an
                    // entry. Visibility and the listener are set here because hideAllItems turned
                    // both off; setOnClickListener also makes the slot clickable again.
                    layoutOne.setTag(i);
                    layoutOne.setVisibility(VISIBLE);
                    layoutOne.setOnClickListener(itemClickListener);
                    break;
                case 1:
                    nameTwo.setText(location.location.getName());
                    ratingTwo.setRating(Float.valueOf(String.valueOf(location.location.rating)));
                    images = null;
                    try {
                        images = location.location.getImages();
                    } catch (Exception e) {}
                    if (images != null && images.size() > 0) {
                        ImageUtils.displayImage(images.get(0), imageTwo);
                    } else {
                        loadDefaultImage(imageTwo, location.location.category);
                    }
                    distanceTwo.setText((int)location.distance + "m");
                    layoutTwo.setTag(i);
                    layoutTwo.setVisibility(VISIBLE);
                    layoutTwo.setOnClickListener(itemClickListener);
                    break;
                case 2:
                    nameThree.setText(location.location.getName());
                    ratingThree.setRating(Float.valueOf(String.valueOf(location.location.rating)));
                    images = null;
                    try {
                        images = location.location.getImages();
                    } catch (Exception e) {}
                    if (images != null && images.size() > 0) {
                        ImageUtils.displayImage(images.get(0), imageThree);
                    } else {
                        loadDefaultImage(imageThree, location.location.category);
                    }
                    distanceThree.setText((int)location.distance + "m");
                    layoutThree.setTag(i);
                    layoutThree.setVisibility(VISIBLE);
                    layoutThree.setOnClickListener(itemClickListener);
                    break;
                case 3:
                    nameFour.setText(location.location.getName());
                    ratingFour.setRating(Float.valueOf(String.valueOf(location.location.rating)));
                    images = null;
                    try {
                        images = location.location.getImages();
                    } catch (Exception e) {}
                    if (images != null && images.size() > 0) {
                        ImageUtils.displayImage(images.get(0), imageFour);
                    } else {
                        loadDefaultImage(imageFour, location.location.category);
                    }
                    distanceFour.setText((int)location.distance + "m");
                    layoutFour.setTag(i);
                    layoutFour.setVisibility(VISIBLE);
                    layoutFour.setOnClickListener(itemClickListener);
                    break;
                case 4:
                    nameFive.setText(location.location.getName());
                    ratingFive.setRating(Float.valueOf(String.valueOf(location.location.rating)));
                    images = null;
                    try {
                        images = location.location.getImages();
                    } catch (Exception e) {}
                    if (images != null && images.size() > 0) {
                        ImageUtils.displayImage(images.get(0), imageFive);
                    } else {
                        loadDefaultImage(imageFive, location.location.category);
                    }
                    distanceFive.setText((int)location.distance + "m");
                    layoutFive.setTag(i);
                    layoutFive.setVisibility(VISIBLE);
                    layoutFive.setOnClickListener(itemClickListener);
                    break;
                case 5:
                    nameSix.setText(location.location.getName());
                    ratingSix.setRating(Float.valueOf(String.valueOf(location.location.rating)));
                    images = null;
                    try {
                        images = location.location.getImages();
                    } catch (Exception e) {}
                    if (images != null && images.size() > 0) {
                        ImageUtils.displayImage(images.get(0), imageSix);
                    } else {
                        loadDefaultImage(imageSix, location.location.category);
                    }
                    distanceSix.setText((int)location.distance + "m");
                    layoutSix.setTag(i);
                    layoutSix.setVisibility(VISIBLE);
                    layoutSix.setOnClickListener(itemClickListener);
                    break;
            }
        }
    }

    // Placeholder image by category: sight, stay, food, other
    private void loadDefaultImage(BaseSimpleDraweeView img, String category) {
        // The literal is the receiver of equals, so a null category does not throw and falls
        // through to the last branch.
        if ("景点".equals(category)) {
            ImageUtils.displayResImage(R.drawable.location_default_sight, img);
        } else if ("住宿".equals(category)) {
            ImageUtils.displayResImage(R.drawable.location_default_hotel, img);
        } else if ("美食".equals(category)) {
            ImageUtils.displayResImage(R.drawable.location_default_food, img);
        } else {
            ImageUtils.displayResImage(R.drawable.location_default_more, img);
        }
    }

    private View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tag set in bindItems is an Integer read back through its string form; for
            // example, tag 3 opens locations.get(3).
            int selectedIndex = Integer.valueOf(v.getTag().toString());
            Intent intent = new Intent(context, LocationDetailActivity.class);
            // Only the inner location object is passed, not the wrapper that carries the distance.
            intent.putExtra("location_entity", locations.get(selectedIndex).location);
            // When the shared plan cache holds a plan, the detail screen opens in add-to-plan
            // mode; otherwise that extra is left out.
            if (ChufabaApplication.mPlanCache.getPlan() != null) {
                intent.putExtra("location_mode_type", LocationDetailActivity.MODE_ADD_TO_PLAN);
            }
            context.startActivity(intent);
        }
    };

    private View.OnClickListener moreClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // This listener is registered only on moreDataView, so the id check matches that row.
            switch (v.getId()) {
                case R.id.location_detail_near_data_more:
                    if (moreDataCallback != null) {
                        moreDataCallback.onMoreDataClick();
                    }
                    break;
            }
        }
    };

    /**
     * Hides every slot first so slots from a longer earlier list do not stay visible: six entries
     * followed by two leave slots three to six hidden. totalLocationCount only drives the more
     * row, so four entries with a total of 20 show four slots plus the more row, while six entries
     * with a total of 6 hide it. A null or empty list shows the no-result message.
     */
    public void setLocations(List<LocationVO> locations, int totalLocationCount) {
        // The incoming entries are copied into this view's own list, so later additions to or
        // removals from the caller's list do not change what itemClickListener looks up.
        this.locations.clear();
        hideAllItems();
        if (locations != null && locations.size() > 0) {
            this.locations.addAll(locations);
            noResultLayout.setVisibility(GONE);
            if (totalLocationCount > maxVisibleCount) {
                moreDataView.setVisibility(VISIBLE);
            } else {
                moreDataView.setVisibility(GONE);
            }
            bindItems();
        } else {
            showNoResult();
        }
    }

    /**
     * Leaves the slots and locations as they are; only setLocations hides slots.
     */
    public void showNoNetwork() {
        noResultLayout.setVisibility(VISIBLE);
        moreDataView.setVisibility(GONE);
        noResultText.setText(R.string.location_detail_near_no_network);
    }

    public void showNoResult() {
        noResultLayout.setVisibility(VISIBLE);
        moreDataView.setVisibility(GONE);
        noResultText.setText(R.string.location_detail_near_no_result);
    }

    public void showNoCoordinate() {
        noResultLayout.setVisibility(VISIBLE);
        moreDataView.setVisibility(GONE);
        noResultText.setText(R.string.location_detail_no_coordinate_tip);
    }

    /**
     * Sets the same no-network text as showNoNetwork.
     */
    public void showNetworkError() {
        noResultLayout.setVisibility(VISIBLE);
        moreDataView.setVisibility(GONE);
        noResultText.setText(R.string.location_detail_near_no_network);
    }

    public void setMoreDataClickCallback(MoreDataClickCallback moreDataCallback) {
        this.moreDataCallback = moreDataCallback;
    }

    /**
     * Implemented by the host to react when the more row is tapped.
     */
    public interface MoreDataClickCallback {
        void onMoreDataClick();
    }
}
