/*
 * Runs BaseTask objects by reflection: each sync task gets a new thread, while other tasks are
 * queued and run one after another on the thread that called execute.
 */
package com.jalrarex.common.base;

import java.util.Queue;
import java.util.concurrent.LinkedBlockingDeque;

public class TaskQueue {

    private Queue<BaseTask> q = new LinkedBlockingDeque<>();

    public boolean running = false;

    private void drain() {
        running = true;
        while (!q.isEmpty()) {
            invokeTask(q.poll());
        }
        running = false;
    }

    public void execute(final BaseTask task) {
        if (task.sync) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    invokeTask(task);
                }
            }).start();
        } else {
            q.add(task);
            // A task that calls execute while draining only enqueues, e.g. A executing B runs B
            // right after A returns.
            if (!running) {
                drain();
            }
        }
    }

    private synchronized void invokeTask(BaseTask task) {
        try {
            if (task.listener != null) {
                task.listener.onStart(task);
            }
            // The method must be public and take exactly the task's runtime class; with no target,
            // targetClass needs an accessible no-argument constructor.
            Object obj = task.targetClass.getMethod(task.methodName, task.getClass())
                    .invoke(task.target == null ? task.targetClass.newInstance() : task.target, task);
            // HttpTask results are not reported here; failures of any task reach onComplate
            // wrapped in a new Exception with a null result.
            if (!(task instanceof HttpTask)) {
                if (task.listener != null) {
                    task.listener.onSuccess(task, obj);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();

            if(task.listener != null) {
                task.listener.onComplate(task, new Exception(e), null);
            }
        }
    }

}
