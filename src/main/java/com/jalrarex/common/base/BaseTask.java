/*
 * Describes work run by reflection: TaskQueue calls the public method named methodName on
 * targetClass, passing the task itself, and reports through listener. target, when set, is the
 * object invoked; otherwise a fresh targetClass instance is made. sync chooses whether the queue
 * gives it a new thread.
 */
package com.jalrarex.common.base;

import com.jalrarex.common.http.upload.ProgressMultipartEntity;
import com.jalrarex.common.http.upload.UploadCallback;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BaseTask {
    /**
     * Delegates to configure, which subclasses override; such an override runs before the
     * subclass's own field initializers.
     */
    public BaseTask(int taskCode, String methodName, Class targetClass, Class callbackClass, TaskListener listener) {
        this.configure(taskCode, methodName, targetClass, callbackClass, listener);
    }

    public int code;
    public String methodName;
    public Class targetClass;
    public Object target;
    public Class callbackClass;
    public TaskListener listener;

    /**
     * Keyed arguments for the invoked method; a repeated key replaces the earlier value.
     */
    public Map<Object, Object> params = new HashMap<>();

    public void configure(int taskCode, String methodName, Class targetClass, Class callbackClass, TaskListener listener) {
        this.code = taskCode;
        this.methodName = methodName;
        this.listener = listener;
        this.targetClass = targetClass;
        this.callbackClass = callbackClass;
    }

    public boolean sync = false;

    /**
     * Expects task.listener to be non-null; the task passed in, not this one, receives the
     * callback.
     */
    public void dispatchComplete(BaseTask task, Exception e, Object result) {
        task.listener.onComplate(task, e, result);
    }

    public void putParam(Object key, Object value) {
        params.put(key, value);
    }

    /**
     * HTTP 可以更改的参数配置
     */
    public static class HttpConfig {
        public String url;
        public String method;
        public UploadCallback options;
    }

    public static class HttpParams {
        public ProgressMultipartEntity.ProgressListener body;
        public List<FileParam> files;
    }

    public static class FileParam {
        public String name;
        public File file;
    }

    public static enum HTTPMODEL {
        String, JSON, JSONArray, Bitmap, XML
    }

    private boolean cancelled = false;

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }
}
