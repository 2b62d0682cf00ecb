/*
 * Base fragment that keeps its root view and a view cache between onViewCreated and onDestroyView,
 * and turns task completions into onSuccess or onFail calls. Its taskListener is handed to tasks.
 * Completions of sync tasks, which TaskQueue runs on their own thread, are posted to the UI
 * thread, while other tasks are handled on the calling thread. Clicks received here are passed on
 * to child fragments that handle clicks.
 */
package com.jalrarex.common.base;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import java.util.List;

public class BaseFragment extends Fragment implements ClickListenable {
    protected View layout;

    protected ViewCache viewCache;

    protected void init() {

    }

    /**
     * Clears task.listener after each callback so the task no longer refers to this fragment. If a
     * sync task finishes after the fragment is detached, nothing is posted and the task keeps its
     * listener.
     */
    protected TaskListener taskListener = new TaskListenerAdapter() {
        @Override
        public void onComplate(final BaseTask task, final Exception e, final Object result) {
            if (task.sync) {
                if (e != null) {
                    BaseFragment.this.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            BaseFragment.this.onFail(task, e);
                            task.listener = null;
                        }
                    });
                } else {
                    BaseFragment.this.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            BaseFragment.this.onSuccess(task, result);
                            task.listener = null;
                        }
                    });
                }
            } else {
                if (e != null) {
                    BaseFragment.this.onFail(task, e);
                } else {
                    BaseFragment.this.onSuccess(task, result);
                }
                task.listener = null;
            }
        }
    };

    /**
     * Subclasses override onFail and onSuccess to react to results; these defaults only detach the
     * listener.
     */
    public void onFail(BaseTask task, Exception e) {
        task.listener = null;
    }

    public void onSuccess(BaseTask task, Object result) {
        task.listener = null;
    }

    /**
     * 网络状态发生变化的时的回调
     */
    public void onNetWorkChange(int netType){

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle saveBundle) {
        super.onViewCreated(view, saveBundle);
        // Both fields stay null until the view exists, so getViewById and viewCache work only
        // after this point.
        layout = view;
        viewCache = new ViewCache(view);
    }

    public void finish() {
        getActivity().finish();
    }

    public <T extends View> T getViewById(int id) {
        return (T) layout.findViewById(id);
    }

    public <T extends View> T getViewById(View v,int id) {
        return (T) v.findViewById(id);
    }

    @Override
    public void onDestroyView() {
        // Drops the cached views and the root reference so they are not held after the view
        // hierarchy goes away.
        viewCache.release();
        super.onDestroyView();
    }

    /**
     * getActivity() is null when the fragment is detached; the runnable is then not posted.
     */
    public void runOnUiThread(Runnable mRunnable) {
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(mRunnable);
        }
    }

    /**
     * 向实现了OnClickListener的子Fragment分发点击事件
     */
    @Override
    public void onClick(View v) {
        List<Fragment> childFragments = getChildFragmentManager().getFragments();
        if (childFragments != null && childFragments.size() > 0) {
            for (Fragment fragment : childFragments) {
                if (fragment instanceof View.OnClickListener)
                    ((View.OnClickListener) fragment).onClick(v);
            }
        }

    }


}
