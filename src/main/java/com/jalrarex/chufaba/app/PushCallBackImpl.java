/*
 * Receives callbacks from the push service and keeps the app's installation record on the push
 * server in step. A new token is registered with a POST. Token or user changes are sent with a PUT
 * to the installation whose id is held in mPushRegist, and notification clicks are reported with a
 * GET. Every request is an HttpTask with this object as listener, so replies return through
 * onComplate, which parses successful ones into mPushRegist and saves the raw JSON under the
 * current user's id. onToken reads that saved JSON back, so a user who registered before reuses
 * the saved installation instead of registering again.
 */
package com.jalrarex.chufaba.app;

import android.content.Context;
import android.content.Intent;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalrarex.chufaba.model.PushRegist.PushRegist;
import com.jalrarex.chufaba.util.LogUtils;
import com.jalrarex.common.base.BaseTask;
import com.jalrarex.common.base.HttpTask;
import com.jalrarex.common.base.TaskListener;
import com.jalrarex.pushservice.common.PushCallback;
import com.jalrarex.pushservice.common.PushServiceFactory;

public class PushCallBackImpl implements TaskListener, PushCallback {

    /**
     * Stays 1 until onToken supplies the platform.
     */
    private int platform = 1;
    /**
     * Null until the first onToken; once set, a later GCM token is sent as a refresh instead of a
     * new registration.
     */
    private String token = null;
    /**
     * Last installation record returned by the server or restored from storage; its id selects
     * which installation the PUT requests change, and 0 is used while it is null.
     */
    private PushRegist mPushRegist;

    private static final String tag = "PushCallBackImpl";
    /**
     * Request codes passed to each HttpTask and read back as baseTask.code in onSuccess.
     */
    private static final int REG_TOKEN = 0x1000;
    private static final int REFRESH_TOKEN = 0x1001;
    private static final int DELETE_TOKEN = 0x1002;
    private static final int MESSAGE_CLICK = 0x1003;

    /**
     * Broadcast action that hands each received push message to receivers inside the app.
     */
    private static final String action = "com.jalrarex.chufaba.ONRECIVEDMSG";

    /**
     * Token回调接口
     *
     * @param platform 推送平台
     * @param token    返回的token
     */
    @Override
    public void onToken(int platform, String token) {
        LogUtils.warn("onToken>", "platform:" + platform + "   token:" + token);
        // A GCM token that arrives after a token is already known is sent as an update to
        // the existing installation. platform and token are not overwritten in that case.
        if (platform == PushServiceFactory.PUSH_PROVIDER_GOOGLE && this.token != null) {
            onRefreashToken(token);
        } else {
            this.platform = platform;
            this.token = token;
            // Saved registration JSON keyed by the current user's id, as written by onSuccess;
            // null when nobody is logged in or nothing was saved.
            String msg = ChufabaApplication.getCurrentUser() != null ? ChufabaApplication.getString("" + ChufabaApplication.getCurrentUser().getId()) : null;
            if (msg != null) {
                try {
                    //将注册消息转换成注册
                    mPushRegist = new ObjectMapper().readValue(msg, PushRegist.class);
                } catch (Exception e) {
                    // Stored JSON that cannot be parsed leads to a fresh registration with the
                    // same fields as the branch for a missing cache.
                    e.printStackTrace();
                    //本地存储 失败重新申请
                    HttpTask task = new HttpTask(REG_TOKEN, "httpPost", null, this, "https://push.travelapp.example/1.0/installations");
                    task.params.put("platform", platform);
                    task.params.put("token", token);
                    // user_id is sent as the numeric user id, or as the string "0" when nobody is
                    // logged in.
                    task.params.put("user_id", ChufabaApplication.getCurrentUser() != null ? Integer.valueOf(ChufabaApplication.getCurrentUser().getId()) : "0");
                    ChufabaApplication.app.addTask(task);
                }
            } else {
                //没有缓存信息则重新注册
                HttpTask task = new HttpTask(REG_TOKEN, "httpPost", null, this, "https://push.travelapp.example/1.0/installations");
                task.params.put("platform", platform);
                task.params.put("token", token);
                task.params.put("user_id", ChufabaApplication.getCurrentUser() != null ? Integer.valueOf(ChufabaApplication.getCurrentUser().getId()) : "0");
                ChufabaApplication.app.addTask(task);
            }
        }

    }

