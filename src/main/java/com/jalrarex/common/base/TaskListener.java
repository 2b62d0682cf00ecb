/*
 * Callbacks a task reports to when it starts, succeeds, or completes.
 */
package com.jalrarex.common.base;

public interface TaskListener {
    void onStart(BaseTask task);

    void onSuccess(BaseTask task, Object result);

    void onComplate(BaseTask task, Exception e, Object result);
}
