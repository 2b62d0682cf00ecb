/*
 * Builds a bottom panel for picking travel destinations. It keeps a list of chosen places,
 * mirrored one-to-one and in the same order by tiles in a horizontal strip. A footer shows how
 * many places are chosen and turns the next-step button on or off. The "view" text toggles the
 * strip open and shut, animating its height together with a dim backdrop. Callers add and remove
 * places through updateSelectedPlaces or updateFragmentSelectedPlaces, or replace them all through
 * setSelectedPlaces. Listeners learn of the next-step tap and of tiles the user deletes.
 */
package com.jalrarex.chufaba.moudles.custom;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.moudles.custom.model.DestinationBean;
import com.jalrarex.chufaba.moudles.custom.view.NetworkImageView;
import com.jalrarex.chufaba.util.DisplayUtil;
import com.jalrarex.common.utils.AndroidPlatformUtil;
import com.jalrarex.common.utils.SpannableStringUtils;

import java.util.ArrayList;
import java.util.List;

public class ChooseDestinationLayout extends FrameLayout implements View.OnClickListener {

    private View rootView;
    private TextView hintText;
    private TextView descText;
    private TextView viewText;
    private TextView nextStepText;
    private LinearLayout selectedPlaceRootLayout;
    private LinearLayout selectedPlaceLayout;
    /**
     * The strip can scroll sideways, so any number of square tiles fits in one row.
     */
    private HorizontalScrollView selectedPlaceParentLayout;

    /**
     * Side length in pixels of each square tile, worked out once in initView so about three tiles
     * fill the screen width.
     */
    private int imageSize;
    private int marginLeft;
    /**
     * Kept as a field so a tap on the backdrop can check whether an open or close animation is
     * still running.
     */
    private ValueAnimator bgAnimation;
    /**
     * Used in milliseconds both for the animations and for the delay before the strip is hidden.
     */
    private final int MAX_ANIMATION_DURATION = 300;
    /**
     * The list's indexes match the child indexes of selectedPlaceLayout, and removal by index
     * depends on that match.
     */
    private ArrayList<DestinationBean.DestinationItemBean> selectedPlaces = new ArrayList<>();
    private OnNextStepClickListener listener;

    private OnRemoveDestinationListener removeListener;

    public ChooseDestinationLayout(Context context) {
        super(context);
        initView();
    }

