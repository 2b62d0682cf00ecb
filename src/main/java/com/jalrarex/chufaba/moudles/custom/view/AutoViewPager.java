/*
 * Shows a carousel of caller-supplied pages inside a RelativeLayout by wrapping a pull-to-refresh
 * pager, with optional auto-advance, an endless page range, a scale-and-fade page transform and a
 * row of indicator icons. Settings come from XML attributes or setters; the animation flag and the
 * indicator layout values are read when setAdapter runs. setAdapter adds the pager (inside a
 * centring container when animation is on), installs the adapter, selects the default page, builds
 * the indicators and schedules the first tick. The view itself is the Runnable posted on its
 * Handler: each run moves one page forward, and onPageSelected, touch handling and attach/detach
 * cancel or re-post it.
 */
package com.jalrarex.chufaba.moudles.custom.view;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Scroller;

import com.handmark.pulltorefresh.library.MyViewPager;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshViewPager;
import com.jalrarex.chufaba.R;
import com.jalrarex.common.utils.AndroidPlatformUtil;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * One object serves as page listener, page transformer and Runnable, so the same instance is
 * registered with the pager and posted to the handler, and removeCallbacks(this) cancels any
 * pending tick.
 */
@SuppressWarnings("deprecation")
public class AutoViewPager extends RelativeLayout implements MyViewPager.OnPageChangeListener, MyViewPager.PageTransformer, Runnable {
    // 指示器图标大小
    private int mIndicatorSize;
    // 指示器布局的外边距
    private int mIndicatorLayoutMargin;
    // 指示器图标间距
    private int mIndicatorGap;
    // 正常的指示器图标
    private int mIndicatorNormalIcon;
    // 选中的指示器图标
    private int mIndicatorSelectedIcon;
    // 是否自动播放
    private boolean mIsAutoPlay;
    // 循环播放
    private boolean mLoopPlay;
    // 是否重新循环
    private boolean mRestartLoop;
    // 是否使用动画
    private boolean mUseAnimation;
    // 是否显示指示器
    private boolean mShowIndicator;
    // 自动轮展的时间间隔
    private int mAutoSwitchTime;
    // 显示的条目数量
    private int mItemCount;
    // 默认加载第几页
    private int mDefaultPager;
    // 页宽
    private int mPagerWidth;
    // 页面内间距（左）
    private int mPagerPaddingLeft;
    // 页面内间距（右）
    private int mPagerPaddingRight;
    // 该放大系数，实现滚动时的缩放效果
    private float mScale;
    // 该阿尔法系数，实现滚动时的透明效果
    private float mAlpha;
    // 是否可以加载更多
    private boolean mCanLoadMore;
    private Context context;
    private PullToRefreshViewPager pullToRefreshPager;
    private MyViewPager viewPager;
    private LinearLayout indicatorLayout;
    /**
     * Set only when setAdapter runs with animation on; the indicators then align to it instead of
     * to the pager.
     */
    private LinearLayout containerLayout;
    /**
     * One icon per item, replaced as a whole by addIndicatorLayout; null until indicators are
     * first built.
     */
    private ImageView[] indicatorIcons;
    /**
     * Bound to the looper of the thread that constructs the view; every auto-advance tick is
     * posted here.
     */
    private Handler handler = new Handler();
    /**
     * Last touch point seen by onInterceptTouchEvent, updated on each move so every comparison is
     * with the previous event rather than the down point.
     */
    private float startX;
    private float startY;
    /**
     * Supplies page views; without it instantiateItem returns null.
     */
    private OnItemViewListener listener;
    private PullToRefreshViewPager.OnReleaseCompleteListener releaseListener;

    public AutoViewPager(Context context) {
        this(context, null);
    }

