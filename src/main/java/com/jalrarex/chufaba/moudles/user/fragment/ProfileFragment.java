/*
 * Builds a profile screen in one of two modes: the signed-in user's own profile, or another user
 * chosen by numeric id or hx uid. onCreate reads the mode from the arguments, then from saved
 * state, and creates the child list pages. Own profile: the header is drawn from the cached User,
 * a profile request refreshes the counts, and local broadcasts redraw the screen on login sync and
 * clear it on logout. Other user: a single asset request fills the header, the follow state, the
 * first page items and the tab counts. syncScroll moves the shared header with the visible page
 * and passes the same offset to the other pages through ProfilePagerAdapter.
 */
package com.jalrarex.chufaba.moudles.user.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.github.ksoichiro.android.observablescrollview.CacheFragmentStatePagerAdapter;
import com.github.ksoichiro.android.observablescrollview.ScrollUtils;
import com.github.ksoichiro.android.observablescrollview.TouchInterceptionFrameLayout;
import com.github.ksoichiro.android.observablescrollview.Scrollable;
import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.app.ChufabaApplication;
import com.jalrarex.chufaba.common.controller.EventHandler;
import com.jalrarex.chufaba.common.controller.MainContext;
import com.jalrarex.chufaba.common.dialog.LoginDialog;
import com.jalrarex.chufaba.common.listener.OnPageChangedListener;
import com.jalrarex.chufaba.common.logic.ActionBarToggleListener;
import com.jalrarex.chufaba.common.view.fresco.BaseSimpleDraweeView;
import com.jalrarex.chufaba.common.view.photoview.DraweePhotoView;
import com.jalrarex.chufaba.connection.UserApi;
import com.jalrarex.chufaba.connection.callback.ResultCallback;
import com.jalrarex.chufaba.model.User;
import com.jalrarex.chufaba.model.VO.UserAssetVO;
import com.jalrarex.chufaba.model.VO.UserVO;
import com.jalrarex.chufaba.model.service.UserService;
import com.jalrarex.chufaba.moudles.base.BaseFragment;
import com.jalrarex.chufaba.moudles.chat.activity.ChatActivity;
import com.jalrarex.chufaba.moudles.chat.helper.ChatAccountIds;
import com.jalrarex.chufaba.moudles.custom.utils.PreferencesUtils;
import com.jalrarex.chufaba.moudles.custom.view.HomeRecommendAdapter;
import com.jalrarex.chufaba.moudles.fund.FundActivity;
import com.jalrarex.chufaba.moudles.fund.VoucherActivity;
import com.jalrarex.chufaba.moudles.user.SocialRelationListActivity;
import com.jalrarex.chufaba.util.BroadcastActions;
import com.jalrarex.chufaba.util.DisplayUtil;
import com.jalrarex.chufaba.util.StringUtils2;
import com.jalrarex.chufaba.util.ToastUtils;
import com.jalrarex.chufaba.util.image.ImageUtils;
import com.jalrarex.common.base.FlexibleSpaceWithImageBaseFragment;
import com.jalrarex.common.wiget.SlidingTabLayout;
import com.nineoldandroids.view.ViewHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The View.OnClickListener this class implements is attached only to the three tab titles. Header
 * buttons go through the separate clickListener field, so a new header id added to this onClick is
 * never reached unless it is registered with this.
 */
