/*
 * Queues Runnables posted before the fragment's view exists and replays each on that view once
 * onViewCreated runs, keeping each one's own delay. It also forwards progress-overlay requests to
 * the host BaseActivity. It runs plan creation as well: it asks for login through a reused
 * LoginDialog, then opens the plan screen or, when the per-account limit applies, shows a share
 * dialog. mContext is kept from onAttach.
 */
package com.jalrarex.chufaba.moudles.base;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.jalrarex.chufaba.app.ChufabaApplication;
import com.jalrarex.chufaba.common.dialog.LoginDialog;
import com.jalrarex.chufaba.common.dialog.ShareDialog;
import com.jalrarex.chufaba.db.DbHelper;
import com.jalrarex.chufaba.model.Plan;
import com.jalrarex.chufaba.moudles.plan.PlanAddActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Base fragment class for this project
 */
public class BaseFragment extends com.jalrarex.common.base.BaseFragment {

    protected Context mContext;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Stores the view in the inherited layout field that handleAction checks. Queued actions
        // are flushed through a post, so they start after the current pass.
        layout = view;
        init();
        if (mPendingActions.size() > 0) {
            layout.post(mHandlePendingActions);
        }
    }

    // post runnables/actions and run them when view created
    private final List<DelayedRunnable> mPendingActions = new ArrayList<>(10);

    /**
     * Posts every queued action with its own delay, then empties the queue. For example, actions
     * queued with delays 0 and 500 run on the next loop pass and about 500 ms after the flush.
     */
    private Runnable mHandlePendingActions = new Runnable() {

        @Override
        public void run() {
            for (DelayedRunnable action : mPendingActions) {
                layout.postDelayed(action, action.delay);
            }
            mPendingActions.clear();
        }
    };

    /**
     * Same as postDelayAfterViewCreated with a delay of 0. Null runnables are ignored.
     */
    public final void postAfterViewCreated(Runnable runnable) {
        if (runnable != null) {
            handleAction(new DelayedRunnable(runnable, 0));
        }
    }

    public final void postDelayAfterViewCreated(Runnable runnable, long delay) {
        if (runnable != null) {
            handleAction(new DelayedRunnable(runnable, delay));
        }
    }

    protected void showProgressBar() {
        ((BaseActivity) getActivity()).onShowProgressBar();
    }

    protected void dismissProgressBar() {
        if (getActivity() != null) {
            ((BaseActivity) getActivity()).onDismissProgressBar();
        }
    }

    /**
     * Once a view exists the action is posted right away, and anything still queued is flushed
     * too. Before that, it waits in mPendingActions.
     */
    private void handleAction(DelayedRunnable action) {
        if (layout != null) {
            layout.postDelayed(action, action.delay);
            if (mPendingActions.size() > 0) {
                layout.post(mHandlePendingActions);
            }
        } else {
            mPendingActions.add(action);
        }
    }

    /**
     * Holds the runnable strongly until it runs, so an inline runnable with no other reference
     * still runs. The references are cleared on the first run, so each wrapper runs at most once
     * even if posted twice.
     */
    private static class DelayedRunnable implements Runnable {
        private final WeakReference<Runnable> runnableRef;
        private Runnable strongRef;
        private final long delay;

        private DelayedRunnable(Runnable runnable, long delay) {
            runnableRef = new WeakReference<Runnable>(runnable);
            strongRef = runnable;
            this.delay = delay;
        }

        @Override
        public void run() {
            Runnable runnable = runnableRef.get();
            runnableRef.clear();
            strongRef = null;
            if (runnable != null) {
                runnable.run();
            }
        }
    }

    /**
     * 跳转到创建行程的页面
     * 首先判断是否登陆 和登陆成功后再调起
     */
    public void createNewPlan() {
        if (ChufabaApplication.getCurrentUser() != null) {
            wantCreateNewPlanAfterLogin();
        } else {
            showLoginDialog(mLoginCallBack);
        }
    }

    /**
     * 如果选择了登录 就直接去创建行程
     */

    private void wantCreateNewPlanAfterLogin() {
        // A user without the per-account shared flag who already has 3 or more local plans gets
        // the share dialog instead of the plan screen. With 2 plans the screen opens. Without a
        // user nothing happens.
        if (ChufabaApplication.getCurrentUser() != null) {
            boolean sharedWx = ChufabaApplication.getBoolean("key_has_shared_wx_" + ChufabaApplication.getCurrentUser().main_account);
            if (!sharedWx) {
                List<Plan> planList = new DbHelper<Plan>().queryForAll(Plan.class, "uid", ChufabaApplication.getCurrentUser().main_account);
                if (planList != null && planList.size() >= 3) {
                    new ShareDialog(getActivity()).show();
                    return;
                }
            }

            Intent intent = new Intent(getActivity(), PlanAddActivity.class);
            startActivity(intent);
        }
    }

    private LoginDialog mLoginDialog;
    private LoginDialog.LoginCallback mLoginCallBack = new LoginDialog.LoginCallback() {

        @Override
        public void start(Object obj) {

        }

        @Override
        public void success(Object obj) {
            wantCreateNewPlanAfterLogin();
        }

        @Override
        public void cancel(Object obj) {

        }
    };

    /**
     * The dialog is built with the first callback, and later calls only swap the callback in. It
     * is shown only when not already showing.
     */
    protected void showLoginDialog(LoginDialog.LoginCallback callback) {
        if (mLoginDialog == null) {
            mLoginDialog = new LoginDialog(getActivity(), callback, false);
        } else {
            mLoginDialog.setCallback(callback);
        }
        if (!mLoginDialog.isShowing()) {
            mLoginDialog.show();
        }

    }

    /**
     * Default answer is false. Subclasses override it to report that they handled back themselves.
     */
    public boolean onBackPressed() {
        return false;
    }
}