    public AutoViewPager(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Switch time defaults to 1000 ms and the start page to 0.
     */
    public AutoViewPager(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.AutoViewPager);
        mDefaultPager = typedArray.getInteger(R.styleable.AutoViewPager_defaultPager, 0);
        mItemCount = typedArray.getInteger(R.styleable.AutoViewPager_itemCount, 0);
        mIndicatorSize = (int) typedArray.getDimension(R.styleable.AutoViewPager_indicatorSize, 0);
        // Margin and gap fall back to 10 when the attributes are absent; getDimension gives
        // pixels, truncated to int.
        mIndicatorLayoutMargin = (int) typedArray.getDimension(R.styleable.AutoViewPager_indicatorLayoutMargin, 10);
        mIndicatorGap = (int) typedArray.getDimension(R.styleable.AutoViewPager_indicatorGap, 10);
        mIndicatorNormalIcon = typedArray.getResourceId(R.styleable.AutoViewPager_indicatorNormalIcon, 0);
        mIndicatorSelectedIcon = typedArray.getResourceId(R.styleable.AutoViewPager_indicatorSelectedIcon, 0);
        mAutoSwitchTime = typedArray.getInteger(R.styleable.AutoViewPager_autoSwitchTime, 1000);
        // Read as a plain integer, not a dimension; getPageWidth divides it by the screen width
        // value.
        mPagerWidth = typedArray.getInteger(R.styleable.AutoViewPager_pagerWidth, 0);
        mPagerPaddingLeft = typedArray.getDimensionPixelOffset(R.styleable.AutoViewPager_pagerPaddingLeft, 0);
        mPagerPaddingRight = typedArray.getDimensionPixelOffset(R.styleable.AutoViewPager_pagerPaddingRight, 0);
        mIsAutoPlay = typedArray.getBoolean(R.styleable.AutoViewPager_isAutoPlay, false);
        mLoopPlay = typedArray.getBoolean(R.styleable.AutoViewPager_loopPlay, false);
        mRestartLoop = typedArray.getBoolean(R.styleable.AutoViewPager_restartLoop, false);
        mUseAnimation = typedArray.getBoolean(R.styleable.AutoViewPager_useAnimation, false);
        mShowIndicator = typedArray.getBoolean(R.styleable.AutoViewPager_showIndicator, false);
        // With the 0.8 defaults, neighbouring pages settle at 80% size and 80% opacity.
        mScale = typedArray.getFloat(R.styleable.AutoViewPager_pagerScale, 0.8f);
        mAlpha = typedArray.getFloat(R.styleable.AutoViewPager_pagerAlpha, 0.8f);
        // Unlike the other flags, load-more defaults to on.
        mCanLoadMore = typedArray.getBoolean(R.styleable.AutoViewPager_canLoadMore, true);
        typedArray.recycle();
        // Runs after all attributes are read because it depends on the load-more flag, the
        // paddings and the auto-play flag.
        init();
    }

