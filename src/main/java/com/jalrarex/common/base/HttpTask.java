/*
 * HTTP task invoked on HttpClient's singleton, handed out by obtain as one shared instance. obtain
 * marks it busy and dispatchComplete frees it, so a second obtain before completion builds a new
 * instance and the static reference moves to it.
 */
package com.jalrarex.common.base;

import com.jalrarex.chufaba.app.ChufabaApplication;
import com.jalrarex.common.http.HttpClient;

public class HttpTask extends BaseTask {
    public HttpTask(int taskCode, String methodName, Class callbackClass, TaskListener listener, String url) {
        super(taskCode, methodName, HttpClient.class, callbackClass, listener);
        this.url = url;
    }

    private static HttpTask instance;

    private boolean available = true;

    // Reuses the shared instance when it is available
    public static HttpTask obtain(int taskCode, String methodName, Class callbackClass, TaskListener listener, String url) {
        // On reuse, params and appendParams are reset, but requestConfig and requestParams keep
        // what the previous use set.
        if(instance == null || !instance.available){
            instance = new HttpTask(taskCode, methodName, callbackClass, listener, url);
        }else{
            instance.configure(taskCode, methodName, HttpClient.class, callbackClass, listener);
            instance.url = url;
            instance.params.clear();
            instance.appendParams = false;
        }
        instance.model = defaultModel;
        instance.available = false;
        // An auth_token param is added for a logged-in user unless the url begins with the fixed
        // v3 API prefix.
        if(ChufabaApplication.getCurrentUser() != null && !instance.url.startsWith("https://api.app.example/v3/"))
        instance.params.put("auth_token", ChufabaApplication.getCurrentUser().auth_token);
        return instance;
    }

    private static HTTPMODEL defaultModel = HTTPMODEL.JSON;

    public String url;
    public HTTPMODEL model = defaultModel;
    /**
     * When set, the params go into the url's query for every method, not into a POST/PUT body.
     */
    public boolean appendParams = false;
    public HttpConfig requestConfig;
    public HttpParams requestParams;

    @Override
    public void configure(int taskCode, String methodName, Class targetClass, Class callbackClass, TaskListener listener) {
        super.configure(taskCode, methodName, targetClass, callbackClass, listener);
        target = HttpClient.getInstance();
        // Also runs from BaseTask's constructor, before this class's field initializers. Only
        // httpGet, httpPost and httpPut are non-sync and go through TaskQueue's queue; any other
        // method name gets its own thread.
        sync = !("httpGet".equals(methodName) || "httpPost".equals(methodName) || "httpPut".equals(methodName));
    }

    @Override
    public void dispatchComplete(BaseTask task, Exception e, Object result) {
        // Freed before the listener runs, so a listener that calls obtain again gets this same
        // instance back.
        available = true;
        super.dispatchComplete(task, e, result);
    }

    public void setAvailable(boolean available) {
        this.available = available;
    }

    public void setAppendParams(boolean appendParams) {
        this.appendParams = appendParams;
    }
}
