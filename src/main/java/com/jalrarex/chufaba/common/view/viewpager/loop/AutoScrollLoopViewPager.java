/*
 * The given adapter is wrapped in LoopPagerAdapter, which adds a copy page at each end.
 * toInnerPosition (real + 1) and toRealPosition convert between the two numberings. An inner
 * listener passes page events on in real positions and, when scrolling stops on a copy, jumps to
 * the matching real page so a neighbour lies on each side again. Auto-scroll is a Runnable on the
 * main-thread handler that moves one inner page and reposts itself; a touch, detaching or
 * stopAutoScroll removes it. A scroller installed by reflection lets animated turns be lengthened
 * or shortened.
 */
package com.jalrarex.chufaba.common.view.viewpager.loop;

import android.content.Context;
import android.database.DataSetObserver;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.widget.Scroller;

import java.lang.reflect.Field;

/**
 * ViewPager that goes round: after the last page comes the first again, both by swiping and by the
 * automatic turn every AUTO_SCROLL_INTERVAL ms. The given adapter and the page listener see the
 * real positions only. Looping and auto-scroll need at least two pages.
 */
public class AutoScrollLoopViewPager extends ViewPager {

    private static final long AUTO_SCROLL_INTERVAL = 4000;

    private LoopPagerAdapter loopAdapter;
    private OnPageChangeListener outerPageChangeListener;
    private boolean boundaryCaching = false;
    private boolean pagingEnabled = true;
    private boolean autoScroll = false;
    private DurationScroller durationScroller;
    /**
     * Bound to the main looper, so the turn runs on the UI thread where the pager may be moved.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Works in inner positions through super. With 3 real pages, inner 3 (the last real page)
     * moves on to inner 4, the copy of the first, and the idle handler then jumps to inner 1. It
     * re-arms itself only while autoScroll is on and there are at least two pages.
     */
    private final Runnable autoScrollTask = new Runnable() {
        @Override
        public void run() {
            if (autoScroll && getRealCount() > 1) {
                AutoScrollLoopViewPager.super.setCurrentItem(AutoScrollLoopViewPager.super.getCurrentItem() + 1, true);
                scheduleAutoScroll();
            }
        }
    };

    private final OnPageChangeListener innerPageChangeListener = new OnPageChangeListener() {
        // Starts at -1 so the first selection always gets through. After that, a selection with
        // the same real position is dropped, as when the jump from a copy lands on that same real
        // page.
        private int previousRealPosition = -1;

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // Events whose position is the last inner page, the trailing copy, are not passed on.
            // With 3 real pages the inner count is 5, so position 4 is dropped.
            if (outerPageChangeListener != null && loopAdapter != null
                    && position < loopAdapter.getCount() - 1) {
                outerPageChangeListener.onPageScrolled(toRealPosition(position), positionOffset, positionOffsetPixels);
            }
        }

        @Override
        public void onPageSelected(int position) {
            int realPosition = toRealPosition(position);
            if (realPosition != previousRealPosition) {
                previousRealPosition = realPosition;
                if (outerPageChangeListener != null) {
                    outerPageChangeListener.onPageSelected(realPosition);
                }
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            // Once the pager rests on one of the two copies at the ends, it jumps without
            // animation to the real page the copy stands for.
            if (state == SCROLL_STATE_IDLE && loopAdapter != null && getRealCount() > 1) {
                int position = AutoScrollLoopViewPager.super.getCurrentItem();
                // With 3 real pages the copies sit at 0 and 4. Resting at 4 gives real 0 and thus
                // inner 1; resting at 0 gives real 2 and thus inner 3.
                int innerPosition = toInnerPosition(toRealPosition(position));
                if (position != innerPosition) {
                    AutoScrollLoopViewPager.super.setCurrentItem(innerPosition, false);
                }
            }
            if (outerPageChangeListener != null) {
                outerPageChangeListener.onPageScrollStateChanged(state);
            }
        }
    };

    public AutoScrollLoopViewPager(Context context) {
        super(context);
        init(context);
    }

