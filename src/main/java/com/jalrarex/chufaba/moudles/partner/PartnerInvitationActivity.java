/*
 * Shows the invitation screen for one plan. It fetches an invitation link for the plan from the
 * server, draws it as a square QR code half the screen wide, and lets the user share the link
 * through WeChat, QQ, SMS or email, or open a list of app users to invite. onCreate binds the
 * views and their click handlers before calling loadQrCode, because loadQrCode changes those
 * views' visibility. planId and inviteUrl are written to the saved-state bundle and read back in
 * pullExtras, so a recreated screen can reuse a link it already fetched. The loading flag keeps a
 * second request from starting while one is still pending.
 */
package com.jalrarex.chufaba.moudles.partner;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.system.email.Email;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.app.ChufabaApplication;
import com.jalrarex.chufaba.connection.TravelApi;
import com.jalrarex.chufaba.connection.callback.ResultCallback;
import com.jalrarex.chufaba.model.Plan;
import com.jalrarex.chufaba.model.User;
import com.jalrarex.chufaba.model.service.PlanService;
import com.jalrarex.chufaba.moudles.base.BaseActivity;
import com.jalrarex.chufaba.moudles.chat.video.util.AsyncTask;
import com.jalrarex.chufaba.util.DisplayUtil;
import com.jalrarex.chufaba.util.QrCodeUtils;
import com.jalrarex.chufaba.util.StringUtils2;
import com.jalrarex.chufaba.util.ToastUtils;

import java.util.HashMap;

public class PartnerInvitationActivity extends BaseActivity {
    /**
     * Key under which callers pass the plan's server id, and under which the id is saved across
     * recreation. It is built from the class name so it does not collide with other extras.
     */
    public static final String EXTRA_PLAN_ID = PartnerInvitationActivity.class.getName() + "_plan_id";

    private int planId;
    private ImageView qrCodeView;
    private String inviteUrl;
    /**
     * Set when getPlanInvitation starts and cleared on failure, on a null response, or once the
     * bitmap is shown. loadQrCode returns early while it is set, so repeated taps on the QR area
     * never start parallel requests.
     */
    private boolean loading = false;
    private ProgressBar progressBar;
    private TextView errorTip;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("添加同行者");
        setContentView(R.layout.partner_invitation_activity);
        bindViews();
        loadQrCode();
        // loadQrCode returns without a request when inviteUrl is already non-blank. For a link
        // restored from the saved state, this branch therefore draws the code itself and swaps the
        // spinner and error tip for it. A logged-out user gets no code here.
        if (ChufabaApplication.getCurrentUser() != null && !StringUtils2.isBlank(inviteUrl)) {
            qrCodeView.setImageBitmap(QrCodeUtils.createQrCode(inviteUrl, DisplayUtil.getScreenWidth() / 2, DisplayUtil.getScreenWidth() / 2));
            qrCodeView.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
            errorTip.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putInt(EXTRA_PLAN_ID, planId);
        // Saving the fetched link lets a recreated activity show the code without asking the
        // server again.
        outState.putString("invite_url", inviteUrl);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void pullExtras(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            // The id falls back to 0 when the caller passed no extra.
            planId = getIntent().getIntExtra(EXTRA_PLAN_ID, 0);
        } else {
            planId = savedInstanceState.getInt(EXTRA_PLAN_ID, 0);
            inviteUrl = savedInstanceState.getString("invite_url");
        }
    }