public class ProfileFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Used by getPageTitle and as the modulus in createItem. Its length of 3 matches the
     * current-user page count, while another user's profile gets only two pages.
     */
    private static final String[] TAB_TITLES = new String[]{"行程", "印象", "收藏"};
    /**
     * True when the arguments or the saved state contain the current_user_mode key. It decides the
     * page count, which header block is visible, and whether the broadcast receivers and the event
     * handler are registered.
     */
    public boolean isCurrentUser;
    /**
     * Target account id, where -1 means unknown. onAssetsLoaded overwrites it with the id from the
     * loaded UserVO, so a profile opened by hx uid later follows and opens social relations by the
     * numeric id.
     */
    private int userId = -1;
    /**
     * Second identifier set by newInstanceByHxUid. loadOtherUser sends it only when userId is not
     * positive.
     */
    private String hxUid = "";
    private BaseSimpleDraweeView avatarView;
    private TextView nameView;
    private TextView introView;
    private TextView title3View;
    private ImageView vTagImage;
    private TextView vTagText;
    private TextView vIntroView;
    private View followLayout;
    private ImageView followIcon;
    private TextView followTipView;

    /**
     * Counts for the signed-in user, -1 until the profile loads. followingCount then moves with
     * FRIEND_LIST_CHANGED events and with the delta returned from the social-relation screen.
     * openSocialRelation passes both counts on.
     */
    private int followingCount = -1;
    private int followerCount = -1;

    private ProfilePagerAdapter pagerAdapter;
    private ViewPager viewPager;
    private OnPageChangedListener pageChangedListener;

    private JournalListFragment journalFragment;
    private UserPoiCommentListFragment commentFragment;
    private FavouriteFragment favouriteFragment;
    /**
     * Pages in tab order: journal, impression, and favourite only in current-user mode. The same
     * list instance goes to ProfilePagerAdapter, so onCreate must fill it before onCreateView
     * builds the adapter.
     */
    private List<FlexibleSpaceWithImageBaseFragment> fragments;

    private DraweePhotoView photoView;

    private ActionBarToggleListener profileActions;
    private SlidingTabLayout slidingTabs;

    /**
     * Another user's profile from getUserAssets, null until the response arrives. Follow, chat,
     * the avatar overlay and social relations each check it and skip or return early on null.
     */
    private UserVO userVO;
    private TextView fundCountView;
    private ImageView loginTipView;

    /**
     * Marks current-user mode only by the presence of the current_user_mode key. onCreate checks
     * containsKey and never reads the stored int.
     */
    public static ProfileFragment newInstance() {
        ProfileFragment fragment = new ProfileFragment();
        Bundle args = new Bundle();
        args.putInt("current_user_mode", -123);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Switches to current-user mode when uid equals the signed-in main_account. Opening one's own
     * profile by id therefore shows the own-account layout instead of the follow and chat buttons.
     */
    public static ProfileFragment newInstance(int uid) {
        ProfileFragment fragment;
        if (ChufabaApplication.getCurrentUser() != null && ChufabaApplication.getCurrentUser().main_account == uid) {
            fragment = newInstance();
        } else {
            fragment = new ProfileFragment();
            Bundle args = new Bundle();
            args.putInt("uid", uid);
            fragment.setArguments(args);
        }
        return fragment;
    }

    /**
     * Only hx_uid is stored, so userId stays -1 and loadOtherUser sends the hx uid. Unlike the id
     * variant, this does not check whether the uid belongs to the signed-in user.
     */
    public static ProfileFragment newInstanceByHxUid(String uid) {
        ProfileFragment fragment = new ProfileFragment();
        Bundle args = new Bundle();
        args.putString("hx_uid", uid);
        fragment.setArguments(args);
        return fragment;
    }


    /**
     * Hides the action bar while the avatar overlay is open and shows it again when the overlay
     * closes. It may stay null, because every use is null-checked.
     */
    public void setProfileActions(ActionBarToggleListener profileActions) {
        this.profileActions = profileActions;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fragments = new ArrayList<>();
        // The spinner is dismissed at once in current-user mode. Otherwise it stays until the
        // asset request succeeds or fails.
        showProgressBar();
        // Arguments set the mode first and saved state is read after, so saved state wins.
        // onSaveInstanceState writes current_user_mode only when isCurrentUser is true, which
        // keeps the flag across recreation. Otherwise uid and hx_uid are restored, including a
        // numeric id learned from the server.
        Bundle arguments = getArguments();
        if (arguments != null) {
            if (arguments.containsKey("current_user_mode")) {
                isCurrentUser = true;
            } else {
                userId = arguments.getInt("uid", -1);
                hxUid = arguments.getString("hx_uid");
            }
        }
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("current_user_mode")) {
                isCurrentUser = true;
            } else {
                userId = savedInstanceState.getInt("uid", -1);
                hxUid = savedInstanceState.getString("hx_uid");
            }
        }

        // Each onCreate makes fresh page instances. Own-profile pages need no id. Another user's
        // pages get userId, which is still -1 when the profile was opened by hx uid, until
        // onAssetsLoaded supplies the real one.
        if (isCurrentUser) {
            journalFragment = JournalListFragment.newOwnInstance();
            commentFragment = UserPoiCommentListFragment.newInstanceForCurrentUser();
            favouriteFragment = FavouriteFragment.newInstance();
            // Registered only in current-user mode and removed in onDestroy. It keeps
            // followingCount in step with follow changes made on other profiles.
            MainContext.mainEventController.addHandler(friendListListener);
            dismissProgressBar();
        } else {
            journalFragment = JournalListFragment.newInstance(userId);
            commentFragment = UserPoiCommentListFragment.newInstance(userId);
            // The request starts before any view exists. updateFollowState checks nameView and
            // initViews calls it again, so the header is filled whichever comes first, the view or
            // the response.
            loadOtherUser();
        }
        fragments.add(journalFragment);
        fragments.add(commentFragment);

        if (isCurrentUser) {
            fragments.add(favouriteFragment);
        }

        // These listeners turn the item counts reported by child pages into tab labels. The
        // favourite page exists only for the current user, hence the null check.
        journalFragment.setCountListener(journalCountListener);
        commentFragment.setProfileCallback(impressionCountListener);
        if(favouriteFragment != null)
            favouriteFragment.setProfileCallback(favouriteCountListener);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Stored in the inherited layout field before initViews runs. initViews mixes direct
        // findViewById calls on this view with the inherited getViewById and viewCache helpers.
        View view = inflater.inflate(R.layout.profile_layout, container, false);
        layout = view;
        initViews(view);
        // Own profile only: the root is padded by the action bar height, the profile request
        // starts, and two local receivers are registered. onDestroyView unregisters them, so each
        // created view registers them once.
        if (isCurrentUser) {
            view.findViewById(R.id.root).setPadding(0, getResources().getDimensionPixelSize(R.dimen
                            .abc_action_bar_default_height_material),
                    0, 0);
            // userRequested limits this to one request per fragment instance. A recreated view is
            // redrawn only from the cached User through updateUserInfo in initViews.
            loadUserInfo();
            android.support.v4.content.LocalBroadcastManager.getInstance(getActivity()).registerReceiver(userChangeReceiver, new IntentFilter(BroadcastActions.loginSyncAction));
            android.support.v4.content.LocalBroadcastManager.getInstance(ChufabaApplication.getContext()).registerReceiver(logoutReceiver, new IntentFilter(BroadcastActions.logoutAction));
        }
        return view;
    }

    /**
     * Request codes passed through LoginDialog and returned as the Integer in
     * loginDialogCallback.success, which replays the follow or chat action after login.
     */
    private final int REQUEST_LOGIN_FOLLOW = 1001;
    private final int REQUEST_LOGIN_CHAT = 1002;

    /**
     * Handles FRIEND_LIST_CHANGED as dispatched by toggleFollow on any profile, and expects a
     * UserVO in object[0]. Each follow adds one to the signed-in user's following count and each
     * unfollow subtracts one, even while the count is still -1 before the profile has loaded.
     */
    private EventHandler friendListListener = new EventHandler(MainContext.MainEvent.FRIEND_LIST_CHANGED, "") {
        @Override
        public void handle(Object... object) {
            UserVO userVO = (UserVO) object[0];
            if (userVO.followed) {
                followingCount++;
            } else {
                followingCount--;
            }
        }
    };
    /**
     * 48dp in pixels. updateScrollOffset subtracts it from the tabs' screen position to get the
     * header height, and syncScroll adds it back to form the scroll limit.
     */
    private static final int HEADER_OFFSET = DisplayUtil.dpToPx(48);

    private final int LOGIN_FOLLOW_TYPE = 1;
    private final int LOGIN_CHAT_TYPE = 2;
    /**
     * Wrapper row whose visibility updateTabLayoutVisibility sets by comparing its window position
     * with the sliding tabs' screen position.
     */
    private LinearLayout tabLayoutWrapper;

    public void setPageChangedListener(OnPageChangedListener pageChangedListener) {
        this.pageChangedListener = pageChangedListener;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // uid, hxUid and the current-user marker are written.
        outState.putInt("uid", userId);
        outState.putString("hx_uid", hxUid);
        if (isCurrentUser) {
            outState.putInt("current_user_mode", -123);
        }
        super.onSaveInstanceState(outState);
    }

    private void initViews(View view) {
        ((TouchInterceptionFrameLayout) view.findViewById(R.id.root)).setScrollInterceptionListener(new
                TouchInterceptionFrameLayout.TouchInterceptionListener() {
                    @Override
                    public boolean shouldInterceptTouchEvent(MotionEvent ev, boolean moving, float diffX, float diffY) {
                        return false;
                    }

                    @Override
                    public void onDownMotionEvent(MotionEvent ev) {

                    }

                    @Override
                    public void onMoveMotionEvent(MotionEvent ev, float diffX, float diffY) {

                    }

                    @Override
                    public void onUpOrCancelMotionEvent(MotionEvent ev) {

                    }
                });
        // The adapter shares the fragments list built in onCreate, so it has three pages or two
        // depending on the mode.
        pagerAdapter = new ProfilePagerAdapter(getChildFragmentManager(), fragments);
        viewPager = (ViewPager) getViewById(R.id.pager);
        viewPager.setAdapter(pagerAdapter);
        // A limit of three on each side covers every one of the two or three pages. Once created,
        // pages are kept while switching tabs instead of being torn down.
        viewPager.setOffscreenPageLimit(3);

        fundCountView = (TextView) view.findViewById(R.id.profile_fund_count);

        loginTipView = (ImageView) view.findViewById(R.id.profile_unlogin_tip);
        loginTipView.setOnClickListener(clickListener);

        title3View = (TextView) view.findViewById(R.id.title3);
        avatarView = (BaseSimpleDraweeView) view.findViewById(R.id.profile_avatar);
        avatarView.setOnClickListener(clickListener);

        nameView = (TextView) view.findViewById(R.id.profile_name);
        nameView.requestFocus();

        vTagImage = (ImageView) view.findViewById(R.id.profile_v_tag_image);
        introView = (TextView) view.findViewById(R.id.profile_intro);
        vTagText = (TextView) view.findViewById(R.id.profile_v_tag_text);
        vIntroView = (TextView) view.findViewById(R.id.profile_v_intro);

        // buttonLayout holds follow and chat for other users and myLayout holds the own-account
        // actions. The mode branch at the end of this method shows exactly one of them.
        View buttonLayout = view.findViewById(R.id.profile_button_layout);
        View myLayout = view.findViewById(R.id.profile_my_layout);
        followLayout = view.findViewById(R.id.profile_follow_layout);
        followLayout.setOnClickListener(clickListener);
        followIcon = (ImageView) view.findViewById(R.id.profile_follow_layout_icon);
        followTipView = (TextView) view.findViewById(R.id.profile_follow_layout_tip);

        view.findViewById(R.id.profile_chat_layout).setOnClickListener(clickListener);
        view.findViewById(R.id.profile_edit_layout).setOnClickListener(clickListener);
        view.findViewById(R.id.profile_follow_followers).setOnClickListener(clickListener);
        view.findViewById(R.id.profile_friend_layout).setOnClickListener(clickListener);
        view.findViewById(R.id.profile_followers_layout).setOnClickListener(clickListener);
        view.findViewById(R.id.profile_voucher_layout).setOnClickListener(clickListener);

        slidingTabs = (SlidingTabLayout) getViewById(R.id.sliding_tabs);
        slidingTabs.setCustomTabView(R.layout.tab_indicator, android.R.id.text1);
        slidingTabs.setSelectedIndicatorColors(getResources().getColor(R.color.common_green));
        slidingTabs.setDistributeEvenly(true);
        // The tabs are bound after the adapter is set, so they can build one tab per page from it.
        slidingTabs.setViewPager(viewPager);

        // Once the tab strip has been laid out, the header translation is reset to zero. This also
        // runs updateTabLayoutVisibility against real on-screen positions.
        ScrollUtils.addOnGlobalLayoutListener(slidingTabs, new Runnable() {
            @Override
            public void run() {
                setHeaderOffset(DisplayUtil
                        .dpToPx(0), false);
            }
        });
        slidingTabs.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            final int pageWidth = DisplayUtil.getScreenWidth();

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Moves the underline one tab width per page. Example: on a 1080px screen with
                // three tabs, position 1 scrolled 540px gives (1080*1 + 540) / 3 = 540px. With two
                // tabs the divisor is 2.
                View line = viewCache.getView(R.id.line1);
                int count = isCurrentUser ? 3 : 2;
                if (line != null)
                    ViewHelper.setTranslationX(line, (pageWidth * position +
                            positionOffsetPixels) / count);
            }

            @Override
            public void onPageSelected(int position) {
                switch (position) {
                    case 0:
                        onClick(getViewById(R.id.title1));
                        break;
                    case 1:
                        onClick(getViewById(R.id.title2));
                        if (isCurrentUser)
                            com.umeng.analytics.MobclickAgent.onEvent(getActivity(), "view_my_impression");
                        break;
                    case 2:
                        onClick(getViewById(R.id.title3));
                        if (isCurrentUser)
                            com.umeng.analytics.MobclickAgent.onEvent(getActivity(), "view_favorite");
                        break;
                }
                if (pageChangedListener != null) {
                    pageChangedListener.onPageChanged(position);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        
        tabLayoutWrapper = (LinearLayout) getViewById(R.id.tab_layout);

        getViewById(R.id.title1).setOnClickListener(this);
        getViewById(R.id.title2).setOnClickListener(this);
        getViewById(R.id.title3).setOnClickListener(this);
        // Own profile: the own-account block is shown and the header comes from the cached User.
        // Other user: the buttons are shown, the third title and its divider are hidden because
        // only two pages exist, and the header is drawn from userVO if the assets have already
        // arrived.
        if (isCurrentUser) {
            buttonLayout.setVisibility(View.GONE);
            myLayout.setVisibility(View.VISIBLE);
            updateUserInfo(true);
        } else {
            loginTipView.setVisibility(View.GONE);
            buttonLayout.setVisibility(View.VISIBLE);
            myLayout.setVisibility(View.GONE);
            updateFollowState();
            getViewById(R.id.title3).setVisibility(View.GONE);
            getViewById(R.id.line3).setVisibility(View.GONE);
        }
    }

    /**
     * Returns 0 before the view exists.
     */
    public int getCurrentPage() {
        return viewPager == null ? 0 : viewPager.getCurrentItem();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so the badge reflects has_fund after the fund screen cleared it or
        // anything else set it.
        updateFundBadge();
    }

    @Override
    public void onClick(View v) {
        // Each case makes its title common_black and the other two the dimmer common_black_60,
        // then switches page without animation. The getCurrentItem check stops a repeat selection
        // from the pager listener.
        int id = v.getId();
        switch (id) {
            case R.id.title1:
                viewCache.setTextColorRes(R.id.title1, R.color.common_black);
                viewCache.setTextColorRes(R.id.title2, R.color.common_black_60);
                viewCache.setTextColorRes(R.id.title3, R.color.common_black_60);
                if (viewPager.getCurrentItem() != 0) {
                    viewPager.setCurrentItem(0, false);
                }
                break;
            case R.id.title2:
                viewCache.setTextColorRes(R.id.title2, R.color.common_black);
                viewCache.setTextColorRes(R.id.title1, R.color.common_black_60);
                viewCache.setTextColorRes(R.id.title3, R.color.common_black_60);
                if (viewPager.getCurrentItem() != 1) {
                    viewPager.setCurrentItem(1, false);
                }
                break;
            case R.id.title3:
                viewCache.setTextColorRes(R.id.title3, R.color.common_black);
                viewCache.setTextColorRes(R.id.title2, R.color.common_black_60);
                viewCache.setTextColorRes(R.id.title1, R.color.common_black_60);
                if (viewPager.getCurrentItem() != 2) {
                    viewPager.setCurrentItem(2, false);
                }
                break;

            default:
                break;
        }
    }


    @Override
    public void onDestroy() {
        // Paired with the addHandler in onCreate, which runs only in current-user mode.
        MainContext.mainEventController.removeHandler(friendListListener);
        super.onDestroy();
    }

    /**
     * Set when the profile request is sent and never cleared, so at most one profile fetch runs
     * per fragment instance.
     */
    private boolean userRequested = false;

    private void loadUserInfo() {
        // Skips when no one is signed in. The header then stays logged-out, because refreshData on
        // login sync only redraws from the cached User and never calls this method.
        if (userRequested || ChufabaApplication.getCurrentUser() == null) return;
        userRequested = true;
        UserApi.getUserProfile(getActivity(), ChufabaApplication.getCurrentUser().main_account, ChufabaApplication.getCurrentUser().auth_token,
                new ResultCallback() {
                    @Override
                    public void onSuccess(int statusCode, Object object) {
                        onProfileLoaded(statusCode, (UserVO) object);
                    }

                    @Override
                    public void onFailure(int statusCode, Throwable error) {

                    }

                    public void onProfileLoaded(int statusCode, UserVO vo) {
                        // On success this sets the counts, copies the values into the signed-in
                        // User, stores it through UserService, and redraws the header. The delayed
                        // syncScroll re-measures the tab position after the new content is laid
                        // out. It moves the header only if the scroll view found in this
                        // fragment's view is the current page's.
                        if (vo != null) {
                            followingCount = vo.following;
                            followerCount = vo.follower;
                            ChufabaApplication.getCurrentUser().setValuesByVO(vo);
                            new UserService().update(ChufabaApplication.getCurrentUser());
                            updateUserInfo(true);
                            postDelayAfterViewCreated(new Runnable() {
                                @Override
                                public void run() {
                                    syncScroll(0, (Scrollable) getView().findViewById
                                            (R.id.scroll));
                                }
                            }, 300L);
                        }
                    }
                });
    }

    /**
     * Acts only in current-user mode. With no signed-in user it blanks the header and shows the
     * login tip. Otherwise it hides the tip and fills in name, VIP info and intro, reloading the
     * avatar only when updateAvator is true; resetProfile passes false.
     */
    private void updateUserInfo(boolean updateAvator) {
        if (isCurrentUser) {
            User currentUser = ChufabaApplication.getCurrentUser();
            if (currentUser == null) {
                ImageUtils.displayAvatar("", avatarView);
                nameView.setText("");
                vTagImage.setVisibility(View.GONE);
                introView.setVisibility(View.GONE);
                loginTipView.setVisibility(View.VISIBLE);
            } else {
                loginTipView.setVisibility(View.GONE);
                if (updateAvator)
                    ImageUtils.displayAvatar(currentUser.avatar, avatarView);
                setNameAndGender(currentUser.name, currentUser.gender);
                setVipInfo(currentUser.vip, currentUser.vip_intro);
                setIntro(currentUser.intro);
            }
        }

    }

    /**
     * Needs both userVO and the views. Because both initViews and onAssetsLoaded call it, the
     * header is drawn once both exist. The follow button is styled by userVO.followed.
     */
    private void updateFollowState() {
        if (userVO != null && nameView != null) {
            if (userVO.followed) {
                followLayout.setBackgroundResource(R.drawable.shape_green_solid);
                followIcon.setImageResource(R.drawable.followed);
                followTipView.setTextColor(getResources().getColor(R.color.common_white));
                followTipView.setText("已关注");
            } else {
                followLayout.setBackgroundResource(R.drawable.shape_green_border_white_solid);
                followIcon.setImageResource(R.drawable.follow);
                followTipView.setTextColor(getResources().getColor(R.color.common_green));
                followTipView.setText("关注");
            }
            ImageUtils.displayAvatar(userVO.avatar, avatarView);
            setNameAndGender(userVO.name, userVO.gender);
            setVipInfo(userVO.vip, userVO.vipIntro);
            setIntro(userVO.intro);
        }
    }

    private void setNameAndGender(String name, int gender) {
        // The trailing space separates the name from the icon. The placeholder after it is fully
        // covered by an ImageSpan from name.length() to the end, so only the icon shows. Gender 1
        // and 2 pick different icons; any other value shows the name alone.
        name = name + " ";
        if (gender == 1) {
            SpannableString spannString = new SpannableString(name + "<gender_tag>");
            spannString.setSpan(new ImageSpan(getActivity(), R.drawable.male_small, DynamicDrawableSpan
                    .ALIGN_BASELINE), name.length(), spannString.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            nameView.setText(spannString);
        } else if (gender == 2) {
            SpannableString spannString = new SpannableString(name + "<gender_tag>");
            spannString.setSpan(new ImageSpan(getActivity(), R.drawable.female_small, DynamicDrawableSpan
                    .ALIGN_BASELINE), name.length(), spannString.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            nameView.setText(spannString);
        } else {
            nameView.setText(name);
        }
        // Shrink the name when it wraps onto more than one line
        nameView.post(new Runnable() {
            @Override
            public void run() {
                if (nameView.getLineCount() > 1) {
                    nameView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                } else {
                    nameView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                }
            }
        });
    }

    /**
     * The badge image and text appear only for VIP accounts, and the VIP intro only when it is not
     * blank. A non-VIP account hides all three.
     */
    private void setVipInfo(boolean vip, String intro) {
        if (vip) {
            vTagImage.setVisibility(View.VISIBLE);
            vTagText.setVisibility(View.VISIBLE);
            if (StringUtils2.isBlank(intro)) {
                vIntroView.setVisibility(View.GONE);
            } else {
                vIntroView.setText(intro);
                vIntroView.setVisibility(View.VISIBLE);
            }
        } else {
            vTagImage.setVisibility(View.GONE);
            vTagText.setVisibility(View.GONE);
            vIntroView.setVisibility(View.GONE);
        }
    }

    /**
     * Any non-null intro is shown, an empty one included; only null hides the view.
     */
    private void setIntro(String intro) {
        if (intro != null) {
            introView.setVisibility(View.VISIBLE);
            introView.setText(intro);
        } else {
            introView.setVisibility(View.GONE);
        }
    }

    /**
     * Picks the identifier for getUserAssets: a positive userId first, else a non-blank hx uid,
     * else an empty string. The auth token is empty when nobody is signed in.
     */
    private void loadOtherUser() {
        User user = ChufabaApplication.getCurrentUser();
        String userId = "";
        if (this.userId > 0) {
            userId = String.valueOf(this.userId);
        } else if (!StringUtils2.isBlank(hxUid)) {
            userId = hxUid;
        }
        UserApi.getUserAssets(getActivity(), userId, user == null ? "" : user.auth_token, new ResultCallback() {
            @Override
            public void onSuccess(int statusCode, Object object) {
                onAssetsLoaded(statusCode, (UserAssetVO) object);
            }

            // On failure a toast is shown and the spinner dismissed; header and pages are left as
            // they were.
            @Override
            public void onFailure(int statusCode, Throwable error) {
                ToastUtils.showMessage("获取用户信息失败");
                dismissProgressBar();
            }

            public void onAssetsLoaded(int statusCode, UserAssetVO userAssetVO) {
                if (userAssetVO != null) {
                    userVO = userAssetVO.userVO;
                    updateFollowState();
                    // Counts stay -1 when userVO is missing, and the tab listeners show plain
                    // titles for any count not above zero.
                    int tripCount = -1;
                    int commmentCount = -1;
                    if (userVO != null) {
                        tripCount = userVO.journals;
                        commmentCount = userVO.poi_comments;
                        // Copies the server's numeric id into userId, so later follow, chat and
                        // social-relation calls use it even for a profile opened by hx uid. The
                        // child pages are then given the same id.
                        ProfileFragment.this.userId = userVO.id;
                    }

                    journalFragment.setUserId(ProfileFragment.this.userId);
                    commentFragment.setUserId(ProfileFragment.this.userId);

                    // The pages get their first items straight from this response. The tab labels
                    // get the counts through the same listeners the pages use.
                    journalFragment.setDiscoveryItems(tripCount, userAssetVO.journalItemVOs);
                    journalCountListener.onCountChanged(tripCount);
                    commentFragment.setComments(commmentCount, userAssetVO.poiCommentVOs);
                    impressionCountListener.onCountChanged(commmentCount);
                    dismissProgressBar();
                    postDelayAfterViewCreated(new Runnable() {
                        @Override
                        public void run() {
                            syncScroll(0, (Scrollable) getView().findViewById
                                    (R.id.scroll));
                        }
                    }, 300L);
                }
            }
        });
    }

    /**
     * True while the full-screen avatar overlay is attached. onBackPressed reads it to close the
     * overlay instead of leaving the screen.
     */
    private boolean photoShown = false;

    /**
     * Adds a black DraweePhotoView to the activity's content FrameLayout, on top of everything,
     * replacing any earlier one. A single tap restores the action bar and removes it. The caller
     * sets the image after this returns, because photoView is created only here.
     */
    private void showPhotoOverlay() {
        photoShown = true;
        FrameLayout parent = (FrameLayout)
                getActivity().getWindow().getDecorView().findViewById(android.R.id.content);
        if (photoView != null) parent.removeView(photoView);
        photoView = new DraweePhotoView(getActivity());
        photoView.setBackgroundColor(0xff000000);
        photoView.setSingleClickListener(new DraweePhotoView.PhotoSingleClickListener() {
            @Override
            public void onSingleClick(DraweePhotoView v) {
                if (profileActions != null) profileActions.onShowActionBar();
                hidePhotoOverlay();
            }
        });
        parent.addView(photoView);
    }

    /**
     * Removes the overlay from the same content frame and drops the reference, so a second call
     * only clears the flag.
     */
    private void hidePhotoOverlay() {
        photoShown = false;
        if (photoView != null) {
            FrameLayout parent = (FrameLayout)
                    getActivity().getWindow().getDecorView().findViewById(android.R.id.content);
            parent.removeView(photoView);
            photoView = null;
        }
    }

    /**
     * Consumes back only while the overlay is up. Returning false lets the host handle it.
     */
    @Override
    public boolean onBackPressed() {
        if (photoShown) {
            if (profileActions != null) profileActions.onShowActionBar();
            hidePhotoOverlay();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Click handler for the header controls, separate from the onClick used by the tab titles.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.profile_unlogin_tip:
                    showLoginDialog(0);
                    break;
                // Hides the action bar, opens the overlay, then loads either the signed-in user's
                // or the viewed user's avatar into it. With no data the overlay stays plain black
                // until tapped.
                case R.id.profile_avatar:
                    if (profileActions != null) profileActions.onHideActionBar();
                    showPhotoOverlay();
                    if (isCurrentUser) {
                        if (ChufabaApplication.getCurrentUser() != null) {
                            ImageUtils.setPhotoImage(ChufabaApplication.getCurrentUser().avatar, photoView);
                        }
                    } else {
                        if (userVO != null) ImageUtils.setPhotoImage(userVO.avatar, photoView);
                    }
                    break;
                case R.id.profile_follow_layout:
                    toggleFollow();
                    break;
                case R.id.profile_chat_layout:
                    onChatClicked();
                    break;
                // The edit-layout button opens a dialog that leads to a mini program.
                case R.id.profile_edit_layout:
                    showMiniProgramDialog();
                    break;
                case R.id.profile_follow_followers:
                    openSocialRelation();
                    break;
                case R.id.profile_friend_layout:
                    openSocialRelation();
                    break;
                // The followers-layout id opens the fund screen, hides the badge and clears
                // has_fund, so the badge stays hidden on the next resume.
                case R.id.profile_followers_layout:
                    Intent intent = new Intent(getActivity(), FundActivity.class);
                    startActivity(intent);
                    fundCountView.setVisibility(View.GONE);
                    ChufabaApplication.save("has_fund", false);
                    break; 
                case R.id.profile_voucher_layout:
                    startActivity(new Intent(getActivity(), VoucherActivity.class));
                    break;
            }
        }
    };

    /**
     * Does nothing on the own profile. Without a session it opens login with REQUEST_LOGIN_FOLLOW,
     * and the login callback calls back here; without userVO it returns. Otherwise it unfollows or
     * follows according to userVO.followed.
     */
    private void toggleFollow() {
        if (isCurrentUser) return;
        if (ChufabaApplication.getCurrentUser() == null) {
            showLoginDialog(REQUEST_LOGIN_FOLLOW);
        } else if (userVO == null) {
            return;
        } else if (userVO.followed) {
            // On success the button takes the unfollowed look, userVO's flag flips and its
            // follower count drops by one. FRIEND_LIST_CHANGED is then dispatched with userVO, and
            // friendListListener on an own profile decrements its following count.
            UserApi.unfollowUser(getActivity(), userId, ChufabaApplication.getCurrentUser().auth_token,
                    new ResultCallback() {
                        @Override
                        public void onSuccess(int statusCode, Object object) {
                            onFollowResult(statusCode, (String) object);
                        }

                        @Override
                        public void onFailure(int statusCode, Throwable error) {
                            ToastUtils.showMessage("出错了");
                        }

                        public void onFollowResult(int statusCode, String s) {
                            ToastUtils.showMessage("已取消");
                            followLayout.setBackgroundResource(R.drawable.shape_green_border_white_solid);
                            followIcon.setImageResource(R.drawable.follow);
                            followTipView.setTextColor(getActivity().getResources().getColor(R.color.common_green));
                            followTipView.setText("关注");
                            userVO.followed = false;
                            userVO.follower--;
                            MainContext.mainEventController.dispatchEvent(MainContext.MainEvent.FRIEND_LIST_CHANGED,
                                    userVO);
                        }
                    });
        } else {
            // Mirror of the unfollow branch: followed look, follower count up by one, and the same
            // event, which raises the own profile's following count.
            UserApi.followUser(getActivity(), userId, ChufabaApplication.getCurrentUser().auth_token,
                    new ResultCallback() {
                        @Override
                        public void onSuccess(int statusCode, Object object) {
                            onFollowResult(statusCode, (String) object);
                        }

                        @Override
                        public void onFailure(int statusCode, Throwable error) {
                            ToastUtils.showMessage("出错了");
                        }

                        public void onFollowResult(int statusCode, String s) {
                            ToastUtils.showMessage("已关注");
                            followLayout.setBackgroundResource(R.drawable.shape_green_solid);
                            followIcon.setImageResource(R.drawable.followed);
                            followTipView.setTextColor(getActivity().getResources().getColor(R.color.common_white));
                            followTipView.setText("已关注");
                            userVO.followed = true;
                            userVO.follower++;
                            MainContext.mainEventController.dispatchEvent(MainContext.MainEvent.FRIEND_LIST_CHANGED,
                                    userVO);
                        }
                    });
        }
    }


    /**
     * Requires a session. After login, the callback receives REQUEST_LOGIN_CHAT and calls openChat
     * directly.
     */
    private void onChatClicked() {
        if (ChufabaApplication.getCurrentUser() == null) {
            showLoginDialog(REQUEST_LOGIN_CHAT);
        } else {
            openChat();
        }
    }

    /**
     * Does nothing before the assets arrive. Otherwise it starts chat with the id ChatAccountIds
     * derives from userVO.id, passing the name and avatar under tn and ta.
     */
    private void openChat() {
        if (userVO == null) return;
        Intent intent = new Intent(getActivity(), ChatActivity.class);
        intent.putExtra("to_user_id", ChatAccountIds.getHxUserIdFromAccount(userVO.id));
        intent.putExtra("tn", userVO.name);
        intent.putExtra("ta", userVO.avatar);
        startActivity(intent);
    }

    /**
     * The positive button passes the app id and an order path to
     * HomeRecommendAdapter.enterMiniProgram. The path is formatted with the stored
     * key_znm_tel_number preference, which is empty if unset.
     */
    private void showMiniProgramDialog() {
        new AlertDialog.Builder(mContext, R.style.Theme_AppCompat_Light_Dialog_Alert)
                .setTitle("提示")
                .setMessage(getString(R.string.enter_mini_program_tip))
                .setPositiveButton("好的", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        HomeRecommendAdapter.enterMiniProgram(mContext,getString(R.string.mini_program_app_id),
                                getString(R.string.mini_program_order_path, PreferencesUtils.getString("key_znm_tel_number", "")));
                    }
                })
                .show();
    }

    /**
     * Counts default to -1 when unknown. Own profile: sends main_account with the counts kept
     * here, or opens login if the session is gone. Other user: sends userId with userVO's counts.
     * Request code 2 lets onActivityResult apply the returned follow change.
     */
    private void openSocialRelation() {
        int followings = -1, followers = -1;
        Intent intent = new Intent(getActivity(), SocialRelationListActivity.class);
        if (isCurrentUser) {
            if (ChufabaApplication.getCurrentUser() == null) {
                showLoginDialog(0);
                return;
            }
            intent.putExtra(SocialRelationListActivity.EXTRA_UID, ChufabaApplication.getCurrentUser().main_account);
            followings = followingCount;
            followers = followerCount;
        } else {
            intent.putExtra(SocialRelationListActivity.EXTRA_UID, userId);
            if (userVO != null) {
                followings = userVO.following;
                followers = userVO.follower;
            }
        }
        intent.putExtra(SocialRelationListActivity.EXTRA_FOLLOWER, followers);
        intent.putExtra(SocialRelationListActivity.EXTRA_FOLLOWING, followings);
        startActivityForResult(intent, 2);
    }

    /**
     * The request code travels through LoginDialog and comes back as the success object.
     */
    private void showLoginDialog(int reqCode) {
        LoginDialog.createWithCallback(getActivity(), reqCode, loginDialogCallback);
    }

    /**
     * Success hides the tip. On the own profile it redraws the header from the new User; otherwise
     * it replays the action whose code came back. Code 0, used by the tip and social-relation
     * flows, matches no case. Cancel shows the tip again only on the own profile.
     */
    private LoginDialog.LoginCallback loginDialogCallback = new LoginDialog.LoginCallback() {
        @Override
        public void start(Object object) {
        }

        @Override
        public void success(Object object) {
            loginTipView.setVisibility(View.GONE);
            if (isCurrentUser) {
                updateUserInfo(true);
            } else {
                if (object == null || !(object instanceof Integer)) return;
                switch ((Integer) object) {
                    case REQUEST_LOGIN_FOLLOW:
                        toggleFollow();
                        break;
                    case REQUEST_LOGIN_CHAT:
                        openChat();
                        break;
                }
            }
        }

        @Override
        public void cancel(Object o) {
            if (isCurrentUser)
                loginTipView.setVisibility(View.VISIBLE);
        }
    };

    /**
     * False until the assets load.
     */
    public boolean isFollowed() {
        return userVO != null && userVO.followed;
    }

    /**
     * Runs on the logout broadcast. It shows the login tip and redraws the header, which blanks it
     * once no User remains. On the own profile it also resets both tab counts and the third title
     * and clears each child page. The loginTipView check skips everything before the view exists.
     */
    public void resetProfile() {
        try {
            if (loginTipView != null) {
                loginTipView.setVisibility(View.VISIBLE);
                updateUserInfo(false);
                if (isCurrentUser) {
                    journalCountListener.onCountChanged(0);
                    impressionCountListener.onCountChanged(0);
                    slidingTabs.setTabText(2, "收藏");
                    title3View.post(new Runnable() {
                        @Override
                        public void run() {
                            title3View.setText("收藏");
                        }
                    });
                    journalFragment.clearList();
                    commentFragment.clearUserData();
                    favouriteFragment.clearFavourites();
                }
            }
        } catch (Exception e) {

        }
    }

    /**
     * Called on the login-sync broadcast. It redraws the header and asks each existing child page
     * to refresh; for other users it does nothing.
     */
    private void refreshData() {
        if (isCurrentUser) {
            updateUserInfo(true);
            if (journalFragment != null) {
                journalFragment.refresh();
            }
            if (commentFragment != null)
                commentFragment.refreshOnShow();
            if (favouriteFragment != null)
                favouriteFragment.refreshIfNeeded();
        }
    }

    /**
     * Both receivers check the action again, although each is registered with a filter for that
     * single action.
     */
    private BroadcastReceiver userChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (BroadcastActions.loginSyncAction.equals(intent.getAction())) {
                refreshData();
            }
        }
    };

    private BroadcastReceiver logoutReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (BroadcastActions.logoutAction.equals(intent.getAction())) {
                resetProfile();
            }
        }
    };

    /**
     * Uses the same contexts as the registration in onCreateView. On another user's profile these
     * receivers were never registered.
     */
    @Override
    public void onDestroyView() {
        android.support.v4.content.LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(userChangeReceiver);
        android.support.v4.content.LocalBroadcastManager.getInstance(ChufabaApplication.getContext()).unregisterReceiver(logoutReceiver);
        super.onDestroyView();
    }

    /**
     * Code 1 redraws the header on RESULT_OK. Code 2 comes from openSocialRelation and adds the
     * EXTRA_FOLLOW_CHANGE delta (0 if absent) to followingCount, whatever the result code.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 1:
                if (resultCode == Activity.RESULT_OK)
                    updateUserInfo(true);
                break;
            case 2:
                if (data != null) {
                    followingCount += data.getIntExtra(SocialRelationListActivity.EXTRA_FOLLOW_CHANGE, 0);
                }
                break;
        }
    }

    /**
     * Largest screen Y of the tab strip measured so far; it starts at 0.
     */
    private int scrollOffset;

    // Records the lowest tab position seen and passes the resulting header height to every page
    private void updateScrollOffset() {
        int locations[] = new int[2];
        slidingTabs.getLocationOnScreen(locations);
        // Returns unless the tabs sit lower than any earlier measurement, so the value only grows
        // and the pages are not updated on every scroll.
        if (scrollOffset >= locations[1]) return;

        scrollOffset = locations[1];
        // Only values between HEADER_OFFSET and 1200px are applied. Example: with HEADER_OFFSET
        // 144px (48dp at density 3) and the tabs at 900px, the header height is 756px and each
        // page gets 756 + 60 = 816px.
        if (scrollOffset > HEADER_OFFSET && scrollOffset < 1200) {
            int headerHeight = scrollOffset - HEADER_OFFSET;
            int headerScrollY = headerHeight + DisplayUtil.dpToPx(20);
            for (FlexibleSpaceWithImageBaseFragment fragment : fragments) {
                fragment.setHeaderHeight(headerScrollY);
            }
        }

    }

    /**
     * Moves the header up by scrollY pixels, then re-checks the tab row's visibility at the new
     * position.
     */
    private void setHeaderOffset(int scrollY, boolean animated) {
        ViewHelper.setTranslationY(getViewById(R.id.header), -scrollY);
        updateTabLayoutVisibility();
    }

    /**
     * Acts only when scrollView is the current page's scroll view, so scrolls from hidden pages
     * are ignored, though the tab offset is measured first either way. The offset is clamped: with
     * scrollOffset 900 and HEADER_OFFSET 144, scrollY 1200 becomes 1044. The header moves and the
     * other pages follow.
     */
    public void syncScroll(int scrollY, Scrollable scrollView) {
        FlexibleSpaceWithImageBaseFragment frag = (FlexibleSpaceWithImageBaseFragment) pagerAdapter.getItemAt
                (viewPager.getCurrentItem());
        if (frag == null) return;
        View view = frag.getView();
        if (view == null) return;
        Scrollable currentScrollable = (Scrollable) view.findViewById(R.id.scroll);
        if (currentScrollable == null) return;
        updateScrollOffset();
        if (currentScrollable == scrollView) {
            int scrollTo = Math.min(scrollY, scrollOffset + HEADER_OFFSET);
            setHeaderOffset(scrollTo, false);
            syncFragmentsScroll(scrollTo);
        }
    }

    /**
     * Shows the wrapper row while its window Y is below the strip's screen Y. Once the strip
     * reaches or passes it, the row is hidden but keeps its space.
     */
    void updateTabLayoutVisibility() {
        int[] locations = new int[2];
        slidingTabs.getLocationOnScreen(locations);

        int[] tabLayoutLocations = new int[2];
        tabLayoutWrapper.getLocationInWindow(tabLayoutLocations);

        if (tabLayoutLocations[1] > locations[1]) {
            tabLayoutWrapper.setVisibility(View.VISIBLE);
        } else {
            tabLayoutWrapper.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Stores scrollY in the adapter so pages created later start there. It then pushes scrollY to
     * every other page that has a view, with scrollOffset + HEADER_OFFSET + 10dp as the limit.
     */
    private void syncFragmentsScroll(int scrollY) {
        pagerAdapter.setScrollY(scrollY);
        for (int i = 0; i < pagerAdapter.getCount(); i++) {
            if (i != viewPager.getCurrentItem()) {
                FlexibleSpaceWithImageBaseFragment f = (FlexibleSpaceWithImageBaseFragment) pagerAdapter.getItemAt(i);
                if (f == null) continue;
                View view = f.getView();
                if (view == null) continue;
                f.setScrollY(scrollY, scrollOffset + HEADER_OFFSET + DisplayUtil.dpToPx(10));
                f.updateScrollY(scrollY);
            }
        }
    }

    /**
     * Only the own profile shows the badge, driven by the has_fund flag.
     */
    private void updateFundBadge() {
        if (isCurrentUser) {
            boolean hasFund = ChufabaApplication.getBoolean("has_fund");
            if (hasFund) {
                fundCountView.setVisibility(View.VISIBLE);
            } else {
                fundCountView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Sets tab 0 and the title1 view. A positive count shows the journal text at 14sp followed by
     * an 8sp x and count, so 5 gives the text plus " x5". Zero or less shows the plain text.
     * Nothing happens before the tabs exist.
     */
    private TabCountListener journalCountListener = new TabCountListener() {
        @Override
        public void onCountChanged(int count) {
            if (slidingTabs != null) {
                final TextView tv = (TextView) viewCache.getView(R.id.title1);
                if (count > 0) {
                    String text = getString(R.string.common_journal) + " ";
                    final SpannableString str = new SpannableString(text + "x" + count);
                    str.setSpan(new AbsoluteSizeSpan(14, true), 0, text.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                    str.setSpan(new AbsoluteSizeSpan(8, true), text.length(), str.length(), Spanned
                            .SPAN_INCLUSIVE_EXCLUSIVE);
                    slidingTabs.setTabText(0, str);
                    // The title view is updated through post, after the tab strip.
                    tv.post(new Runnable() {
                        @Override
                        public void run() {
                            tv.setText(str);
                        }
                    });
                } else {
                    slidingTabs.setTabText(0, getString(R.string.common_journal));
                    tv.post(new Runnable() {
                        @Override
                        public void run() {
                            tv.setText(getString(R.string.common_journal));
                        }
                    });
                }
            }
        }
    };
    /**
     * Same scheme for tab 1. The 14sp span covers a fixed first three characters rather than the
     * measured title length, and the 8sp span covers the rest.
     */
    private TabCountListener impressionCountListener = new TabCountListener() {
        @Override
        public void onCountChanged(int count) {
            if (slidingTabs != null) {
                final TextView tv = (TextView) viewCache.getView(R.id.title2);
                if (count > 0) {
                    final SpannableString str = new SpannableString(getString(R.string.common_impression) + " x" + count);
                    str.setSpan(new AbsoluteSizeSpan(14, true), 0, 3, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                    str.setSpan(new AbsoluteSizeSpan(8, true), 3, str.length(), Spanned
                            .SPAN_INCLUSIVE_EXCLUSIVE);
                    slidingTabs.setTabText(1, str);
                    tv.post(new Runnable() {
                        @Override
                        public void run() {
                            tv.setText(str);
                        }
                    });
                } else {
                    slidingTabs.setTabText(1, getString(R.string.common_impression));
                    tv.post(new Runnable() {
                        @Override
                        public void run() {
                            tv.setText(getString(R.string.common_impression));
                        }
                    });
                }
            }
        }
    };

    private TabCountListener favouriteCountListener = new TabCountListener() {
        @Override
        public void onCountChanged(final int counts) {
           
        }
    };
    
    /**
     * Callback through which the child pages and this fragment report an item count for a tab
     * label.
     */
    public interface TabCountListener {
        void onCountChanged(int count);
    }

    /**
     * Serves pages from the shared list. CacheFragmentStatePagerAdapter keeps created pages
     * reachable through getItemAt, which syncScroll and syncFragmentsScroll use.
     */
    private class ProfilePagerAdapter extends CacheFragmentStatePagerAdapter {
        List<FlexibleSpaceWithImageBaseFragment> fragments;
        /**
         * Latest header scroll, handed to each page as it is created.
         */
        private int scrollY;

        public ProfilePagerAdapter(FragmentManager fm, List<FlexibleSpaceWithImageBaseFragment> fragments) {
            super(fm);
            this.fragments = fragments;
        }

        public void setScrollY(int scrollY) {
            this.scrollY = scrollY;
        }

        @Override
        protected Fragment createItem(int position) {
            // Wraps the position by the three titles. Positions stay below getCount, so 0 to 2
            // pass through unchanged. saveScrollY gives the page the current header scroll before
            // it is added.
            position = position % TAB_TITLES.length;
            FlexibleSpaceWithImageBaseFragment frag = fragments.get(position);
            frag.saveScrollY(scrollY);
            return frag;
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        /**
         * Indexes TAB_TITLES directly, so with two pages only the first two titles are used.
         */
        @Override
        public CharSequence getPageTitle(int position) {
            return TAB_TITLES[position];
        }

    }
}
