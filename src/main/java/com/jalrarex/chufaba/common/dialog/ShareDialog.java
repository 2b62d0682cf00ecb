/*
 * Asks the user whether to share the app and, on confirm, shares a web page to WeChat Moments
 * through ShareSDK. onCreate sets the confirm listener, hides the title and sets the message after
 * the parent's onCreate has run, so they take effect at once. The share result is reported by
 * toast, and a success with a current user also saves a per-account flag.
 */
package com.jalrarex.chufaba.common.dialog;

import android.content.Context;
import android.os.Bundle;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.app.ChufabaApplication;
import com.jalrarex.chufaba.util.LogUtils;
import com.jalrarex.chufaba.util.ToastUtils;

import java.util.HashMap;

public class ShareDialog extends CommonDialog2 {

    private final String logTag = ShareDialog.class.getSimpleName();
    private Context context;

    public ShareDialog(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must come first: the parent's onCreate sets created, so the setters below update the
        // views immediately.
        super.onCreate(savedInstanceState);
        setConfirmListener(shareClickListener);
        setShowTitle(false);
        setMessage(context.getResources().getString(R.string.share_chufaba));
    }

    private OnDialogButtonClickListener shareClickListener = new OnDialogButtonClickListener() {
        @Override
        public void onClick(Object dialogArg) {
            // Runs after the parent has already dismissed the dialog. It calls this class's
            // private refreshViews, which performs the share, not the parent's method.
            refreshViews();
        }
    };

    // Shares a web page to WeChat Moments
    private void refreshViews() {
        final WechatMoments.ShareParams sp = new WechatMoments.ShareParams();
        sp.setShareType(Platform.SHARE_WEBPAGE);
        sp.setTitle(context.getResources().getString(R.string.share_chufaba_dialog));
        sp.setText(context.getResources().getString(R.string.share_chufaba_dialog));
        sp.setUrl("http://travel.example");
        sp.setImageUrl(context.getResources().getString(R.string.share_logo_url));
        Platform wechatMoments = ShareSDK.getPlatform(WechatMoments.NAME);
        // The listener is attached before share so the result reaches shareActionListener.
        wechatMoments.setPlatformActionListener(shareActionListener);
        wechatMoments.share(sp);
    }

    private PlatformActionListener shareActionListener = new PlatformActionListener() {
        @Override
        public void onError(Platform platform, int i, Throwable throwable) {
            LogUtils.error(logTag, "onError");
            // Shows a "share failed" toast.
            ToastUtils.showMessage("分享失败");
        }

        @Override
        public void onComplete(Platform platform, int i, HashMap<String, Object> stringObjectHashMap) {
            // Success is recorded and toasted only when a current user exists; the key ends in
            // that user's main_account, so each account keeps its own flag.
            if (ChufabaApplication.getCurrentUser() != null) {
                ChufabaApplication.save("key_has_shared_wx_" + ChufabaApplication.getCurrentUser().main_account, true);
                ToastUtils.showMessage("分享成功");
            }
        }

        @Override
        public void onCancel(Platform platform, int i) {
            LogUtils.error(logTag, "onCancel");
            // Shows a "share cancelled" toast.
            ToastUtils.showMessage("取消分享");
        }
    };
}
