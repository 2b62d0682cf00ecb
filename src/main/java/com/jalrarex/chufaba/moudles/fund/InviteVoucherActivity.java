/*
 * Shows an invite offer: a header with the voucher amount, three lines of text and an invite
 * button, above a list of invited users. onCreate builds the header, attaches it to the list and
 * starts a single request. onSuccess saves the share url, fills the header and appends users to
 * the list shared with the adapter. Tapping invite shares that url through a share dialog, but
 * only for a signed-in user with a bound phone. Other users are offered a jump to the phone
 * binding screen.
 */
package com.jalrarex.chufaba.moudles.fund;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.app.ChufabaApplication;
import com.jalrarex.chufaba.common.dialog.CommonDialog2;
import com.jalrarex.chufaba.common.dialog.RepostDialog;
import com.jalrarex.chufaba.common.view.recyclerview.BaseRecyclerView;
import com.jalrarex.chufaba.model.InviteVoucher.InviteVoucher;
import com.jalrarex.chufaba.model.InviteVoucher.User;
import com.jalrarex.chufaba.moudles.base.BaseActivity;
import com.jalrarex.chufaba.moudles.user.ProfilePhoneActivity;
import com.jalrarex.chufaba.util.StringUtils2;
import com.jalrarex.chufaba.util.ToastUtils;
import com.jalrarex.common.base.BaseTask;
import com.jalrarex.common.base.HttpTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class InviteVoucherActivity extends BaseActivity implements View.OnClickListener {

    private InviteVoucherAdapter adapter;

    private BaseRecyclerView recyclerView;

    private View headView;

    private TextView priceText;
    private TextView headText1;
    private TextView headText2;
    private TextView headText3;
    private Button inviteButton;

    /**
     * showShareDialog overwrites the title, text and url before each share, so these starting
     * values are never what gets shared.
     */
    private String shareTitle = "活动";
    private String shareText;
    private String shareUrl;
    private RepostDialog shareDialog;
    private String url;

    private List<User> users = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invite_voucher);
        setTitle("邀请好友得代金卷");

        // Inflated without a parent, so the next line gives the header an explicit match-parent
        // width and wrap-content height instead of any XML root params.
        headView = LayoutInflater.from(this).inflate(R.layout.view_invite_voucher, null);
        headView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        priceText = (TextView) headView.findViewById(R.id.head_price);
        headText1 = (TextView) headView.findViewById(R.id.head_text1);
        headText2 = (TextView) headView.findViewById(R.id.head_text2);
        headText3 = (TextView) headView.findViewById(R.id.head_text3);
        inviteButton = (Button) headView.findViewById(R.id.btn_invite);
        inviteButton.setOnClickListener(this);

        adapter = new InviteVoucherAdapter(this, users);
        recyclerView = (BaseRecyclerView) findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
        recyclerView.setLoadingMore(false);

        // The header is added before the data loads, so it shows with empty text while the request
        // runs.
        recyclerView.addHeaderView(headView);
        loadInviteVoucher();
    }

    private void loadInviteVoucher() {
        showLoadingBar();
        HttpTask task = HttpTask.obtain(100, "httpGet", InviteVoucher.class, taskListener, "https://api.travel-app.example/v2/users/quan_invites");
        ChufabaApplication.app.addTask(task);
    }

    @Override
    public void onSuccess(BaseTask task, Object entity) {
        super.onSuccess(task, entity);
        hideLoadingBar();
        // Only task code 100 is ever sent, so every reply is cast to InviteVoucher. A status other
        // than ok changes nothing on screen.
        InviteVoucher inviteVoucher = (InviteVoucher) entity;
        if (inviteVoucher.getStatus().equals("ok")) {
            url = inviteVoucher.getData().getUrl();
            // The amount is shown as given, with the ¥ symbol at 20sp and the rest at 54sp; an
            // amount of 50 reads ¥50.
            SpannableString spansDuration = new SpannableString("¥" + inviteVoucher.getData().getAmount());
            spansDuration.setSpan(new AbsoluteSizeSpan(20, true), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            spansDuration.setSpan(new AbsoluteSizeSpan(54, true), 1, spansDuration.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            priceText.setText(spansDuration);
            headText1.setText(inviteVoucher.getData().getText1());
            headText2.setText(inviteVoucher.getData().getText2());
            headText3.setText(inviteVoucher.getData().getText3());
            users.addAll(inviteVoucher.getData().getUsers());
            adapter.notifyDataSetChanged();

        }
    }

    @Override
    public void onFail(BaseTask task, Exception e) {
        super.onFail(task, e);
        hideLoadingBar();
    }

    private void showShareDialog() {
        // url comes only from a successful load, so before that the invite button does nothing,
        // even for a user with a bound phone.
        if (!StringUtils2.isBlank(url)) {
            // Created once and reused. Every field is set again on each show, so later shares use
            // the current url.
            if (shareDialog == null) {
                shareDialog = new RepostDialog(this);
            }

            shareTitle = "邀请好友得代金卷";
            shareText = "邀请好友得代金卷";
            shareDialog.setText(shareText);
            shareDialog.setTitle(shareTitle);
            shareUrl = url;
            shareDialog.setUrl(shareUrl);
            shareDialog.setSiteUrl(shareUrl);
            shareDialog.setTitleUrl(shareUrl);
            shareDialog.setCallback(shareListener);
            shareDialog.show();
        }
    }

    /**
     * Each callback posts to the main looper, so the toast and the dismiss run on the UI thread
     * whichever thread the share library calls back on.
     */
    PlatformActionListener shareListener = new PlatformActionListener() {
        @Override
        public void onError(Platform platform, int i, Throwable throwable) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    ToastUtils.showMessage("分享失败");
                    if (shareDialog != null) {
                        shareDialog.dismiss();
                    }
                }
            });
        }

        @Override
        public void onComplete(Platform platform, int i, HashMap<String, Object> stringObjectHashMap) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    ToastUtils.showMessage("已分享");
                    if (shareDialog != null) {
                        shareDialog.dismiss();
                    }
                }
            });

        }

        @Override
        public void onCancel(Platform platform, int i) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    ToastUtils.showMessage("分享取消");
                    if (shareDialog != null) {
                        shareDialog.dismiss();
                    }
                }
            });
        }
    };

    @Override
    public void onClick(View v) {
        // Sharing needs a current user whose bind_phone is not blank. Otherwise a confirm dialog
        // offers to open ProfilePhoneActivity.
        if (ChufabaApplication.getCurrentUser() != null && !StringUtils2.isBlank(ChufabaApplication.getCurrentUser().bind_phone)) {
            showShareDialog();
        } else {
            CommonDialog2 dialog = new CommonDialog2(this);
            dialog.setShowTitle(false);
            dialog.setMessage("绑定手机后即可邀请好友");
            dialog.setCancelText("暂不");
            dialog.setConfirmText("立即绑定");
            dialog.setConfirmListener(new CommonDialog2.OnDialogButtonClickListener() {
                @Override
                public void onClick(Object value) {
                    startActivity(new Intent(InviteVoucherActivity.this, ProfilePhoneActivity.class));
                }
            });
            dialog.show();
        }
    }
}