    private void bindViews() {
        findViewById(R.id.invite_partner_chufaba_user_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The user list receives the same planId, so invitations sent from there target
                // this plan.
                startActivity(new Intent(PartnerInvitationActivity.this, PartnerInvitationUserListActivity.class)
                        .putExtra(PartnerInvitationUserListActivity.EXTRA_PLAN_ID, planId));
            }
        });
        findViewById(R.id.invite_partner_wechat_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareInvitation(1); // wechat
            }
        });
        findViewById(R.id.invite_partner_qq_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareInvitation(2); // qq
            }
        });
        findViewById(R.id.invite_partner_contact_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareInvitation(3); // sms
            }
        });
        findViewById(R.id.invite_partner_email_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareInvitation(4); // email
            }
        });
        // Tapping the QR area retries the fetch, for example after the error tip appeared. It has
        // no effect once inviteUrl is set or while a request is running.
        findViewById(R.id.invite_url_qr_code_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadQrCode();
            }
        });

        qrCodeView = (ImageView) findViewById(R.id.invitation_url_qrcode);
        progressBar = (ProgressBar) findViewById(R.id.generate_qrcode_progress_bar);
        errorTip = (TextView) findViewById(R.id.error_tip);
        TextView shareTip = (TextView) findViewById(R.id.share_invitation_tip);

        // The cast requires the QR view's parent to be a FrameLayout. Width and height are both
        // half the screen width, which matches the bitmap size passed to createQrCode: a 1080 px
        // wide screen gives a 540 × 540 view and bitmap.
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) qrCodeView.getLayoutParams();
        layoutParams.width = DisplayUtil.getScreenWidth() / 2;
        layoutParams.height = layoutParams.width;
        qrCodeView.setLayoutParams(layoutParams);
        // Without a logged-in user nothing can be fetched, so the code, the spinner and the share
        // tip are hidden.
        if(ChufabaApplication.getCurrentUser() == null) {
        	qrCodeView.setVisibility(View.GONE);
        	progressBar.setVisibility(View.GONE);
        	shareTip.setVisibility(View.GONE);
        }
    }

    private void loadQrCode() {
        // The login check comes first because the request needs the user's auth_token.
        if(ChufabaApplication.getCurrentUser() == null) {
        	ToastUtils.showMessage("请登录");
        	return;
        } else if(loading || !StringUtils2.isBlank(inviteUrl))
            return;
        loading = true;
        // INVISIBLE rather than GONE keeps the code's space in the layout while the spinner is
        // shown.
        qrCodeView.setVisibility(View.INVISIBLE);
        progressBar.setVisibility(View.VISIBLE);
        errorTip.setVisibility(View.GONE);
        TravelApi.getPlanInvitation(this, planId, ChufabaApplication.getCurrentUser().auth_token, new ResultCallback<String[]>() {
            @Override
            public void onFailure(int statusCode, Throwable error) {
                loading = false;
                qrCodeView.setVisibility(View.INVISIBLE);
                progressBar.setVisibility(View.GONE);
                errorTip.setVisibility(View.VISIBLE);
            }

            @Override
            public void onSuccess(int statusCode, String[] response) {
                // A null response is handled like a failure. loading is cleared so that tapping
                // the QR area can retry.
                if (response == null) {
                    loading = false;
                    qrCodeView.setVisibility(View.INVISIBLE);
                    progressBar.setVisibility(View.GONE);
                    errorTip.setVisibility(View.VISIBLE);
                    return;
                }
                // The response is read as element 0 holding a group id and element 1 holding the
                // invite URL, so it must have at least two elements. inviteUrl is set before the
                // bitmap exists, so sharing works while the code is still being drawn.
                inviteUrl = response[1];
                String groupId = response[0];
                // The group id is written to the locally stored plan only when the current user
                // owns the plan (plan.uid equals main_account) and the id differs from the stored
                // hx_group_id. Otherwise no update is made.
                if(!StringUtils2.isBlank(groupId)) {
                    PlanService planService = new PlanService();
                    Plan plan = planService.getPlanByServerId(planId);
                    User user = ChufabaApplication.getCurrentUser();
                    if(plan != null && user != null && plan.uid == user.main_account
                            && !groupId.equals(plan.hx_group_id)) {
                        plan.hx_group_id = groupId;
                        planService.update(plan, null, false);
                    }
                }
                // The bitmap is built off the main thread. onPostExecute then clears loading and
                // replaces the spinner with the code.
                new AsyncTask<String, Void, Bitmap>() {

                    @Override
                    protected Bitmap doInBackground(String... params) {
                        return QrCodeUtils.createQrCode(params[0], DisplayUtil.getScreenWidth() / 2, DisplayUtil.getScreenWidth() / 2);
                    }

                    @Override
                    protected void onPostExecute(Bitmap bitmap) {
                        loading = false;
                        qrCodeView.setImageBitmap(bitmap);
                        qrCodeView.setVisibility(View.VISIBLE);
                        progressBar.setVisibility(View.GONE);
                        errorTip.setVisibility(View.GONE);
                    }
                }.execute(new String[] {inviteUrl});
                qrCodeView.setImageBitmap(QrCodeUtils.createQrCode(inviteUrl, DisplayUtil.getScreenWidth() / 2, DisplayUtil.getScreenWidth() / 2));
            }
        });
    }

    /**
     * @param type 1:wechat 2:qq 3:sms 4:email
     */
    private void shareInvitation(int type) {
        // A blank link means the fetch has not finished yet, so the user gets a toast and nothing
        // is shared.
        if (StringUtils2.isBlank(inviteUrl)) {
            ToastUtils.showMessage("正在获取分享链接");
            return;
        }
        PlanService planService = new PlanService();
        Plan plan = planService.getPlanByServerId(planId);
        // If the plan is not stored locally, the share silently does nothing.
        if (plan == null) return;
        String title = "邀请你加入同行：" + plan.title;
        String imgUrl = "http://img.tripapp.example/" + plan.cover_name;
        String iconUrl[] = {imgUrl};
        String siteUrl = inviteUrl;
        String url = inviteUrl;
        String comment = inviteUrl;

        // All three callbacks are empty, so a completed, failed or cancelled share gives the user
        // no feedback.
        PlatformActionListener platformActionListener = new PlatformActionListener() {
            @Override
            public void onComplete(Platform platform, int i, HashMap<String, Object> stringObjectHashMap) {

            }

            @Override
            public void onError(Platform platform, int i, Throwable throwable) {

            }

            @Override
            public void onCancel(Platform platform, int i) {

            }
        };
        // The SDK is initialised on every share, before any getPlatform call.
        ShareSDK.initSDK(PartnerInvitationActivity.this);
        // Type values outside 1 to 4 match no case, so nothing is shared.
        switch (type) {
            case 1:
                // WeChat receives a webpage card that links to inviteUrl and shows the plan's
                // cover image.
                Wechat.ShareParams share = new Wechat.ShareParams();
                share.setShareType(Platform.SHARE_WEBPAGE);
                share.setTitle("同行邀请");
                share.setText(title);
                share.setUrl(inviteUrl);
                share.setImageUrl(imgUrl);
                Platform wechat = ShareSDK.getPlatform(Wechat.NAME);
                wechat.setPlatformActionListener(platformActionListener);
                wechat.share(share);
                break;
            case 2:
                QQ.ShareParams shareParams = new QQ.ShareParams();
                shareParams.setTitle("同行邀请");
                shareParams.setTitleUrl(url);
                shareParams.setText(title);
                shareParams.setImageUrl(imgUrl);
                Platform qq = ShareSDK.getPlatform(QQ.NAME);
                qq.setPlatformActionListener(platformActionListener);
                qq.share(shareParams);
                break;
            case 3:
                // "smsto:" with no number opens a messaging app with the text filled in and leaves
                // the choice of recipient to the user.
                Uri smsUri = Uri.parse("smsto:");
                Intent sendIntent = new Intent(Intent.ACTION_SENDTO, smsUri);
                sendIntent.putExtra("sms_body", title + " " + inviteUrl);
                startActivity(sendIntent);
                break;
            case 4:
                // The email carries only a subject and a body containing the plan title and the
                // link, with no image.
                Email.ShareParams emailShareParams = new Email.ShareParams();
                emailShareParams.setTitle("通行邀请");
                emailShareParams.setText("邀请你加入同行【" + plan.title + "】" + inviteUrl);
                Platform email = ShareSDK.getPlatform(Email.NAME);
                email.setPlatformActionListener(platformActionListener);
                email.share(emailShareParams);
        }
    }
}