    /**
     * 推送消息回调
     *
     * @param context 上下文
     * @param msg     返回的消息
     */
    @Override
    public void onRecivedMessage(Context context, String msg) {
        LogUtils.warn("onRecivedMessage>", msg);
        // The message is forwarded unchanged as the "message" extra; nothing is parsed here.
        Intent intent = new Intent(action);
        intent.putExtra("message", msg);
        context.sendBroadcast(intent);
    }

    /**
     * 点击通知时回调
     *
     * @param context 上下文
     * @param mid     标识
     */
    @Override
    public void onMessageClick(Context context, String mid) {
        LogUtils.warn("onMessageClick >>", mid);
        // The reply also goes through onSuccess, which replaces mPushRegist only if the body
        // parses with an id above 0.
        HttpTask task = HttpTask.obtain(MESSAGE_CLICK, "httpGet", null, this, String.format("https://push.travelapp.example/1.0/push/%s/click", mid));
        ChufabaApplication.app.addTask(task);
    }

    /**
     * 更新Token 接口
     *
     * @param token 新的token
     */
    public void onRefreashToken(String token) {
        LogUtils.warn("onRefreashToken>", token);
        // Without a saved registration the request targets installation 0.
        String URL = String.format("https://push.travelapp.example/1.0/installations/%s", mPushRegist != null ? mPushRegist.getId() + "" : "0");
        HttpTask task = new HttpTask(REFRESH_TOKEN, "httpPut", null, this, URL);
        task.params.put("token", token);
        ChufabaApplication.app.addTask(task);
    }

    @Override
    public void onRefrashUser(String user_id) {
        LogUtils.warn("onRefrashUser>", "uid:" + user_id);
        String URL = String.format("https://push.travelapp.example/1.0/installations/%s", mPushRegist != null ? mPushRegist.getId() + "" : "0");
        HttpTask task = new HttpTask(REFRESH_TOKEN, "httpPut", null, this, URL);
        task.params.put("user_id", user_id);
        ChufabaApplication.app.addTask(task);
    }

    @Override
    public void onLogout() {
        // Removes the saved registration for the current user, then detaches the installation by
        // sending user_id "0". mPushRegist stays in memory, so later updates still address the
        // same installation.
        LogUtils.warn("onLogout>", "id:" + (mPushRegist != null ? mPushRegist.getId() : null));
        ChufabaApplication.remove(ChufabaApplication.getCurrentUser() != null ? ChufabaApplication.getCurrentUser().getId() + "" : "");
        String URL = String.format("https://push.travelapp.example/1.0/installations/%s", mPushRegist != null ? mPushRegist.getId() + "" : "0");
        HttpTask task = new HttpTask(DELETE_TOKEN, "httpPut", null, this, URL);
        task.params.put("user_id", "0");
        ChufabaApplication.app.addTask(task);
    }

    @Override
    public void onStart(BaseTask baseTask) {

    }

    public void onFail(BaseTask baseTask, Exception e) {
        LogUtils.warn(tag, "onFail:" + e.getMessage());
    }

    @Override
    public void onSuccess(BaseTask baseTask, Object o) {
        // Every reply, whatever its code, is parsed as an installation record. Only a result with
        // an id above 0 replaces mPushRegist and is saved for the current user, and parse failures
        // are only printed.
        LogUtils.warn("onSuccess >", o.toString());
        switch (baseTask.code) {
            case REG_TOKEN:
            case REFRESH_TOKEN:
            case DELETE_TOKEN:
            case MESSAGE_CLICK:
                try {
                    PushRegist reg = new ObjectMapper().readValue(o.toString(), PushRegist.class);
                    //返回结果不为null 则表示请求上传成功
                    if (reg != null && reg.getId() > 0) {
                        mPushRegist = reg;
                        //存储一份至本地缓存 用户编号作为KEY
                        if (ChufabaApplication.getCurrentUser() != null){
                            ChufabaApplication.save("" + ChufabaApplication.getCurrentUser().getId(), o.toString());
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    @Override
    public void onComplate(BaseTask baseTask, Exception e, Object o) {
        if (e == null) {
            onSuccess(baseTask, o);
        } else {
            onFail(baseTask, e);
        }
        // Runs after dispatch so the finished task no longer references this object.
        baseTask.listener = null;
    }
}
