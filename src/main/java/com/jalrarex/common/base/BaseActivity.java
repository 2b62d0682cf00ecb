package com.jalrarex.common.base;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.jalrarex.common.utils.AcUtils;

import java.util.List;

/**
 * The base of every screen: keeps a view cache, registers the activity with AcUtils while it
 * lives, receives task results through taskListener and hands clicks on to its fragments.
 */
public class BaseActivity extends AppCompatActivity implements ClickListenable {

    protected ViewCache viewCache = new ViewCache(this);

    /**
     * Same contract as BaseFragment.taskListener: sync tasks report on the UI thread, and the
     * listener is cleared afterwards so the task no longer holds this activity.
     */
    protected TaskListener taskListener = new TaskListenerAdapter() {
        @Override
        public void onComplate(final BaseTask task, final Exception e, final Object result) {
            Runnable report = new Runnable() {
                @Override
                public void run() {
                    if (e != null) {
                        BaseActivity.this.onFail(task, e);
                    } else {
                        BaseActivity.this.onSuccess(task, result);
                    }
                    task.listener = null;
                }
            };
            if (task.sync) {
                runOnUiThread(report);
            } else {
                report.run();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AcUtils.add(this);
    }

    @Override
    protected void onDestroy() {
        AcUtils.remove(this);
        super.onDestroy();
    }

    public TaskListener getTaskListener() {
        return taskListener;
    }

    /**
     * A screen that handles back itself (closing a panel first, say) returns true.
     */
    protected boolean interceptBack() {
        return false;
    }

    @Override
    public void onBackPressed() {
        if (!interceptBack()) {
            super.onBackPressed();
        }
    }

    public void onFail(BaseTask task, Exception e) {
        task.listener = null;
    }

    public void onSuccess(BaseTask task, Object result) {
        task.listener = null;
    }

    /**
     * 网络状态发生变化的时的回调
     */
    public void onNetWorkChange(int netType) {
    }

    @SuppressWarnings("unchecked")
    public <T extends View> T getViewById(int id) {
        return (T) findViewById(id);
    }

    @SuppressWarnings("unchecked")
    public <T extends View> T getViewById(View v, int id) {
        return (T) v.findViewById(id);
    }

    /**
     * 向实现了OnClickListener的Fragment分发点击事件
     */
    @Override
    public void onClick(View v) {
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        if (fragments != null) {
            for (Fragment fragment : fragments) {
                if (fragment instanceof View.OnClickListener)
                    ((View.OnClickListener) fragment).onClick(v);
            }
        }
    }
}