    public AutoScrollLoopViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        // super is needed because this class's own setOnPageChangeListener only stores the outer
        // listener; ViewPager must call the inner one.
        super.setOnPageChangeListener(innerPageChangeListener);
        try {
            // Reads ViewPager's private fields by name. If any step throws, durationScroller is
            // null, ViewPager keeps its own scroller and setSmoothScrollDurationRatio does
            // nothing.
            Field scrollerField = ViewPager.class.getDeclaredField("mScroller");
            scrollerField.setAccessible(true);
            Field interpolatorField = ViewPager.class.getDeclaredField("sInterpolator");
            interpolatorField.setAccessible(true);
            // sInterpolator is static, hence get(null). Reusing it keeps the easing of a turn and
            // changes only its length.
            durationScroller = new DurationScroller(context, (Interpolator) interpolatorField.get(null));
            scrollerField.set(this, durationScroller);
        } catch (Exception e) {
            durationScroller = null;
        }
    }

    /**
     * Keeps the pages at both ends made, so the jump from a copy to its real page shows no blank.
     */
    public void setBoundaryCaching(boolean caching) {
        boundaryCaching = caching;
        if (loopAdapter != null) {
            // The wrapper holds its own copy of the flag, so the current wrapper changes at once
            // and setAdapter passes the field on to the next wrapper.
            loopAdapter.boundaryCaching = caching;
        }
    }

    /**
     * Animated page turns take ratio times their usual time.
     */
    public void setSmoothScrollDurationRatio(float ratio) {
        if (durationScroller != null) {
            // Example: ratio 2 turns a 200 ms animation into 400 ms.
            durationScroller.ratio = ratio;
        }
    }

    public void setPagingEnabled(boolean enabled) {
        // Only the touch methods read this; setCurrentItem and the automatic turn still move pages
        // while it is off.
        pagingEnabled = enabled;
    }

    @Override
    public void setAdapter(PagerAdapter adapter) {
        if (loopAdapter != null) {
            // Takes the old wrapper's observer off its real adapter, so changes there stop
            // refreshing this pager.
            loopAdapter.realAdapter.unregisterDataSetObserver(loopAdapter.realObserver);
        }
        // A new wrapper is made on each call, and its constructor registers it with the given
        // adapter.
        loopAdapter = adapter != null ? new LoopPagerAdapter(adapter) : null;
        if (loopAdapter != null) {
            loopAdapter.boundaryCaching = boundaryCaching;
        }
        super.setAdapter(loopAdapter);
        // Opens on real page 0, which is inner 1 when there are two or more pages, so a copy lies
        // before it.
        super.setCurrentItem(toInnerPosition(0), false);
    }

    @Override
    public PagerAdapter getAdapter() {
        // Callers get back the adapter they passed in, never the wrapper.
        return loopAdapter != null ? loopAdapter.realAdapter : null;
    }

    @Override
    public int getCurrentItem() {
        // A copy reports the real page it stands for: with 3 pages, inner 0 gives 2.
        return toRealPosition(super.getCurrentItem());
    }

    @Override
    public void setCurrentItem(int item) {
        setCurrentItem(item, true);
    }

    @Override
    public void setCurrentItem(int item, boolean smoothScroll) {
        super.setCurrentItem(toInnerPosition(item), smoothScroll);
    }

    @Override
    public void setOnPageChangeListener(OnPageChangeListener listener) {
        // Only stored; the inner listener forwards to it in real positions.
        outerPageChangeListener = listener;
    }

    /**
     * Shows the first page and starts turning the pages.
     */
    public void prepare() {
        setCurrentItem(0, false);
        startAutoScroll();
    }

    /**
     * After the adapter's pages changed: shows them from the first one and turns them again.
     */
    public void refresh() {
        if (loopAdapter != null) {
            // Also hands cached end pages back to the real adapter, and POSITION_NONE makes every
            // page be rebuilt.
            loopAdapter.notifyDataSetChanged();
        }
        setCurrentItem(0, false);
        startAutoScroll();
    }

    public void startAutoScroll() {
        autoScroll = true;
        scheduleAutoScroll();
    }

    public void stopAutoScroll() {
        autoScroll = false;
        handler.removeCallbacks(autoScrollTask);
    }

    private void scheduleAutoScroll() {
        // Removing first keeps at most one pending turn, so repeated starts or reattaching never
        // speed the turns up.
        handler.removeCallbacks(autoScrollTask);
        if (autoScroll) {
            handler.postDelayed(autoScrollTask, AUTO_SCROLL_INTERVAL);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // With paging off, no gesture is intercepted and onTouchEvent reports none as handled, so
        // swipes go to the children or the parent.
        return pagingEnabled && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!pagingEnabled) {
            return false;
        }
        return super.onTouchEvent(ev);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // A finger on the pager holds the automatic turn until it is lifted.
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            // The pending turn is cancelled on down. Up or cancel reposts it, so the next turn
            // comes a full interval after the finger lifts, and only while autoScroll is on.
            handler.removeCallbacks(autoScrollTask);
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            scheduleAutoScroll();
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onDetachedFromWindow() {
        // No turn stays queued for a pager off the window; onAttachedToWindow reposts it only if
        // autoScroll is still on.
        handler.removeCallbacks(autoScrollTask);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        scheduleAutoScroll();
    }

    private int getRealCount() {
        return loopAdapter != null ? loopAdapter.getRealCount() : 0;
    }

    private int toRealPosition(int innerPosition) {
        int count = getRealCount();
        // With 0 or 1 page there are no copies, so every inner position is real 0.
        if (count <= 1) {
            return 0;
        }
        // Subtracts 1 for the leading copy, then wraps. With 3 pages, inner 0 gives -1 % 3 = -1,
        // then 2; inner 4 gives 3 % 3 = 0. Java's % keeps the dividend's sign, hence the fix on
        // the next line.
        int position = (innerPosition - 1) % count;
        return position < 0 ? position + count : position;
    }

    private int toInnerPosition(int realPosition) {
        // With 3 pages, real 0..2 become inner 1..3; with 0 or 1 page the position is used as it
        // is.
        return getRealCount() > 1 ? realPosition + 1 : realPosition;
    }

    /**
     * The real pages with a copy of the last one before the first and a copy of the first one after
     * the last.
     */
    private class LoopPagerAdapter extends PagerAdapter {
        private final PagerAdapter realAdapter;
        /**
         * End pages ViewPager asked to destroy, keyed by inner position and held for reuse while
         * boundaryCaching is on.
         */
        private final SparseArray<Object> cachedItems = new SparseArray<>();
        private final DataSetObserver realObserver;
        /**
         * The container from the last cached destroy, used to free the cached pages in
         * notifyDataSetChanged.
         */
        private ViewGroup cachedContainer;
        private boolean boundaryCaching;

        LoopPagerAdapter(PagerAdapter realAdapter) {
            this.realAdapter = realAdapter;
            realObserver = new DataSetObserver() {
                @Override
                public void onChanged() {
                    // Goes through this wrapper's notifyDataSetChanged, so cached pages are freed
                    // before ViewPager reloads.
                    notifyDataSetChanged();
                }
            };
            realAdapter.registerDataSetObserver(realObserver);
        }

        int getRealCount() {
            return realAdapter.getCount();
        }

        @Override
        public int getCount() {
            int count = getRealCount();
            // Two more for the copies: 3 real pages give 5 inner. With 0 or 1 there are no copies,
            // so a single page cannot be swiped round.
            return count > 1 ? count + 2 : count;
        }

        @Override
        public void notifyDataSetChanged() {
            // Pages kept at the ends are given back to the real adapter before the pages change.
            for (int i = 0; i < cachedItems.size(); i++) {
                // Keys are inner positions, converted to real ones for the real adapter.
                realAdapter.destroyItem(cachedContainer, toRealPosition(cachedItems.keyAt(i)), cachedItems.valueAt(i));
            }
            cachedItems.clear();
            super.notifyDataSetChanged();
        }

        @Override
        public int getItemPosition(Object object) {
            // Every page is destroyed and re-created on each change, since the inner-to-real
            // mapping depends on the count.
            return POSITION_NONE;
        }

        private boolean isBoundary(int realPosition) {
            int count = getRealCount();
            // Only the first and last real pages have copies, so only they lie next to a jump.
            return count > 1 && (realPosition == 0 || realPosition == count - 1);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            int realPosition = toRealPosition(position);
            if (boundaryCaching && isBoundary(realPosition)) {
                // A cached object is reused only at the inner position it was destroyed at, and
                // removed so it is handed out once.
                Object cached = cachedItems.get(position);
                if (cached != null) {
                    cachedItems.remove(position);
                    return cached;
                }
            }
            // Otherwise the real adapter makes a new page, so a copy and its real page are
            // separate objects.
            return realAdapter.instantiateItem(container, realPosition);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            int realPosition = toRealPosition(position);
            if (boundaryCaching && isBoundary(realPosition)) {
                // The real adapter's destroyItem is not called; the object waits for
                // instantiateItem at the same position or for the next notifyDataSetChanged.
                cachedContainer = container;
                cachedItems.put(position, object);
            } else {
                realAdapter.destroyItem(container, realPosition, object);
            }
        }

        @Override
        public void startUpdate(ViewGroup container) {
            realAdapter.startUpdate(container);
        }

        @Override
        public void finishUpdate(ViewGroup container) {
            realAdapter.finishUpdate(container);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return realAdapter.isViewFromObject(view, object);
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            // Only the position is converted; the object is passed through.
            realAdapter.setPrimaryItem(container, toRealPosition(position), object);
        }
    }

    /**
     * ViewPager's scroller with the duration of every animated turn multiplied by ratio.
     */
    private static class DurationScroller extends Scroller {
        /**
         * 1 leaves ViewPager's own durations as they are.
         */
        float ratio = 1f;

        DurationScroller(Context context, Interpolator interpolator) {
            super(context, interpolator);
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy, int duration) {
            // The product is truncated: 250 ms with ratio 1.5 gives 375, and with 0.3 gives 75.
            super.startScroll(startX, startY, dx, dy, (int) (duration * ratio));
        }
    }
}
