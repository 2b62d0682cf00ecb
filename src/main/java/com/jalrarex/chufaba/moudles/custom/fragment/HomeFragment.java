/*
 * Builds the app's home screen from one cached server response and drives its scroll-linked
 * chrome. loadData fetches the home payload and stores it in homeInfo on success; initFragment
 * then reads homeInfo directly, so it expects that assignment to have happened already. It
 * rebuilds the content column in a fixed order: editor picks, designers, routes, then user
 * comments, each as an AutoViewPager section, plus header and footer ad pagers. A rotating slogan
 * runs on mHandler. Vertical scrolling moves the activity's bar group and the parent's tabs, and
 * shows or hides the bottom bar. EventBus login and order events rerun the new-user check or open
 * the order dialog.
 */
package com.jalrarex.chufaba.moudles.custom.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.NestedScrollView;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshViewPager;
import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.app.ChufabaApplication;
import com.jalrarex.chufaba.model.EventBusModel;
import com.jalrarex.chufaba.moudles.custom.activity.BestScheduleListActivity;
import com.jalrarex.chufaba.moudles.custom.activity.ExcellentDesignerListActivity;
import com.jalrarex.chufaba.moudles.custom.activity.HomeCommentListActivity;
import com.jalrarex.chufaba.moudles.custom.activity.RecommendListActivity;
import com.jalrarex.chufaba.moudles.custom.activity.SelectDestinationActivity;
import com.jalrarex.chufaba.moudles.custom.dialog.HomeAdDialog;
import com.jalrarex.chufaba.moudles.custom.model.DestinationBean;
import com.jalrarex.chufaba.moudles.custom.model.HomeDataBean;
import com.jalrarex.chufaba.moudles.custom.model.TargetUserInfo;
import com.jalrarex.chufaba.moudles.custom.protocol.BaseHttpQuery;
import com.jalrarex.chufaba.moudles.custom.protocol.ServerConfig;
import com.jalrarex.chufaba.moudles.custom.protocol.ZnmCachedHttpQuery;
import com.jalrarex.chufaba.moudles.custom.protocol.ZnmHttpQuery;
import com.jalrarex.chufaba.moudles.custom.utils.ACache;
import com.jalrarex.chufaba.moudles.custom.utils.PreferencesUtils;
import com.jalrarex.chufaba.moudles.custom.utils.UserManager;
import com.jalrarex.chufaba.moudles.custom.utils.ViewBgUtils;
import com.jalrarex.chufaba.moudles.custom.view.AutoViewPager;
import com.jalrarex.chufaba.moudles.custom.view.CommentView;
import com.jalrarex.chufaba.moudles.custom.view.HomeRecommendAdapter;
import com.jalrarex.chufaba.moudles.custom.view.NetworkImageView;
import com.jalrarex.chufaba.moudles.custom.view.ShadowDrawable;
import com.jalrarex.chufaba.moudles.custom.view.StarRatingBar;
import com.jalrarex.chufaba.moudles.home.HomeActivity;
import com.jalrarex.chufaba.moudles.home.fragment.InspirationFragment;
import com.jalrarex.chufaba.moudles.setting.WebViewActivity;
import com.jalrarex.chufaba.util.LogUtils;
import com.jalrarex.common.utils.AndroidPlatformUtil;
import com.jalrarex.common.utils.ConvertUtils;
import com.jalrarex.common.utils.ListUtils;
import com.jalrarex.common.utils.SpannableStringUtils;
import com.nineoldandroids.view.ViewHelper;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class HomeFragment extends BaseProgressFragment implements View.OnClickListener {


    /**
     * Argument key written by newInstance and read in initFragment to choose between the normal
     * and recommend layouts.
     */
    private static final String PARAMS_KEY_STYLE = "fragmentStyle";


    private View detailText;
    private View customizeText;
    private View sloganDescText;
    private View sloganImageLayout;
    private NetworkImageView sloganImage;
    private NetworkImageView sloganImage2;
    private View customContainerLayout;
    private NetworkImageView freeCustomizeIcon;
    private TextView orderText;
    private AutoViewPager recommendPager;
    private AutoViewPager headerActivityPager;
    private AutoViewPager activityPager;
    private LinearLayout contentLayout;
    private SwipeRefreshLayout refreshLayout;

    private HomeDataBean.HomeDataItemBean homeInfo;
    private float scrollY;
    private int pagerGap;
    private int maskColor;
    private Drawable maskDrawable;
    private int recommendHeight;


    private NestedScrollView nestedScrollView;
    /**
     * Height-to-width ratio of 4:3 used for every card image and page height in this class, e.g. a
     * 432px-wide designer photo gets (int)(432 * 4/3) = 576px.
     */
    private final float H_W = 4.0f / 3.0f;
    private float minScale = 0.6f;
    private boolean isFling = false;

    private int iconWidth = AndroidPlatformUtil.dpToPx(136);
    private int iconHeight = AndroidPlatformUtil.dpToPx(42);
    private int scrollDistance = AndroidPlatformUtil.dpToPx(34);

    /**
     * Starts true and is overwritten only when the new-user query returns, so until then the code
     * treats the user as a target.
     */
    private boolean isTargetUser = true;
    /**
     * Set once the free-customize dialog has been shown, so later login events that rerun the
     * new-user check cannot show it again in the same fragment instance.
     */
    private boolean shownCustomizeDialog = false;

    private final int VELOCITY_LIMIT_10000 = 10000;
    private final int VELOCITY_LIMIT_5000 = 5000;

    private final int APP_LAYOUT_STATUS_COLLAPSE = 0;
    private final int APP_LAYOUT_STATUS_CHANGING = 1;
    private final int APP_LAYOUT_STATUS_EXPAND = 2;
    private int appLayoutStatus;
    private boolean isExpand;

    private AppBarLayout appBarLayout;
    private View headerLayout;
    private View containerLayout;
    private View spaceView;

    /**
     * Sentinel meaning "no scroll seen yet". The first scroll callback replaces it with that
     * callback's scrollY, and nothing resets it afterwards, so every later offset is measured from
     * that first position.
     */
    private int initialScrollY = Integer.MIN_VALUE;
    /**
     * Positive distance the activity's bar group was already shifted up when scrolling began, so
     * the bar continues from where it was instead of jumping back to zero.
     */
    private float translationy = 0;
    /**
     * Scroll position from the previous callback. Comparing against it gives the direction that
     * decides whether the bottom bar is shown or hidden.
     */
    private int lastY = 0;

    private final String ZNM_ORDER_TEXT = "定制订单";

    private final int FRAGMENT_STYLE_NORMAL = 0;
    private final int FRAGMENT_STYLE_RECOMMEND = 1;
    /**
     * Read from the arguments. Only FRAGMENT_STYLE_RECOMMEND changes the layout, by adding 24dp of
     * top padding to the custom container.
     */
    private int fragmentStyle;

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_new_home_layout;
    }

    @Override
    protected void getViews() {
        detailText = mContentView.findViewById(R.id.detail_text);
        customizeText = mContentView.findViewById(R.id.customize_text);
        freeCustomizeIcon = mContentView.findViewById(com.jalrarex.chufaba.R.id.free_customize_icon);
        sloganImageLayout = mContentView.findViewById(R.id.slogan_image_layout);
        sloganDescText = mContentView.findViewById(R.id.slogan_desc_text);
        sloganImage =  mContentView.findViewById(R.id.slogan_image);
        sloganImage2 = mContentView.findViewById(R.id.slogan_image2);
        customContainerLayout = mContentView.findViewById(R.id.custom_container_layout);
        orderText = mContentView.findViewById(R.id.order_text);
        headerActivityPager = mContentView.findViewById(R.id.header_activity_pager);
        activityPager = mContentView.findViewById(R.id.activity_pager);

        contentLayout = mContentView.findViewById(com.jalrarex.chufaba.R.id.content_layout);
        refreshLayout = mContentView.findViewById(R.id.refresh_layout);
        nestedScrollView = mContentView.findViewById(R.id.nested_scroll_view);
        // Makes the scroll view's child stretch to at least the viewport height, so short content
        // still fills the screen under the refresh layout.
        nestedScrollView.setFillViewport(true);
    }

    /**
     * Stores the style in the argument bundle rather than a field, so the value survives when the
     * system recreates the fragment from its arguments.
     */
    public static Fragment newInstance(int style) {
        Fragment fragment = new HomeFragment();
        Bundle data = new Bundle();
        data.putInt(PARAMS_KEY_STYLE, style);
        fragment.setArguments(data);
        return fragment;
    }

    @Override
    protected void initFragment() {
        // Starts the asynchronous new-user query before any views are filled. Its callback later
        // toggles freeCustomizeIcon and may open the dialog.
        isTargetUser();
        // Guarded because greenrobot EventBus throws when the same subscriber registers twice, and
        // initFragment may run more than once on the same instance.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        Bundle data = getArguments();
        if (data != null) {
            fragmentStyle = data.getInt(PARAMS_KEY_STYLE, FRAGMENT_STYLE_NORMAL);
        }

        pagerGap = AndroidPlatformUtil.dpToPx(12);
        maskColor = mContext.getResources().getColor(R.color.x3);

        ViewBgUtils.setShapeBg(customizeText, GradientDrawable.RECTANGLE, Color.WHITE, AndroidPlatformUtil.dpToPx(16));
        SpannableStringUtils.setUnderlineSpan(orderText, ZNM_ORDER_TEXT, 0, ZNM_ORDER_TEXT.length());

        if (fragmentStyle == FRAGMENT_STYLE_RECOMMEND) {
            customContainerLayout.setPadding(customContainerLayout.getPaddingLeft(),
                    AndroidPlatformUtil.dpToPx(24),
                    customContainerLayout.getPaddingRight(),
                    customContainerLayout.getPaddingBottom());
        }

        // Cleared before the sections are added so that rerunning initFragment after a refresh
        // does not stack duplicate sections. A section is added only when its list is non-empty.
        contentLayout.removeAllViews();
        addRecommendLayout();
        addDesignerLayout();
        addScheduleLayout();
        addCommentLayout();


        // set ads
        setActivityData(headerActivityPager, homeInfo.guide_ads_new, true);
        // Unlike guide_ads_new, footer_ads is an object that may be null, so its user list is read
        // only when it exists. A null or empty list hides that pager.
        setActivityData(activityPager, homeInfo.footer_ads != null ? homeInfo.footer_ads.user : null,  false);

        // INVISIBLE rather than GONE keeps the slogan area's space when there is nothing to
        // rotate. initSlogan runs first so that any loop from an earlier call is cancelled before
        // a new one starts at index 0.
        if (!ListUtils.isEmpty(homeInfo.carousel_text)) {
            ((View) sloganImage.getParent()).setVisibility(View.VISIBLE);
            initSlogan();
            setSloganImage(sloganImage, sloganImage2, 0);
        } else {
            ((View) sloganImage.getParent()).setVisibility(View.INVISIBLE);
        }

        orderText.setOnClickListener(this);
        sloganImageLayout.setOnClickListener(this);
        sloganDescText.setOnClickListener(this);
        detailText.setOnClickListener(this);
        customizeText.setOnClickListener(this);
        freeCustomizeIcon.setOnClickListener(this);


        // Pauses the editor-picks autoplay while a finger is down and resumes it on up or cancel.
        // Returning false leaves the event to the scroll view, so scrolling itself is unaffected.
        nestedScrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (recommendPager != null) {
                    try {
                        switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                recommendPager.pauseAutoPlay();
                                break;

                            case MotionEvent.ACTION_UP:
                            case MotionEvent.ACTION_CANCEL:
                                recommendPager.startAutoPlay();
                                break;
                        }
                    } catch (Exception e) {
                        e.printStackTrace(System.out);
                    }
                }
                return false;
            }
        });
        // Links the content scroll to the header chrome. Any exception in this chain, such as a
        // null activity or a failed HomeActivity cast, is printed and the callback is otherwise
        // ignored.
        nestedScrollView.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
            @Override
            public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                try {
                    final View homeBarGroup = getActivity().findViewById(R.id.home_bar_group);

                    // The first callback only records the starting scroll, the direction baseline,
                    // and the bar group's current shift, negated so it is stored as a positive
                    // distance.
                    if (initialScrollY == Integer.MIN_VALUE) {
                        initialScrollY = scrollY;
                        lastY = scrollY;
                        translationy = -ViewHelper.getTranslationY(homeBarGroup);
                        LogUtils.warn("translationy >", "translationy:" + translationy);
                    } else {
                        // A smaller scrollY means the content moved back toward the top, which
                        // shows the bottom bar. Equal or larger values hide it.
                        if (scrollY < lastY) {
                            ((HomeActivity)getActivity()).showBottomBar();
                        } else {
                            ((HomeActivity)getActivity()).hideBottomBar();
                        }
                        lastY = scrollY;

                        // The bar travel is the scroll distance since the first callback plus the
                        // shift already present, clamped to between zero and the bar group's
                        // height. Example: bar 150px, start shift 0, initialScrollY 0; at scrollY
                        // 100 the travel is 100 and setTransaltion gets -100; at scrollY 300 it is
                        // capped at 150.
                        int offset = scrollY - initialScrollY;
                        int requireMovement = homeBarGroup.getHeight();
                        final float travel = offset + translationy > requireMovement ? requireMovement : offset + translationy;
                        final float ty = travel < 0 ? 0 : travel;
                        setTransaltion(-ty);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // Pull-to-refresh only re-requests data. loadData's callbacks are what stop the spinner,
        // on success, empty response and error alike.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadData();
            }
        });
    }

    /**
     * Asks the server whether the logged-in user id counts as a new user, where only the string
     * "1" in is_new_user means yes. The result is saved to preferences and broadcast as a
     * TargetUserEvent on both the success and the error path.
     */
    public void isTargetUser() {
        new ZnmHttpQuery<TargetUserInfo>(mContext, TargetUserInfo.class, new BaseHttpQuery.OnQueryFinishListener<TargetUserInfo>() {
            @Override
            public void onFinish(TargetUserInfo response) {
                isTargetUser = response.data != null && "1".equals(response.data.is_new_user);
                PreferencesUtils.putBoolean("key_is_target_user", isTargetUser);
                EventBus.getDefault().post(new EventBusModel.TargetUserEvent(isTargetUser));

                if (isTargetUser) {
                    // 是目标用户
                    freeCustomizeIcon.setVisibility(View.VISIBLE);
                } else {
                    freeCustomizeIcon.setVisibility(View.GONE);
                }
                // The bubble icon comes from a preference string stored elsewhere. It is loaded
                // even when the icon has just been hidden, so it is already in place if the icon
                // is shown later.
                freeCustomizeIcon.displayImage(PreferencesUtils.getString("key_free_customize_bubble_icon"));

                // 判断是否需要展示这个dialog
                showFreeCustomizeDialog();
            }


            // On failure the user is treated as not targeted. The icon is hidden and false is both
            // stored and broadcast, so listeners see the same answer as a negative response.
            @Override
            public void onError(int errorCode, String errorMsg) {
                isTargetUser = false;
                freeCustomizeIcon.setVisibility(View.GONE);
                PreferencesUtils.putBoolean("key_is_target_user", false);
                EventBus.getDefault().post(new EventBusModel.TargetUserEvent(isTargetUser));
            }
        }).doGetQuery(ServerConfig.urlWithSuffix(String.format("cardActivity/checkIsNewUser?user_id=%s", UserManager.getInstance(mContext.getApplicationContext()).getUserId())));
    }

    /**
     * Shows the free-customize dialog at most once per fragment instance. All four conditions must
     * hold: the user is a target, it has not been shown yet, the stored customize info is
     * non-empty, and a cached "rewardIcon" file exists.
     */
    private void showFreeCustomizeDialog() {
        if (isTargetUser && !shownCustomizeDialog) {
            String newUserFreeCustomizeInfo = PreferencesUtils.getString("key_new_user_free_customize");
            if (!TextUtils.isEmpty(newUserFreeCustomizeInfo)) {
                // The dialog image is read from a file in the ACache store. If that file was never
                // cached, nothing is shown and shownCustomizeDialog stays false, so a later check
                // can still show it.
                final File file = ACache.get(mContext.getApplication()).file("rewardIcon");
                if (file != null && file.exists()) {
                    final HomeAdDialog dialog = new HomeAdDialog(mContext, null);
                    dialog.setOnOkClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            WebViewActivity.startFreeCustomize(mContext);
                            dialog.dismiss();
                        }
                    });
                    dialog.show();
                    dialog.getAdView().displayImage(Uri.parse("file://" + file.getAbsolutePath()));
                    shownCustomizeDialog = true;
                }
            }
        }
    }

    /**
     * Resets the two slogan views to hidden with no animation. It also removes every pending
     * callback and message on mHandler, which stops any earlier slogan cycle, because that cycle
     * lives only as delayed runnables.
     */
    private void initSlogan() {
        sloganImage.clearAnimation();
        sloganImage2.clearAnimation();

        sloganImage.setVisibility(View.INVISIBLE);
        sloganImage2.setVisibility(View.INVISIBLE);

        mHandler.removeCallbacksAndMessages(null);
    }

    /**
     * The two image views take turns in a loop. The first view slides in from 20dp to the left
     * while fading in over 500ms, and 5 seconds later it slides out 20dp to the right and fades.
     * The method then calls itself with the views swapped and the next index. It runs until
     * mHandler is cleared.
     */
    private void setSloganImage(final NetworkImageView sloganImage, final NetworkImageView sloganImage2, final int index) {
        sloganImage.displayImage(homeInfo.carousel_text.get(index));

        // show in animation
        AnimationSet animationSet = new AnimationSet(true);
        animationSet.setDuration(500);
        TranslateAnimation translateAnimation = new TranslateAnimation(-AndroidPlatformUtil.dpToPx(20), 0, 0, 0);
        translateAnimation.setInterpolator(new DecelerateInterpolator());
        AlphaAnimation alphaAnimation = new AlphaAnimation(0, 1);

        animationSet.addAnimation(translateAnimation);
        animationSet.addAnimation(alphaAnimation);
        sloganImage.startAnimation(animationSet);
        sloganImage.setVisibility(View.VISIBLE);

        // Each cycle posts one runnable 5000ms ahead. The outgoing view's exit animation and the
        // other view's entry start in the same run, so the two slogans cross-fade.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // show out animation
                sloganImage.clearAnimation();

                AnimationSet animationSet = new AnimationSet(true);
                animationSet.setDuration(500);
                TranslateAnimation translateAnimation1 = new TranslateAnimation(0, AndroidPlatformUtil.dpToPx(20), 0, 0);
                translateAnimation1.setInterpolator(new AccelerateInterpolator());
                AlphaAnimation alphaAnimation1 = new AlphaAnimation(1, 0);
                animationSet.addAnimation(translateAnimation1);
                animationSet.addAnimation(alphaAnimation1);
                sloganImage.startAnimation(animationSet);
                // The view is hidden only when the fade-out ends. Otherwise it would reappear
                // after the animation, because animations do not change visibility.
                alphaAnimation1.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        sloganImage.setVisibility(View.INVISIBLE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                // The index wraps to 0 after the last entry. With 3 entries the sequence is 0 on
                // view A, 1 on B, 2 on A, 0 on B. With a single entry it stays 0 and only the
                // views alternate.
                int setIndex = ((index+1) == homeInfo.carousel_text.size()) ? 0 : index + 1;
                setSloganImage(sloganImage2, sloganImage, setIndex);
            }
        }, 5000);
    }

    /**
     * Autoplay of the editor-picks pager follows the fragment's visibility. recommendPager stays
     * null when that section was never added.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (recommendPager != null) {
            recommendPager.startAutoPlay();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (recommendPager != null) {
            recommendPager.pauseAutoPlay();
        }
        // Leaving the home page sends the article clicks recorded so far to StatisticsService.
        HomeRecommendAdapter.commitEvent(mContext);
    }

    /**
     * add recommend layout 编辑精选
     */
    private void addRecommendLayout() {
        if (!ListUtils.isEmpty(homeInfo.recommended_articles)) {
            final View itemView = View.inflate(mContext, R.layout.item_home_layout, null);
            final TextView titleText = (TextView) itemView.findViewById(R.id.title_text);
            final TextView viewMoreText = (TextView) itemView.findViewById(R.id.view_text);
            recommendPager = itemView.findViewById(R.id.content_pager);

            titleText.setText("编辑精选");

            final int pagerMargin = AndroidPlatformUtil.dpToPx(48);
            // Page height is the card width at 4:3 plus a 48dp margin above and below. Example at
            // 1080px wide and 3px per dp: (1080 - 144) * 4/3 = 1248, plus 288, gives 1536px.
            final int pagerHeight = (int) ((mScrWidth - pagerMargin) * H_W) + pagerMargin * 2;

            // layout the pager
            recommendPager.setVelocityLimit(VELOCITY_LIMIT_10000);
            // The negative page margin and negative padding make neighbouring cards overlap the
            // current one. The item alpha and scale values are handed to AutoViewPager as they
            // are.
            recommendPager.setPageMargin(-AndroidPlatformUtil.dpToPx(80));
            recommendPager.setPagerWidth(mScrWidth);
            recommendPager.setPagerPadding(-pagerMargin/2);
            recommendPager.setAutoPlay(true);
            recommendPager.setRestartLoop(true);
            recommendPager.setAutoSwitchTime(20000);
            recommendPager.setItemAlpha(0.5f);
            recommendPager.setItemScale(0.9f);
            recommendPager.setUseAnimation(true);

            // A completed release on the pager opens the full recommend list, the same destination
            // as the title and "view more" taps.
            recommendPager.setOnReleaseCompleteListener(new PullToRefreshViewPager.OnReleaseCompleteListener() {
                @Override
                public void onReleaseComplete() {
                    startActivity(new Intent(mContext, RecommendListActivity.class));
                }
            });
            recommendPager.setOnItemViewListener(new AutoViewPager.OnItemViewListener() {
                @Override
                public View getView(ViewGroup parent, int position) {
                    View view = HomeRecommendAdapter.bindView(mContext, homeInfo.recommended_articles.get(position));
                    // The height is written into the parent's own LayoutParams object, and that
                    // object is then reused for the child. Every page therefore shares one params
                    // instance with the height fixed to pagerHeight.
                    ViewGroup.LayoutParams params = parent.getLayoutParams();
                    params.height= pagerHeight;
                    parent.addView(view, params);
                    return view;
                }
            });
            recommendPager.setAdapter(homeInfo.recommended_articles.size());

            titleText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(mContext, RecommendListActivity.class));
                }
            });
            viewMoreText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(mContext, RecommendListActivity.class));
                }
            });

            contentLayout.addView(itemView);
        }
    }

    /**
     * add designer content 优秀定制师推荐
     */
    private void addDesignerLayout() {
        if (!ListUtils.isEmpty(homeInfo.recommended_designers)) {
            final View itemView = View.inflate(mContext, R.layout.item_home_layout, null);
            final TextView titleText = (TextView) itemView.findViewById(R.id.title_text);
            final TextView viewMoreText = (TextView) itemView.findViewById(R.id.view_text);
            final View designerLayout = itemView.findViewById(R.id.designer_layout);
            final TextView designerNameText = (TextView) itemView.findViewById(R.id.designer_name_text);
            final TextView designerLevelText = (TextView) itemView.findViewById(R.id.designer_level_text);
            final TextView designerDescText = (TextView) itemView.findViewById(R.id.designer_desc_text);
            final TextView commentRatingValueText = (TextView)itemView.findViewById(R.id.comment_rating_value_text);
            final NetworkImageView designerIconView = itemView.findViewById(R.id.designer_icon);
            final NetworkImageView designerLevelIconView = itemView.findViewById(R.id.designer_level_icon);
            final StarRatingBar ratingBar = itemView.findViewById(R.id.designer_comment_rating);
            final AutoViewPager contentPager = itemView.findViewById(R.id.content_pager);

            // The main designer photo takes half the width left after 72dp of insets. Example at
            // 1080px and 3px per dp: (1080 - 216) / 2 = 432 wide and 576 tall, and the view itself
            // is 48dp larger in each direction, giving 576 x 720.
            final int mainDesignerIconWidth = (mScrWidth - AndroidPlatformUtil.dpToPx(72)) / 2;
            final int mainDesignerIconHeight = (int) (mainDesignerIconWidth * H_W);
            designerIconView.setLayoutParams(new LinearLayout.LayoutParams(mainDesignerIconWidth + AndroidPlatformUtil.dpToPx(48), mainDesignerIconHeight + AndroidPlatformUtil.dpToPx(48)));

            titleText.setText("优秀定制师推荐");
            designerLayout.setVisibility(View.VISIBLE);
            itemView.setPadding(0, 0, 0, AndroidPlatformUtil.dpToPx(48));
            viewMoreText.setPadding(viewMoreText.getPaddingLeft(), viewMoreText.getPaddingTop(),
                    viewMoreText.getPaddingRight(), AndroidPlatformUtil.dpToPx(20));

            // bind main content first
            final HomeDataBean.RecommendedDesignersBean designerInfo = homeInfo.recommended_designers.get(0);
            final int znmDesignerLevelColor = mContext.getResources().getColor(R.color.z1);
            final int brandDesignerLevelColor = mContext.getResources().getColor(R.color.b6);

            designerIconView.displayImage(designerInfo.image, mainDesignerIconWidth, mainDesignerIconHeight, true);
            designerNameText.setText(designerInfo.name);
            if (designerInfo.isZnmDesigner()) {
                designerLevelIconView.displayImage(designerInfo.level_icon);
                designerLevelText.setText(designerInfo.level_name);
                designerLevelText.setTextColor(znmDesignerLevelColor);
            } else {
                designerLevelIconView.displayImage(R.drawable.designer_level_gray_icon);
                designerLevelText.setText("品牌定制师");
                designerLevelText.setTextColor(brandDesignerLevelColor);
            }

            // Without a description the quotation icon is removed as well, leaving no empty quote
            // marks.
            if (!TextUtils.isEmpty(designerInfo.desc)) {
                designerDescText.setText(designerInfo.desc);
            } else {
                itemView.findViewById(R.id.quotation_icon).setVisibility(View.GONE);
            }
            ratingBar.setRating(ConvertUtils.stringToFloat(designerInfo.star_num));

            StringBuilder sb = new StringBuilder();
            // The approval rate is shown as a percentage with one decimal place. For example,
            // "0.9876" becomes 987.6, rounds to 988, divides to 98.8 and displays as "98.8%".
            sb.append(Math.round(ConvertUtils.stringToFloat(designerInfo.good_appraise_rate) * 1000) / 10f)
                    .append("%");
            commentRatingValueText.setText(sb);
            ChufabaApplication.setFontApe(commentRatingValueText);

            // bind pager content
            final int pagerWidth = (mScrWidth - AndroidPlatformUtil.dpToPx(48)) / 3;
            final int pagerHeight = (int)(pagerWidth * H_W + AndroidPlatformUtil.dpToPx(64));
            final int smallItemIconWidth = (mScrWidth - AndroidPlatformUtil.dpToPx(72)) / 3;
            final int smallItemIconHeight = (int) (smallItemIconWidth * H_W);

            /** 优秀定制师推荐去掉第一个designer */
            homeInfo.recommended_designers.remove(0);
            // The first designer has just been removed from homeInfo's list because the main card
            // already shows it. Pager positions therefore index the remaining designers, and each
            // call on the same homeInfo drops one more leading entry. With only one designer the
            // pager is hidden while the main card stays.
            if (ListUtils.isEmpty(homeInfo.recommended_designers)) {
                // if empty other designers, gone this pager.
                contentPager.setVisibility(View.GONE);
            } else {
                contentPager.setVelocityLimit(VELOCITY_LIMIT_5000);
                // Each page is 24dp wider than its content, and the negative 12dp page margin
                // pulls the pages together.
                contentPager.setPagerWidth(pagerWidth + AndroidPlatformUtil.dpToPx(24));
                contentPager.setPageMargin(-pagerGap);

                contentPager.setOnReleaseCompleteListener(new PullToRefreshViewPager.OnReleaseCompleteListener() {
                    @Override
                    public void onReleaseComplete() {
                        startActivity(new Intent(mContext, ExcellentDesignerListActivity.class));
                    }
                });
                contentPager.setOnItemViewListener(new AutoViewPager.OnItemViewListener() {
                    @Override
                    public View getView(ViewGroup parent, int position) {
                        View designerItemView = View.inflate(mContext, R.layout.item_home_designer_layout, null);
                        TextView designerNameText = (TextView) designerItemView.findViewById(R.id.designer_name_text);
                        TextView designerLevelText = (TextView) designerItemView.findViewById(R.id.designer_level_text);
                        NetworkImageView designerIconView = (NetworkImageView) designerItemView.findViewById(R.id.designer_icon);
                        NetworkImageView designerLevelIconView = (NetworkImageView) designerItemView.findViewById(R.id.designer_level_icon);

                        // The level colors were read once outside getView and are captured here,
                        // so every page uses the same two colors as the main card.
                        final HomeDataBean.RecommendedDesignersBean designer = homeInfo.recommended_designers.get(position);
                        designerIconView.displayImage(designer.image, smallItemIconWidth, smallItemIconHeight, true);
                        designerNameText.setText(designer.name);
                        if (designer.isZnmDesigner()) {
                            designerLevelIconView.displayImage(designer.level_icon);
                            designerLevelText.setText(designer.level_name);
                            designerLevelText.setTextColor(znmDesignerLevelColor);
                        } else {
                            designerLevelIconView.displayImage(R.drawable.designer_level_gray_icon);
                            designerLevelText.setText("品牌定制师");
                            designerLevelText.setTextColor(brandDesignerLevelColor);
                        }

                        // A designer tap opens a shareable web profile whose address is built from
                        // designer_id, using the name and photo as share title and image.
                        designerItemView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                WebViewActivity.startWithShare(mContext,
                                        designer.name,
                                        String.format("https://shop.example/personal/%s", designer.designer_id),
                                        designer.image);
                            }
                        });


                        ViewGroup.LayoutParams params = parent.getLayoutParams();
                        params.height = pagerHeight;
                        parent.addView(designerItemView, params);
                        return designerItemView;
                    }
                });
                contentPager.setAdapter(homeInfo.recommended_designers.size());
            }

            titleText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(mContext, ExcellentDesignerListActivity.class));
                }
            });
            viewMoreText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(mContext, ExcellentDesignerListActivity.class));
                }
            });
            designerLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    WebViewActivity.startWithShare(mContext, designerInfo.name,
                            String.format("https://shop.example/personal/%s", designerInfo.designer_id), designerInfo.image);
                }
            });


            // The section shows with the main designer even when the pager is gone.
            contentLayout.addView(itemView);

        }
    }

    /**
     * add schedule content 甄选行程参考
     */
    private void addScheduleLayout() {
        if (!ListUtils.isEmpty(homeInfo.recommended_routes)) {
            final View itemView = View.inflate(mContext, R.layout.item_home_layout, null);
            final TextView titleText = (TextView) itemView.findViewById(R.id.title_text);
            final TextView viewMoreText = (TextView) itemView.findViewById(R.id.view_text);
            final AutoViewPager contentPager = itemView.findViewById(R.id.content_pager);

            titleText.setText("甄选行程参考");

            // Pages are slightly wider than half the screen, and the 36dp negative margin overlaps
            // them. Height comes from the narrower image width. Example at 1080px and 3px per dp:
            // page 594 wide, image 450 x 600, page height 600 + 144 = 744. These locals hide the
            // iconWidth and iconHeight fields.
            final int pagerWidth = (mScrWidth + AndroidPlatformUtil.dpToPx(36)) / 2;
            final int pagerWidth2 = (mScrWidth - AndroidPlatformUtil.dpToPx(60)) / 2;
            final int pagerHeight = (int) (pagerWidth2 * H_W) + AndroidPlatformUtil.dpToPx(48);
            final int iconWidth = (mScrWidth - AndroidPlatformUtil.dpToPx(60)) / 2;
            final int iconHeight = (int) (iconWidth * H_W);

            itemView.setPadding(0, 0, 0, AndroidPlatformUtil.dpToPx(36));
            viewMoreText.setPadding(viewMoreText.getPaddingLeft(), viewMoreText.getPaddingTop(),
                    viewMoreText.getPaddingRight(), AndroidPlatformUtil.dpToPx(20));

            // One top-to-bottom gradient of x4, x2 and x4 with 8dp corners is built once. That
            // single Drawable instance is then set as the background of every route page.
            final int color = mContext.getResources().getColor(R.color.x4);
            Drawable drawable = ViewBgUtils.getDrawable(
                    GradientDrawable.RECTANGLE,
                    GradientDrawable.Orientation.TOP_BOTTOM,
                    new int[]{
                            color,
                            mContext.getResources().getColor(R.color.x2),
                            color
                    },
                    AndroidPlatformUtil.dpToPx(8));


            contentPager.setVelocityLimit(VELOCITY_LIMIT_5000);
            contentPager.setPagerWidth(pagerWidth);
            contentPager.setPageMargin(-pagerGap*3);
            contentPager.setPagerPadding(0);

            contentPager.setOnReleaseCompleteListener(new PullToRefreshViewPager.OnReleaseCompleteListener() {
                @Override
                public void onReleaseComplete() {
                    startActivity(new Intent(mContext, BestScheduleListActivity.class));
                }
            });
            contentPager.setOnItemViewListener(new AutoViewPager.OnItemViewListener() {
                @Override
                public View getView(ViewGroup parent, int position) {
                    View contentView = View.inflate(mContext, R.layout.item_schedule_layout, null);
                    View scheduleLayout = contentView.findViewById(R.id.schedule_content_layout);
                    NetworkImageView imageView = (NetworkImageView) contentView.findViewById(com.jalrarex.chufaba.R.id.schedule_icon);
                    TextView titleText = (TextView) contentView.findViewById(R.id.schedule_title_text);
                    TextView cityText = (TextView) contentView.findViewById(com.jalrarex.chufaba.R.id.destination_text);
                    TextView travelDateText = (TextView) contentView.findViewById(R.id.travel_date_text);

                    // The parent's LayoutParams, with the height changed, are set on the child
                    // before the addView call that takes no params, so the child is added with
                    // that height.
                    ViewGroup.LayoutParams params = parent.getLayoutParams();
                    params.height = pagerHeight;
                    contentView.setLayoutParams(params);
                    scheduleLayout.setBackgroundDrawable(drawable);


                    // A fresh white 6dp dot is made for each page and shared by its two text
                    // views. setBounds must come first because setCompoundDrawables uses the
                    // bounds already on the drawable.
                    Drawable circle = ViewBgUtils.getDrawable(GradientDrawable.OVAL, Color.WHITE, 0);
                    int dotWidth = AndroidPlatformUtil.dpToPx(6);
                    int dotPadding = AndroidPlatformUtil.dpToPx(8);
                    circle.setBounds(0, 0, dotWidth, dotWidth);
                    cityText.setCompoundDrawablePadding(dotPadding);
                    cityText.setCompoundDrawables(circle, null, null, null);
                    travelDateText.setCompoundDrawablePadding(dotPadding);
                    travelDateText.setCompoundDrawables(circle, null, null, null);

                    final HomeDataBean.RecommendedRoutesBean data = homeInfo.recommended_routes.get(position);
                    imageView.displayImage(data.route_icon, iconWidth, iconHeight, true);
                    titleText.setText(data.route_title);
                    travelDateText.setText(data.days_total+"天");

                    DestinationBean destinationBean = new DestinationBean();

                    // City names are joined with "、" and the trailing separator is removed, so
                    // "A", "B" gives "A、B". When there are no cities the text view keeps its
                    // layout default.
                    if (!ListUtils.isEmpty(data.target_city_info)) {
                        StringBuilder cityBuilder = new StringBuilder();
                        destinationBean.data = new ArrayList<>();

                        for(HomeDataBean.TargetCityInfoBean item : data.target_city_info) {
                            cityBuilder.append(item.place_name).append("、");
                            destinationBean.data.add(new DestinationBean.DestinationItemBean(item.place_id, item.place_name));
                        }
                        if (cityBuilder.length() > 0) {
                            cityBuilder.deleteCharAt(cityBuilder.length() - 1);
                        }
                        cityText.setText(cityBuilder);
                    }


                    // A tap opens the route's web page, using the route title and icon for
                    // sharing. No description is passed.
                    contentView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            WebViewActivity.startWithShareAndDesc(mContext, data.route_title, null, data.route_url, data.route_icon);
                        }
                    });

                    parent.addView(contentView);
                    return contentView;
                }
            });
            contentPager.setAdapter(homeInfo.recommended_routes.size());

            titleText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(mContext, BestScheduleListActivity.class));
                }
            });
            viewMoreText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(mContext, BestScheduleListActivity.class));
                }
            });

            contentLayout.addView(itemView);
        }
    }


    /**
     * add COMMENT content 真实用户评价
     */
    private void addCommentLayout() {
        if (!ListUtils.isEmpty(homeInfo.recommended_appraises)) {
            final View itemView = View.inflate(mContext, R.layout.item_home_layout, null);
            final TextView titleText = (TextView) itemView.findViewById(R.id.title_text);
            final TextView viewMoreText = (TextView) itemView.findViewById(R.id.view_text);
            final AutoViewPager contentPager = itemView.findViewById(R.id.content_pager);

            titleText.setText("真实用户评价");

            final int pageWidth = mScrWidth;
            // The page spans the full screen width. Its height is a third of the width less 108dp,
            // plus 282dp. Example at 1080px and 3px per dp: (1080 - 324) / 3 + 846 = 1098px.
            final int pageHeight = (mScrWidth - AndroidPlatformUtil.dpToPx(108)) / 3 + AndroidPlatformUtil.dpToPx(282);
            ViewBgUtils.getDrawable(GradientDrawable.RECTANGLE, mContext.getResources().getColor(R.color.b8), AndroidPlatformUtil.dpToPx(16));

            viewMoreText.setPadding(viewMoreText.getPaddingLeft(), viewMoreText.getPaddingTop(),
                    viewMoreText.getPaddingRight(), AndroidPlatformUtil.dpToPx(32));

            contentPager.setVelocityLimit(VELOCITY_LIMIT_10000);
            contentPager.setPageMargin(pagerGap);
            contentPager.setPagerPadding(AndroidPlatformUtil.dpToPx(24));
            // A completed release passes the loaded comment list itself to the list screen. The
            // title and "more" taps use enter() with a fixed argument instead.
            contentPager.setOnReleaseCompleteListener(new PullToRefreshViewPager.OnReleaseCompleteListener() {
                @Override
                public void onReleaseComplete() {
                    startActivity(new Intent(mContext, HomeCommentListActivity.class)
                            .putExtra("comment", homeInfo.recommended_appraises));
                }
            });
            contentPager.setOnItemViewListener(new AutoViewPager.OnItemViewListener() {
                @Override
                public View getView(ViewGroup parent, int position) {
                    ViewGroup.LayoutParams params = parent.getLayoutParams();
                    params.width = pageWidth;
                    params.height = pageHeight;
                    final HomeDataBean.RecommendedAppraisesBean data = homeInfo.recommended_appraises.get(position);
                    View itemView = CommentView.createCommentView(getActivity(), data);
                    parent.addView(itemView, params);
                    return itemView;
                }
            });

            contentPager.setAdapter(homeInfo.recommended_appraises.size());

            titleText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    HomeCommentListActivity.enter(mContext, "2626");
                }
            });
            viewMoreText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    HomeCommentListActivity.enter(mContext, "2626");
                }
            });

            contentLayout.addView(itemView);
        }
    }

    /**
     * Fills an ad pager. The pager is hidden when the list is null or empty. Autoplay, looping,
     * 5-second switching and the indicator are turned on only when there is more than one ad.
     */
    private void setActivityData(AutoViewPager pager, final List<HomeDataBean.UserBean> adList, final boolean isHeader) {
        if (ListUtils.isEmpty(adList)) {
            pager.setVisibility(View.GONE);
        } else {
            final int pagerContentWidth = mScrWidth - AndroidPlatformUtil.dpToPx(48);
            // Square-ish ad height is a quarter of the width less 48dp, plus 20dp. Example at
            // 1080px and 3px per dp: 936 / 4 + 60 = 294px. It is applied to the pager and to every
            // page.
            final int iconHW = pagerContentWidth / 4 + AndroidPlatformUtil.dpToPx(20);
            final int radius = AndroidPlatformUtil.dpToPx(16);
            final int padding = AndroidPlatformUtil.dpToPx(8);
            final int outerPadding = AndroidPlatformUtil.dpToPx(10);
            final int layoutHeight = padding * 3 + iconHW;
            final int shadowColor = ContextCompat.getColor(mContext, R.color.x1);

            final int size = adList.size();
            if (size > 1) {
                pager.setAutoPlay(true);
                pager.setPageMargin(AndroidPlatformUtil.dpToPx(4));
                pager.setLoopPlay(true);
                pager.setSwitchTime(5000);
                pager.setShowIndicator(true);
            }

            // The pager must already have LayoutParams from its layout file, because the height is
            // written into the existing object.
            pager.getLayoutParams().height = iconHW;
            final ViewGroup.LayoutParams itemParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, iconHW);

            pager.setOnItemViewListener(new AutoViewPager.OnItemViewListener() {
                @Override
                public View getView(ViewGroup parent, int position) {
                    final HomeDataBean.UserBean data = adList.get(position);
                    // Each ad is a rounded image with 10dp side padding and 20dp bottom padding.
                    // That padding leaves room for the shadow drawn by ShadowDrawable around the
                    // rounded corners.
                    NetworkImageView imageView = new NetworkImageView(mContext);
                    imageView.setPadding(outerPadding, 0, outerPadding, outerPadding * 2);
                    imageView.setShape(NetworkImageView.SHAPE_ROUND_RECT);
                    imageView.setRadius(radius);
                    imageView.displayImage(data.cover_image, R.drawable.default_placeholder_image,
                            pagerContentWidth, iconHW, ImageView.ScaleType.CENTER_INSIDE);
                    ShadowDrawable.setShadowDrawable(imageView, 0, radius, shadowColor, outerPadding, 0, outerPadding);
                    parent.addView(imageView, itemParams);

                    imageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Targets recognized by isXcx open a mini program, using the app id
                            // and path parsed from the same target_uri. Every other target opens
                            // in the web view.
                            if (HomeRecommendAdapter.isXcx(data.target_uri)) {
                                HomeRecommendAdapter.enterMiniProgram(mContext,
                                        HomeRecommendAdapter.getAppId(data.target_uri),
                                        HomeRecommendAdapter.getPath(data.target_uri));
                            } else {
                                WebViewActivity.startWithShareAndDesc(mContext, data.title, null, data.target_uri, data.cover_image);
                            }
                        }
                    });

                    return imageView;
                }
            });

            pager.setAdapter(size, 1);
        }
    }

    /**
     * Success needs both code 1 and non-null data. Only then is homeInfo replaced and the finish
     * message sent. An empty or failed response leaves the previous homeInfo in place.
     */
    @Override
    protected void loadData() {
        super.loadData();
        new ZnmCachedHttpQuery<HomeDataBean>(mContext, HomeDataBean.class, new BaseHttpQuery.OnQueryFinishListener<HomeDataBean>() {

            @Override
            public void onFinish(HomeDataBean response) {
                if (response.code == 1 && response.data != null) {
                    homeInfo = response.data;
                    notifyLoadFinish(MSG_LOAD_FINISH);
                } else {
                    notifyLoadFinish(MSG_LOAD_EMPTY);
                }

                // refreshLayout is checked for null because this callback may arrive after the
                // views were released or before getViews has run.
                if (refreshLayout != null) {
                    refreshLayout.setRefreshing(false);
                }
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                notifyLoadFinish(MSG_LOAD_FAILURE);

                if (refreshLayout != null) {
                    refreshLayout.setRefreshing(false);
                }
            }
        }).doGetQuery(ServerConfig.urlWithSuffix("tripIndex/homeData?fix_data=1"));
    }

    /**
     * Scrolls the content by the negated delta, so a positive dy moves toward the top. The int
     * cast truncates, so 2.7 scrolls by 2px.
     */
    public void scrollRecycleView(float dy) {
        if (nestedScrollView != null) {
            nestedScrollView.scrollBy(0, (int)-dy);
        }
    }


    /**
     * Shifts both the activity's bar group and the parent fragment's sliding tabs by the same
     * offset, then reports it to the parent. The parent must be an InspirationFragment; otherwise
     * the cast throws and the exception is only printed.
     */
    public void setTransaltion(float offset) {
        try {
            final View barLayout = getActivity().findViewById(R.id.home_bar_group);
            final View tabLayout = getParentFragment().getView().findViewById(R.id.sliding_tabs);
            ViewHelper.setTranslationY(tabLayout, offset);
            ViewHelper.setTranslationY(barLayout, offset);
            ((InspirationFragment) getParentFragment()).setScrollOffset(offset);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * All slogan parts and the detail text open the same about page, whose URL is read from
     * preferences at tap time. The customize button also logs an analytics event.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.order_text :
                viewCustomOrder();
                break;

            case R.id.slogan_image_layout:
            case R.id.slogan_desc_text:
            case R.id.detail_text:
                WebViewActivity.start(mContext, "关于示例应用", PreferencesUtils.getString("aboutUrl"));

                break;

            case R.id.customize_text:
                startActivity(new Intent(mContext, SelectDestinationActivity.class));
                MobclickAgent.onEvent(mContext, "homeFreeCustomEvent");
                break;

            case com.jalrarex.chufaba.R.id.free_customize_icon:
                WebViewActivity.startFreeCustomize(mContext);
                break;
        }
    }

    /**
     * show a tip dialog, then open the order page in the mini program
     */
    private void viewCustomOrder() {
        // Tells the user they will leave for the mini program before opening it. The order path is
        // formatted with the stored phone number, which defaults to an empty string.
        new AlertDialog.Builder(mContext, R.style.Theme_AppCompat_Light_Dialog_Alert)
                .setTitle("提示")
                .setMessage(getString(R.string.enter_mini_program_tip))
                .setPositiveButton("好的", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        HomeRecommendAdapter.enterMiniProgram(mContext, getString(R.string.mini_program_app_id),
                                getString(R.string.mini_program_order_path, PreferencesUtils.getString("key_znm_tel_number", "")));
                    }
                }).show();
    }

    /**
     * A submitted order immediately offers the order page and hides the free-customize icon. The
     * null check covers an event that arrives before the views are bound.
     */
    @Subscribe
    public void onEvent(EventBusModel.SubmitOrderEvent event) {
        viewCustomOrder();
        if (freeCustomizeIcon != null) {
            freeCustomizeIcon.setVisibility(View.GONE);
        }
    }

    /**
     * Reruns the new-user check after login. The icon and preference are updated, but the dialog
     * still appears at most once per fragment instance.
     */
    @Subscribe
    public void onEvent(EventBusModel.LoginEvent event) {
        // 登陆后是否为targetUser, 以此判断是否显示dialog
        isTargetUser();
    }

    /**
     * Unregisters from EventBus and clears mHandler. This ends the endless slogan loop, so no
     * delayed runnable touches views after the fragment is destroyed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        mHandler.removeCallbacksAndMessages(null);
    }
}
