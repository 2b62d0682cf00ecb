/*
 * Stand-in for the PullToRefresh library (com.handmark.pulltorefresh.library, in the customised
 * form the app was written against; Maven Central does not serve it). PullToRefreshBase is a
 * LinearLayout holding one platform view (the "refreshable view", made by the subclass). Views
 * added to it from a layout go into the refreshable view when that is a ViewGroup.
 *
 * Pulling: when the refreshable view is scrolled to its start (or end) and the mode allows it,
 * dragging further by more than the pull distance (64 dp) and letting go sets the state to
 * REFRESHING and calls the listener: OnRefreshListener.onRefresh for either end,
 * OnRefreshListener2.onPullDownToRefresh / onPullUpToRefresh for the start / end.
 * onRefreshComplete() sets the state back to RESET. The pull indicator is a setting only; no
 * header or footer art is drawn.
 */
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

    public enum Mode {
        DISABLED, PULL_FROM_START, PULL_FROM_END, BOTH;

        boolean allowsStart() {
            return this == PULL_FROM_START || this == BOTH;
        }

        boolean allowsEnd() {
            return this == PULL_FROM_END || this == BOTH;
        }
    }

    public enum State {
        RESET, PULL_TO_REFRESH, RELEASE_TO_REFRESH, REFRESHING
    }

    public interface OnRefreshListener<V extends View> {
        void onRefresh(PullToRefreshBase<V> refreshView);
    }

    public interface OnRefreshListener2<V extends View> {
        void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

        void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
    }

    private final T refreshableView;
    private final int touchSlop;
    private final int pullDistance;
    private Mode mode = Mode.PULL_FROM_START;
    private State state = State.RESET;
    private boolean showIndicator = true;
    private OnRefreshListener<T> onRefreshListener;
    private OnRefreshListener2<T> onRefreshListener2;
    private float downX;
    private float downY;
    private boolean pulling;
    private boolean pullingFromStart;

    public PullToRefreshBase(Context context) {
        this(context, null);
    }

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(getPullOrientation() == HORIZONTAL ? HORIZONTAL : VERTICAL);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        pullDistance = Math.round(64 * context.getResources().getDisplayMetrics().density);
        refreshableView = createRefreshableView(context, attrs);
        super.addView(refreshableView, -1, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    protected abstract T createRefreshableView(Context context, AttributeSet attrs);

    /** True when the refreshable view can't scroll further towards its start. */
    protected abstract boolean isReadyForPullStart();

    /** True when the refreshable view can't scroll further towards its end. */
    protected abstract boolean isReadyForPullEnd();

    /** VERTICAL (the default) or HORIZONTAL: the direction of the pull. */
    protected int getPullOrientation() {
        return VERTICAL;
    }

    public final T getRefreshableView() {
        return refreshableView;
    }

    public void setMode(Mode mode) {
        this.mode = mode;
    }

    public Mode getMode() {
        return mode;
    }

    public void setShowIndicator(boolean showIndicator) {
        this.showIndicator = showIndicator;
    }

    public State getState() {
        return state;
    }

    public boolean isRefreshing() {
        return state == State.REFRESHING;
    }

    public void setOnRefreshListener(OnRefreshListener<T> listener) {
        this.onRefreshListener = listener;
    }

    public void setOnRefreshListener(OnRefreshListener2<T> listener) {
        this.onRefreshListener2 = listener;
    }

    public void onRefreshComplete() {
        state = State.RESET;
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        if (refreshableView instanceof ViewGroup && child != refreshableView) {
            ((ViewGroup) refreshableView).addView(child, index, params);
        } else {
            super.addView(child, index, params);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (mode == Mode.DISABLED || state == State.REFRESHING) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                pulling = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float delta = pullDelta(event);
                if (delta > touchSlop && mode.allowsStart() && isReadyForPullStart()) {
                    pulling = true;
                    pullingFromStart = true;
                } else if (delta < -touchSlop && mode.allowsEnd() && isReadyForPullEnd()) {
                    pulling = true;
                    pullingFromStart = false;
                }
                break;
            default:
                break;
        }
        return pulling;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!pulling) {
            return super.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                state = Math.abs(pullDelta(event)) > pullDistance ? State.RELEASE_TO_REFRESH : State.PULL_TO_REFRESH;
                return true;
            case MotionEvent.ACTION_UP:
                pulling = false;
                if (Math.abs(pullDelta(event)) > pullDistance) {
                    onPullReleased(pullingFromStart);
                } else {
                    state = State.RESET;
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                pulling = false;
                state = State.RESET;
                return true;
            default:
                return true;
        }
    }

    /** Called when a pull far enough is let go; starts the refresh and tells the listener. */
    protected void onPullReleased(boolean fromStart) {
        state = State.REFRESHING;
        if (onRefreshListener != null) {
            onRefreshListener.onRefresh(this);
        } else if (onRefreshListener2 != null) {
            if (fromStart) {
                onRefreshListener2.onPullDownToRefresh(this);
            } else {
                onRefreshListener2.onPullUpToRefresh(this);
            }
        }
    }

    private float pullDelta(MotionEvent event) {
        return getPullOrientation() == HORIZONTAL ? event.getX() - downX : event.getY() - downY;
    }
}
