/*
 * No-op TaskListener so subclasses override only what they need; onFail is an extra hook outside
 * the interface.
 */
package com.jalrarex.common.base;

public class TaskListenerAdapter implements TaskListener {

    @Override
    public void onStart(BaseTask task) {

    }

    @Override
    public void onSuccess(BaseTask task, Object result) {

    }

    public void onFail(BaseTask task, Exception e) {

    }

    @Override
    public void onComplate(BaseTask task, Exception e, Object result) {}

}
