/*
 * Gives fragments a shared lifecycle: it inflates a layout chosen by the subclass into
 * mContentView, then hands view lookup and setup to the subclass. The host activity is kept on
 * attach, and the screen width and the created flag are set in onCreate. loadData runs in
 * onCreateView before inflation, and getViews then initFragment run once the view exists.
 * Visibility changes are reported to the analytics agent only after onCreate, and the findView
 * helpers search the inflated view.
 */
package com.jalrarex.chufaba.moudles.custom.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jalrarex.common.utils.AndroidPlatformUtil;

public abstract class BaseFragment extends Fragment {

    /**
     * Null until onCreateView inflates a layout; it stays null when getLayoutResId returns 0.
     */
    protected View mContentView;
    /**
     * Gates the analytics calls in setUserVisibleHint, which can be called before onCreate.
     */
    protected boolean isCreated = false;
    protected FragmentActivity mContext;

    protected abstract void getViews();

    protected abstract void initFragment();

    protected abstract int getLayoutResId();

    protected void loadData() {

    }

    protected int mScrWidth;

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException if the host is not a FragmentActivity.
        mContext = (FragmentActivity) activity;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mScrWidth = AndroidPlatformUtil.getDeviceScreenWidth(mContext);
        setHasOptionsMenu(false);
        isCreated = true;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        if(mContext != null && !mContext.isFinishing()){
            loadData();
        }
        // With a 0 id nothing is inflated and null is returned, so no view is created and
        // onViewCreated does not run.
        if (getLayoutResId() != 0) mContentView = inflater.inflate(getLayoutResId(), null);
        return mContentView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // getViews runs first so that initFragment sees the views it has looked up.
        getViews();
        initFragment();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

    }

    public void resetTime(long MIAN){

    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isCreated) {
            if (isVisibleToUser) {
                com.umeng.analytics.MobclickAgent.onPageStart(getAnalyticsName());
            } else {
                com.umeng.analytics.MobclickAgent.onPageEnd(getAnalyticsName());
            }
        }
    }

    // -----------------------------------ViewUtils-----------------------------------
    protected void setVisibility(View view, boolean isVisibility) {
        view.setVisibility(isVisibility ? View.VISIBLE : View.GONE);
    }

    public String getAnalyticsName() {
        return this.getClass().getName();
    }


    /**
     * 代替findViewById方法
     */
    public <E extends View> E findView(int id) {
        E v;
        if (mContentView != null) {
            // Unchecked cast: the element type comes from the caller's assignment, so a mismatched
            // type fails with ClassCastException at the call site, not here.
            v = (E) mContentView.findViewById(id);
        } else {
            v = null;
        }
        return v;
    }

    public <E extends View> E findView(View contentView, int id) {
        E v;
        if (contentView != null) {
            v = (E) contentView.findViewById(id);
        } else {
            v = null;
        }
        return v;
    }
}
