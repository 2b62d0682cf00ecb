package com.jalrarex.common.base;

import android.app.Application;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds the running application, a process-wide cache of shared objects and the queue that runs
 * every BaseTask the app hands in with addTask.
 */
public class BaseApplication extends Application {

    public static BaseApplication app;

    public Map<String, Object> caches = new HashMap<String, Object>();

    private TaskQueue taskQueue = new TaskQueue();

    @Override
    public void onCreate() {
        super.onCreate();
        app = this;
    }

    public void addTask(BaseTask task) {
        taskQueue.execute(task);
    }
}