    private void init() {
        // The pager is created here but only added to this layout in setAdapter.
        pullToRefreshPager = new PullToRefreshViewPager(context);
        // A generated id lets the indicator layout align to the pager through RelativeLayout
        // rules.
        pullToRefreshPager.setId(generateId());
        if (mCanLoadMore) {
            // Only pulling past the end is enabled; that is the gesture the release listener
            // reacts to.
            pullToRefreshPager.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        } else {
            pullToRefreshPager.setMode(PullToRefreshBase.Mode.DISABLED);
        }
        viewPager = (MyViewPager) pullToRefreshPager.getRefreshableView();
        // 设置左右边距
        viewPager.setPadding(mPagerPaddingLeft, 0, mPagerPaddingRight, 0);
        // 取消Viewpager剪切效果
        viewPager.setClipToPadding(false);
        // With clipping off, neighbouring pages show in the padding and scaled pages are not cut
        // at the pager's edges.
        viewPager.setClipChildren(false);
        viewPager.addOnPageChangeListener(this);
        // Installed only if auto play was set in XML; calling setAutoPlay(true) later does not add
        // this listener.
        if (mIsAutoPlay) {
            viewPager.setOnTouchListener(new OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getActionMasked()) {
                        case MotionEvent.ACTION_DOWN:
                            // Finger down cancels the pending tick; finger up re-arms it for a
                            // full interval.
                            handler.removeCallbacks(AutoViewPager.this);
                            break;
                        case MotionEvent.ACTION_UP:
                            handler.postDelayed(AutoViewPager.this, mAutoSwitchTime);
                            break;
                    }
                    // Returns false so the pager still handles the touch itself.
                    return false;
                }
            });
        }
    }

    public void setVelocityLimit(int value) {
        viewPager.setVelocityLimit(value);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                startX = ev.getX();
                startY = ev.getY();
                // A touch anywhere on this view, children included, suspends auto-advance until
                // the finger lifts.
                handler.removeCallbacks(AutoViewPager.this);
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                // Only a leftward move that is more horizontal than vertical claims the gesture;
                // for example going from (100, 50) to (80, 55) gives dx 20 against dy 5, so the
                // parent may no longer intercept. Rightward swipes leave the parent free.
                if (ev.getX() < startX && (Math.abs(ev.getX() - startX)) > (Math.abs(ev.getY() - startY))) {
                    // 往左滑动并且X方向位移大于Y方向位移时，禁止父类拦截事件
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                startX = ev.getX();
                startY = ev.getY();
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                // 手指抬起或事件取消，父类可以继续拦截
                getParent().requestDisallowInterceptTouchEvent(false);
                // Re-posted even when auto play is off; run() then does nothing.
                handler.postDelayed(AutoViewPager.this, mAutoSwitchTime);
                break;
            }
        }
        // Always defers to the default decision, so this override only observes events and never
        // steals them from the pager.
        return super.onInterceptTouchEvent(ev);
    }

    /**
     * Maps the raw pager index back into 0..itemCount-1, since with the endless count raw indices
     * run past it; for example raw 7 with 3 items gives 1. Throws ArithmeticException while the
     * item count is 0.
     */
    public int getCurrentItem() {
        return viewPager.getCurrentItem() % mItemCount;
    }

    /**
     * Only records the page that setAdapter will select and mark in the indicators; it does not
     * move a pager that already has an adapter.
     */
    public void setCurrentItem(int currentItem) {
        this.mDefaultPager = currentItem;
    }

    /**
     * 设置页面内间距（左）
     *
     */
    public void setPagerPaddingLeft(int mPagerPaddingleft) {
        this.mPagerPaddingLeft = mPagerPaddingleft;
        viewPager.setPadding(mPagerPaddingLeft, 0, mPagerPaddingRight, 0);
    }

    /**
     * 设置页面内间距（右）
     *
     */
    public void setPagerPaddingRight(int mPagerPaddingRight) {
        this.mPagerPaddingRight = mPagerPaddingRight;
        viewPager.setPadding(mPagerPaddingLeft, 0, mPagerPaddingRight, 0);
    }

    /**
     * 设置页面左右内间距
     *
     */
    public void setPagerPadding(int mPagerPadding) {
        this.mPagerPaddingLeft = mPagerPadding;
        this.mPagerPaddingRight = mPagerPadding;
        viewPager.setPadding(mPagerPaddingLeft, 0, mPagerPaddingRight, 0);
    }

    /**
     * 设置页面左右内间距
     *
     */
    public void setPagerPadding(int mPagerPaddingLeft, int mPagerPaddingRight) {
        this.mPagerPaddingLeft = mPagerPaddingLeft;
        this.mPagerPaddingRight = mPagerPaddingRight;
        viewPager.setPadding(mPagerPaddingLeft, 0, mPagerPaddingRight, 0);
    }

    /*********************************************************************************
     * ViewPager 功能区
     *********************************************************************************/
    /**
     * 开启自动轮播
     */
    public void startAutoPlay() {
        // Posts a single tick; run() advances only when auto play is on, and the next tick is then
        // posted by onPageSelected.
        handler.postDelayed(this, mAutoSwitchTime);
    }

    /**
     * 暂停自动轮播
     */
    public void pauseAutoPlay() {
        // Cancels the pending tick; the next page selection, even a manual swipe, posts a new one
        // when auto or loop play is on.
        handler.removeCallbacks(this);
    }

    /**
     * 设置指示器图标的大小
     */
    public void setIndicatorIconSize(int mIndicatorIconSize) {
        // Read only when the indicator row is built, which happens in setAdapter.
        this.mIndicatorSize = mIndicatorIconSize;
    }

    /**
     * 设置指示器布局的外边距
     */
    public void setIndicatorLayoutMargin(int mIndicatorLayoutMargin) {
        // Read only when the indicator row is built.
        this.mIndicatorLayoutMargin = mIndicatorLayoutMargin;
    }

    /**
     * 设置指示器图标的间距
     */
    public void setIndicatorGap(int mIndicatorGap) {
        // Read only when the indicator row is built.
        this.mIndicatorGap = mIndicatorGap;
    }

    /**
     * 设置指示器正常状态的图标
     */
    public void setmIndicatorNormalIcon(int mIndicatorNormalIcon) {
        // Also used on every page selection, so existing icons pick it up on the next page change.
        this.mIndicatorNormalIcon = mIndicatorNormalIcon;
    }

    /**
     * 设置指示器选择状态的图标
     */
    public void setmIndicatorSelectedIcon(int mIndicatorSelectedIcon) {
        // Also used on every page selection, so existing icons pick it up on the next page change.
        this.mIndicatorSelectedIcon = mIndicatorSelectedIcon;
    }

    /**
     * 直接设置自动轮播的时间间隔
     */
    public void setSwitchTime(int mSwitchTime) {
        // Same effect as setAutoSwitchTime; applies from the next tick posted.
        this.mAutoSwitchTime = mSwitchTime;
    }

    /**
     * 设置是否自动轮展
     */
    public void setAutoPlay(boolean mIsAutoPlay) {
        // Read by run(), the adapter count and onPageSelected; it does not install the touch
        // listener from init.
        this.mIsAutoPlay = mIsAutoPlay;
    }

    /**
     * 设置是否循环播放
     */
    public void setLoopPlay(boolean mLoopPlay) {
        // Read by the adapter's getCount and by onPageSelected.
        this.mLoopPlay = mLoopPlay;
    }


    /**
     * 设置pager是否使用动画
     *
     */
    public void setUseAnimation(boolean mUseAnimation) {
        // Read only when setAdapter first adds the pager, so it must be set before the first call.
        this.mUseAnimation = mUseAnimation;
    }

    /**
     * 设置指示器是否显示
     *
     */
    public void setShowIndicator(boolean mShowIndicator) {
        // Read by setAdapter to build the row and by onPageSelected to update it.
        this.mShowIndicator = mShowIndicator;
    }

    /**
     * 设置自带的Pager动画transform
     *
     * @param mPagerTransformer
     */
    public void setPagerAnimation(MyViewPager.PageTransformer mPagerTransformer) {
        // A later setAdapter call with animation on replaces this transformer with the view's own.
        viewPager.setPageTransformer(true, mPagerTransformer);
    }

    /*********************************************************************************
     * Other和内部类
     *********************************************************************************/

    @Override
    public void run() {
        // Advances one page. Whenever auto play is on, the adapter count is Integer.MAX_VALUE
        // unless restart is on, so going past the item count is expected and positions wrap by
        // modulo. With restart on and 3 items, page 2 leads to 3, which is at least 3, so it jumps
        // back to 0.
        if (mIsAutoPlay) {
            int currentPagerIndex = viewPager.getCurrentItem() + 1;
            // 判断是否进入第二次循环
            if (currentPagerIndex >= mItemCount) {
                if (mRestartLoop) {
                    currentPagerIndex = 0;
                }
            }
            // No re-post here: the next tick comes from onPageSelected when this call changes the
            // page.
            viewPager.setCurrentItem(currentPagerIndex);
        }
    }

    /**
     * 添加指示器布局
     */
    @SuppressLint("InlinedApi")
    private void addIndicatorLayout() {
        // Rebuilt only when the item count differs from the existing icons.
        if (indicatorLayout != null) {
            // Because of this early return, size, gap and margin changes made since the last build
            // show only once the item count changes.
            if (indicatorIcons.length == mItemCount) {
                return;
            }
            // The old row is removed before a new one is added in its place.
            removeView(indicatorLayout);
        }
        indicatorLayout = new LinearLayout(context);
        indicatorLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        indicatorLayout.setOrientation(LinearLayout.HORIZONTAL);
        indicatorIcons = new ImageView[mItemCount];
        for (int num = 0; num < mItemCount; num++) {
            indicatorIcons[num] = new ImageView(context);
            LinearLayout.LayoutParams params = null;
            // A size of zero or less lets each icon take its drawable's own size.
            if (mIndicatorSize > 0) {
                params = new LinearLayout.LayoutParams(mIndicatorSize, mIndicatorSize);
            } else {
                params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            }
            // Every icon, the first included, gets the gap as its left margin, so the row carries
            // one extra gap on its left.
            params.leftMargin = mIndicatorGap;
            // The starting highlight comes from the default page; if that index is outside the
            // item range no icon is highlighted.
            if (mDefaultPager == num) {
                indicatorIcons[num].setImageResource(mIndicatorSelectedIcon);
            } else {
                indicatorIcons[num].setImageResource(mIndicatorNormalIcon);
            }
            indicatorLayout.addView(indicatorIcons[num], params);
        }

        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        int gravity = Gravity.BOTTOM;
        // Earlier platform versions have no getGravity here, so they always place the row at the
        // bottom.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            gravity = getGravity();
        }

        // Aligns to the animation container when there is one, otherwise to the pager.
        int viewId = -1;
        if (containerLayout != null && containerLayout.getId() != View.NO_ID) {
            viewId = containerLayout.getId();
        } else {
            viewId = pullToRefreshPager.getId();
        }
        // Only an exact Gravity.TOP puts the row at the top; any other value, including a combined
        // one such as START|TOP, puts it at the bottom.
        if (gravity == Gravity.TOP) {
            params.topMargin = mIndicatorLayoutMargin;
            params.addRule(ALIGN_TOP, viewId);
        } else {
            params.bottomMargin = mIndicatorLayoutMargin;
            params.addRule(ALIGN_BOTTOM, viewId);
        }
        // Added last, so it draws above the pager.
        addView(indicatorLayout, params);
    }

    /**
     * 设置适配器
     *
     * @param itemCount
     */
    public void setAdapter(int itemCount) {
        // The pager is added only on a call made while it has no adapter; later calls reuse the
        // view tree.
        if (viewPager.getAdapter() == null) {
            if (mUseAnimation) {
                // Uses this view's own transformPage for the scale-and-fade effect.
                viewPager.setPageTransformer(true, this);
                // The container centres the pager and, with clipping off, lets scaled neighbouring
                // pages draw outside it.
                containerLayout = new LinearLayout(context);
                containerLayout.setId(generateId());
                containerLayout.setGravity(Gravity.CENTER);
                containerLayout.setOrientation(LinearLayout.HORIZONTAL);
                containerLayout.setClipChildren(false);
                containerLayout.addView(pullToRefreshPager);
                LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                addView(containerLayout, layoutParams);
            } else {
                addView(pullToRefreshPager);
            }
        }
        // A count of zero or less only adds the pager; no adapter, indicators or tick are set up.
        if (itemCount > 0) {
            this.mItemCount = itemCount;
            // 设置适配器
            viewPager.setAdapter(new MyPagerAdapter());
            viewPager.setCurrentItem(mDefaultPager);
            // Keeps up to itemCount pages on each side of the current one alive.
            viewPager.setOffscreenPageLimit(mItemCount);
            if (mShowIndicator) {
                addIndicatorLayout();
            }
            if (mIsAutoPlay) {
                // First tick; each later one is posted by onPageSelected.
                handler.postDelayed(AutoViewPager.this, mAutoSwitchTime);
            }
        }
    }

    /**
     * 设置适配器
     */
    public void setAdapter(int itemCount, int offscreenPageLimit) {
        setAdapter(itemCount);
        // Overrides the limit that setAdapter just set, and is applied even when the count was
        // zero or less.
        viewPager.setOffscreenPageLimit(offscreenPageLimit);
    }

    /**
     * Shared by all instances and starts at 1, so ids are distinct across every view created by
     * this class.
     */
    private static final AtomicInteger sNextGeneratedId = new AtomicInteger(1);

    /**
     * Lock-free: reads the counter, computes its successor and retries if another thread changed
     * it in between, so concurrent calls never return the same value before a wrap. For example, a
     * counter at 0x00FFFFFF returns that value and resets to 1.
     */
    private int generateId() {
        for (; ; ) {
            final int result = sNextGeneratedId.get();
            // aapt-generated IDs have the high byte nonzero; clamp to the range under that.
            int newValue = result + 1;
            if (newValue > 0x00FFFFFF)
                newValue = 1; // Roll over to 1, not 0.
            if (sNextGeneratedId.compareAndSet(result, newValue)) {
                return result;
            }
        }
    }

    /**
     * Sets every icon, so exactly one is highlighted when the position is in range.
     */
    private void resetIndicatorIcon(int position) {
        for (int num = 0; num < mItemCount; num++) {
            if (position == num) {
                indicatorIcons[num].setImageResource(mIndicatorSelectedIcon);
            } else {
                indicatorIcons[num].setImageResource(mIndicatorNormalIcon);
            }
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        if (mShowIndicator) {
            // The modulo maps the raw index onto an icon; raw 7 with 3 items highlights icon 1.
            resetIndicatorIcon(position % mItemCount);
        }
        // Restarting the delay on every selection, whether from a swipe or from run(), spaces
        // ticks a full interval after the latest change. With loop on but auto play off ticks are
        // still posted, but run() does nothing.
        if (mIsAutoPlay || mLoopPlay) {
            handler.removeCallbacks(this);
            handler.postDelayed(this, mAutoSwitchTime);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Re-arms only if setAdapter has installed an adapter.
        if (mIsAutoPlay && viewPager.getAdapter() != null) {
            handler.removeCallbacks(this);
            handler.postDelayed(this, mAutoSwitchTime);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Ticks stop while the view is off the window, and the handler releases its reference to
        // this view.
        handler.removeCallbacks(this);
        super.onDetachedFromWindow();
    }

    @SuppressLint("NewApi")
    @Override
    public void transformPage(View view, float position) {
        // Pages left of centre shrink toward mScale and fade toward mAlpha as they move left,
        // pivoting on their right edge so they stay beside the centre page. With 0.8 scale,
        // position -0.5 gives 1 - 0.2 * 0.5 = 0.9.
        if (position >= -1 && position <= 0) { //[-1,0]
            float scaleFactor = (1 - mScale) * Math.abs(position);
            float itemScale = 1 - scaleFactor;
            view.setScaleX(itemScale);
            view.setScaleY(itemScale);
            view.setPivotX(view.getWidth());
            view.setPivotY(view.getHeight() / 2);
            //设置透明
            view.setAlpha(1 - ((1 - mAlpha) * Math.abs(position)));
        } else if (position > 0 && position <= 1) { //(0,1]
            // Mirror of the left case, pivoting on the left edge: position 0.5 gives 0.8 + 0.2 *
            // 0.5 = 0.9, and position 1 gives exactly 0.8. Pages beyond ±1 keep whatever values
            // were last set.
            float scaleFactor = (1 - mScale) * (1 - position);

            view.setPivotX(0);
            view.setPivotY(view.getHeight() / 2);
            // scale item width
            view.setScaleX(mScale + scaleFactor);
            //scale item height
            view.setScaleY(mScale + scaleFactor);
            //设置透明
            view.setAlpha(mAlpha + ((1 - mAlpha) * (1 - position)));
        }
    }

    public void setPageMargin(int pageMargin) {
        viewPager.setPageMargin(pageMargin);
    }

    public void setDuration(int duration) {
        // Replaces the support ViewPager's private scroller by reflection so page changes animate
        // over the given duration. The field is looked up on ViewPager, so setting it succeeds
        // only if the pager object is an instance of that class; any failure is printed and the
        // existing scroller stays.
        try {
            Field field = ViewPager.class.getDeclaredField("mScroller");
            field.setAccessible(true);
            Interpolator xAnimation = new AccelerateDecelerateInterpolator();
            MyScroller scroller = new MyScroller(viewPager.getContext(), xAnimation);
            scroller.setDuration(duration);
            field.set(viewPager, scroller);
        } catch (Exception e) {
            e.printStackTrace(System.out);
        }
    }

    public void setRestartLoop(boolean mRestartLoop) {
        this.mRestartLoop = mRestartLoop;
    }

    public void setAutoSwitchTime(int mAutoSwitchTime) {
        this.mAutoSwitchTime = mAutoSwitchTime;
    }

    /**
     * Read on every transformPage call, so it applies from the next scroll.
     */
    public void setItemScale(float mScale) {
        this.mScale = mScale;
    }

    /**
     * Read on every transformPage call, so it applies from the next scroll.
     */
    public void setItemAlpha(float mAlpha) {
        this.mAlpha = mAlpha;
    }

    /**
     * Read by the adapter's getPageWidth, which the pager queries as it lays out pages.
     */
    public void setPagerWidth(int pageWidth) {
        this.mPagerWidth = pageWidth;
    }

    /*********************************************************************************
     * 设置监听器
     *********************************************************************************/
    /**
     * 设置View监听
     *
     */
    public void setOnItemViewListener(OnItemViewListener listener) {
        this.listener = listener;
    }


    /**
     * 设置加载完成监听
     *
     */
    public void setOnReleaseCompleteListener(PullToRefreshViewPager.OnReleaseCompleteListener releaseListener) {
        this.releaseListener = releaseListener;
        // Null is stored but not forwarded, so a listener set earlier on the pull pager stays
        // active.
        if (releaseListener != null) {
            pullToRefreshPager.setOnReleaseCompleteListener(this.releaseListener);
        }
    }

    /**
     * 提供每一页的View
     *
     */
    public interface OnItemViewListener {
        /**
         * Called with the real index, 0..itemCount-1. instantiateItem does not add the returned
         * view to parent but destroyItem removes it, so the implementation must add the view to
         * parent itself.
         */
        View getView(ViewGroup parent, int position);
    }

    public class MyPagerAdapter extends PagerAdapter {

        @Override
        public float getPageWidth(int position) {
            // With pagerWidth set, each page takes pagerWidth divided by
            // AndroidPlatformUtil.getDeviceScreenWidth() of the pager's width; 540 against 1080
            // gives 0.5, two pages per pager width.
            return mPagerWidth != 0 ? mPagerWidth * 1.0f / AndroidPlatformUtil.getDeviceScreenWidth() : super.getPageWidth(position);
        }

        @Override
        public int getCount() {
            // Finite when neither auto nor loop play is on, or when restart is on; otherwise
            // Integer.MAX_VALUE gives an effectively endless range that positions wrap through by
            // modulo.
            if (!mIsAutoPlay && !mLoopPlay || mRestartLoop) {
                return mItemCount;
            }
            return Integer.MAX_VALUE;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page view is its own key object.
            return view.equals(object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            if (listener != null) {
                // The modulo folds endless raw positions back onto the real items.
                return listener.getView(container, position % mItemCount);
            }
            return null;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }

    /**
     * 自定义Scroller
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public class MyScroller extends Scroller {

        /**
         * Starts at 0, so scrolls finish immediately until setDuration is called.
         */
        private int mDuration;

        public MyScroller(Context context) {
            super(context);
        }

        public MyScroller(Context context, Interpolator interpolator) {
            super(context, interpolator);
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy) {
            // Routes the default-duration call through the overload below.
            startScroll(startX, startY, dx, dy, mDuration);
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy, int duration) {
            // Ignores the duration the pager asks for and always uses mDuration.
            super.startScroll(startX, startY, dx, dy, mDuration);
        }

        public void setDuration(int duration) {
            mDuration = duration;
        }

    }

}