    public ChooseDestinationLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public ChooseDestinationLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView() {
        // Inflates into this view itself, so rootView is this layout and the children become its
        // direct content.
        rootView = LayoutInflater.from(getContext()).inflate(R.layout.znm_view_choose_destination_layout, this);

        hintText = (TextView) rootView.findViewById(com.jalrarex.chufaba.R.id.hint_text);
        descText = (TextView) rootView.findViewById(com.jalrarex.chufaba.R.id.desc_text);
        viewText = (TextView) rootView.findViewById(R.id.view_text);
        nextStepText = (TextView) rootView.findViewById(R.id.next_step_text);
        selectedPlaceRootLayout = (LinearLayout) rootView.findViewById(R.id.selected_place_root_layout);
        selectedPlaceLayout = (LinearLayout) rootView.findViewById(R.id.selected_place_layout);
        selectedPlaceParentLayout = (HorizontalScrollView) rootView.findViewById(R.id.selected_place_parent_layout);

        // Subtracts 72dp of margins and divides by three. If the screen is 1080px wide and 72dp
        // comes to 216px, each tile is (1080 - 216) / 3 = 288px.
        imageSize = (AndroidPlatformUtil.getDeviceScreenWidth(getContext()) - DisplayUtil.dpToPx(72.0F)) / 3;
        marginLeft = DisplayUtil.dpToPx(12.0F);

        viewText.setOnClickListener(this);
        nextStepText.setOnClickListener(this);
        selectedPlaceRootLayout.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.view_text:
                // Opens the strip when it is hidden or gone, and closes it when it is showing.
                if (selectedPlaceRootLayout.getVisibility() != View.VISIBLE) {
                    updateViewVisible(true);
                } else {
                    updateViewVisible(false);
                }
                break;
            case R.id.next_step_text:
                if (listener != null) {
                    // Passes the live internal list, not a copy, so changes the listener makes
                    // change this panel's state too.
                    listener.onNextStepClick(selectedPlaces);
                }
                break;
            case R.id.selected_place_root_layout:
                // bgAnimation is null until the strip has opened once, and a running animation
                // makes the tap do nothing. This stops a second close from starting partway
                // through an open or close.
                if (bgAnimation != null && !bgAnimation.isRunning()) {
                    updateViewVisible(false);
                }
                break;
        }
    }

    private void updateNextLayout() {
        int selectedPlaceCount = selectedPlaces.size();
        // With nothing chosen, the hint replaces the count and the view toggle, and the next-step
        // button is switched off with its inactive background.
        if (selectedPlaceCount == 0) {
            hintText.setVisibility(View.VISIBLE);
            viewText.setVisibility(View.GONE);
            descText.setVisibility(View.GONE);
            descText.setText("选择目的地...");
            nextStepText.setEnabled(false);
            nextStepText.setBackgroundResource(R.drawable.znm_next_step_button_none_click_bg);
        } else {
            hintText.setVisibility(View.GONE);
            viewText.setVisibility(View.VISIBLE);
            descText.setVisibility(View.VISIBLE);
            // The prefix "已选 " is three characters long, so the count starts at index 3 and is
            // colored over its digit length. For example, a count of 12 colors characters 3 to 4.
            SpannableStringUtils.setText(descText, new StringBuilder().append("已选 ").append(selectedPlaceCount).append(" 个目的地"), SpannableStringUtils.TYPE_COLOR, getResources().getColor(R.color.z1), 3, String.valueOf(selectedPlaceCount).length());
            nextStepText.setEnabled(true);
            nextStepText.setBackgroundResource(R.drawable.znm_next_step_button_bg);
        }
    }

    private void updateViewVisible(boolean isVisible) {
        int[] location = new int[2];
        selectedPlaceLayout.getLocationOnScreen(location);
        // The open height is one tile plus 24dp, which leaves room around a single row of tiles.
        int max_height = imageSize + DisplayUtil.dpToPx(24.0F);
        ValueAnimator viewAnimation;
        if (isVisible) {
            viewText.setText("收起");
            selectedPlaceRootLayout.setVisibility(View.VISIBLE);
            viewAnimation = ValueAnimator.ofInt(0, max_height);
            // Backdrop alpha runs from 0 to 153 out of 255, which is about 60% black.
            bgAnimation = ValueAnimator.ofInt(0, 153);
        } else {
            viewText.setText("查看");
            viewAnimation = ValueAnimator.ofInt(max_height, 0);
            bgAnimation = ValueAnimator.ofInt(153, 0);
            // The strip is only set to GONE after the animation has had time to finish, so the
            // closing animation stays visible.
            selectedPlaceRootLayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    selectedPlaceRootLayout.setVisibility(View.GONE);
                }
            }, MAX_ANIMATION_DURATION);
        }

        viewAnimation.setDuration(MAX_ANIMATION_DURATION);
        bgAnimation.setDuration(MAX_ANIMATION_DURATION);

        viewAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // The layout params are cast to FrameLayout's type, so selectedPlaceLayout must
                // sit directly inside a FrameLayout.
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) selectedPlaceLayout.getLayoutParams();
                params.height = (Integer) animation.getAnimatedValue();
                selectedPlaceLayout.setLayoutParams(params);
            }
        });
        bgAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                selectedPlaceRootLayout.setBackgroundColor(Color.argb((Integer) animation.getAnimatedValue(), 0, 0, 0));
            }
        });

        viewAnimation.start();
        bgAnimation.start();
    }

    /**
     * Adds a place when isChecked is true and removes one by place_id when it is false, then
     * refreshes the footer in both cases. Tiles built here delete themselves when tapped anywhere
     * and report through the two-argument removal callback.
     */
    public void updateSelectedPlaces(final DestinationBean.DestinationItemBean placeItem, boolean isChecked) {

        if (!isChecked) {
            int selectedPlacesSize = selectedPlaces.size();
            // Only the first place with a matching place_id is removed. Its tile is found by the
            // same index, which relies on list order and child order matching. If no place
            // matches, nothing changes.
            for (int i = 0; i < selectedPlacesSize; i++) {
                if (selectedPlaces.get(i).place_id.equals(placeItem.place_id)) {
                    selectedPlaces.remove(i);
                    if (selectedPlaceLayout.getChildCount() > i) {
                        selectedPlaceLayout.removeViewAt(i);
                    }
                    break;
                }
            }
        } else {
            // Nothing checks for an existing entry, so checking a place that is already present
            // adds a second entry and a second tile.
            selectedPlaces.add(placeItem);
            // Inflated with no parent, so width, height and margin are set after addView below.
            final View placeView = LayoutInflater.from(getContext()).inflate(R.layout.znm_item_search_result_layout, null);
            TextView placeNameText = (TextView) placeView.findViewById(R.id.place_name_text);
            TextView placeNameEnText = (TextView) placeView.findViewById(R.id.place_name_en_text);
            NetworkImageView placeIcon = (NetworkImageView) placeView.findViewById(R.id.place_icon);

            placeNameText.setText(placeItem.place_name_cn);
            placeNameEnText.setText(placeItem.place_name_en);
            placeIcon.displayImage(placeItem.place_img, true);

            ImageView placeCheckedIcon = (ImageView) placeView.findViewById(R.id.place_checked_icon);
            placeCheckedIcon.setImageResource(R.drawable.znm_place_delete_icon);

            placeView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Removes the captured item and its own tile view directly, so it does not
                    // depend on indexes that may have shifted since the tile was created.
                    selectedPlaces.remove(placeItem);
                    selectedPlaceLayout.removeView(placeView);
                    if (removeListener != null) {
                        removeListener.onRemoveDestination(placeItem.place_id, placeItem.place_name_cn);
                    }
                    updateNextLayout();

                    // Collapses the strip once its last tile is gone.
                    if(selectedPlaceLayout.getChildCount() == 0)
                        updateViewVisible(false);
                }
            });

            selectedPlaceLayout.addView(placeView);
            // The cast only works after addView, because the LinearLayout gives the parentless
            // view its LinearLayout.LayoutParams at that point.
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) placeView.getLayoutParams();
            params.width = params.height = imageSize;
            params.leftMargin = marginLeft;
            placeView.setLayoutParams(params);
        }
        updateNextLayout();
    }

    /**
     * Same add and remove flow as updateSelectedPlaces, with three differences. The image loads
     * through a SimpleDraweeView from a parsed URI. Only the delete icon, not the whole tile,
     * takes the tap. The removal callback also carries CurrentFragmentItem, so the listener knows
     * which fragment's place was removed.
     */
    public void updateFragmentSelectedPlaces(final DestinationBean.DestinationItemBean placeItem, final int CurrentFragmentItem, boolean isChecked) {

        if (!isChecked) {
            int selectedPlacesSize = selectedPlaces.size();
            for (int i = 0; i < selectedPlacesSize; i++) {
                if (selectedPlaces.get(i).place_id.equals(placeItem.place_id)) {
                    selectedPlaces.remove(i);
                    if (selectedPlaceLayout.getChildCount() > i) {
                        selectedPlaceLayout.removeViewAt(i);
                    }
                    break;
                }
            }
        } else {
            selectedPlaces.add(placeItem);
            final View placeView = LayoutInflater.from(getContext()).inflate(R.layout.znm_item_search_result_layout, null);
            TextView placeNameText = (TextView) placeView.findViewById(R.id.place_name_text);
            TextView placeNameEnText = (TextView) placeView.findViewById(R.id.place_name_en_text);

            SimpleDraweeView placeIcon = (SimpleDraweeView) placeView.findViewById(R.id.place_icon);

            placeNameText.setText(placeItem.place_name_cn);
            placeNameEnText.setText(placeItem.place_name_en);
            // Uri.parse needs a non-null place_img string.
            placeIcon.setImageURI(Uri.parse(placeItem.place_img));

            final ImageView placeCheckedIcon = (ImageView) placeView.findViewById(R.id.place_checked_icon);
            placeCheckedIcon.setImageResource(R.drawable.znm_place_delete_icon);
            // Because the listener is on the small icon, a tap elsewhere on the tile does nothing.
            placeCheckedIcon.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    selectedPlaces.remove(placeItem);
                    selectedPlaceLayout.removeView(placeView);
                    if (removeListener != null) {
                        removeListener.onRemoveDestination(placeItem.place_id, placeItem.place_name_cn ,CurrentFragmentItem);
                    }
                    updateNextLayout();
                    if(selectedPlaceLayout.getChildCount() == 0)
                        updateViewVisible(false);
                }
            });

            // The tile's sizing follows the same steps as in updateSelectedPlaces: add the view
            // first, then cast and set its params.
            selectedPlaceLayout.addView(placeView);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) placeView.getLayoutParams();
            params.width = params.height = imageSize;
            params.leftMargin = marginLeft;
            placeView.setLayoutParams(params);
        }
        updateNextLayout();
    }

    public List<DestinationBean.DestinationItemBean> getSelectedPlaces() {
        // Returns the internal list itself, so the caller sees later changes, and the caller's own
        // changes skip the tile strip and footer.
        return selectedPlaces;
    }

    /**
     *
     * Display selected places
     */
    public void setSelectedPlaces(ArrayList<DestinationBean.DestinationItemBean> defaultPlaces) {
        // Clears both the list and the tiles before the rebuild, so they start out matching. A
        // null defaultPlaces fails at the size check below.
        selectedPlaces.clear();
        if(selectedPlaceLayout != null) {
            selectedPlaceLayout.removeAllViews();
        }
        if (defaultPlaces.size() > 0) {

            for (DestinationBean.DestinationItemBean selectedPlace: defaultPlaces) {
                // Each call adds a tile and refreshes the footer, so the footer is correct once
                // the loop ends.
                updateSelectedPlaces(selectedPlace, true);
            }

        } else {
            // An empty list never passes through updateSelectedPlaces, so the footer has to be
            // reset here.
            updateNextLayout();
        }
    }

    public void setOnNextStepClickListener(OnNextStepClickListener listener) {
        this.listener = listener;
    }

    public void setOnRemoveDestinationListener(OnRemoveDestinationListener listener) {
        this.removeListener = listener;
    }

    public interface OnNextStepClickListener {
        public void onNextStepClick(ArrayList<DestinationBean.DestinationItemBean> selectedPlaces);
    }

    /**
     * The two-argument form is called from tiles built by updateSelectedPlaces. The three-argument
     * form is called from tiles built by updateFragmentSelectedPlaces, along with the fragment
     * index.
     */
    public interface OnRemoveDestinationListener {
        public void onRemoveDestination(String name_id, String name);

        public void onRemoveDestination(String name_id, String name, int Fragment);
    }
}
