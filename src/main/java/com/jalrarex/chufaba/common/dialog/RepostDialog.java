/*
 * Shows a bottom sheet of share targets and sends each tap to one action: a link share through
 * ShareSDK, a local-image share, a clipboard copy, an in-app repost, a private message, or an
 * outside long-image or postcard handler. A constructor fills an ordered map of drawable ids to
 * labels. onCreate turns that map into one or two rows of items, and each item's tag is its
 * drawable id, which the shared click listener switches on. Callers set the text, URLs, images and
 * flags through setters before a tap. In preview mode, when no saved file exists, DisplayUtil gets
 * the scroll view or bitmap together with the handler and the tapped id; the handler reads msg.obj
 * as the saved file path, finishes the share for msg.what and keeps the path for later taps.
 */
package com.jalrarex.chufaba.common.dialog;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.sharesdk.douban.Douban;
import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.app.ChufabaApplication;
import com.jalrarex.chufaba.common.callback.SimpleActionListener;
import com.jalrarex.chufaba.common.view.share.ShareItemView;
import com.jalrarex.chufaba.connection.UserApi;
import com.jalrarex.chufaba.connection.callback.ResultCallback;
import com.jalrarex.chufaba.model.enumType.ResourceType;
import com.jalrarex.chufaba.moudles.chat.model.ChatMessage;
import com.jalrarex.chufaba.moudles.impression.detail.ImpressionDetailActivity;
import com.jalrarex.chufaba.moudles.user.UserFriendChatActvity;
import com.jalrarex.chufaba.util.LogUtils;
import com.jalrarex.chufaba.util.ToastUtils;
import com.jalrarex.chufaba.util.DisplayUtil;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.ByteArrayOutputStream;
import java.util.LinkedHashMap;
import java.util.Set;

public class RepostDialog extends Dialog {
    /**
     * Host context used for system services, starting activities and the ProgressDialog; the
     * handler also checks whether it is an ImpressionDetailActivity.
     */
    private Context mContext;
    private LinearLayout mTotalLayout;
    private PlatformActionListener mShareCallback;
    /**
     * When false, initView skips the repost (share_zf) item in both rows.
     */
    private boolean mShowChufabaIcon;
    /**
     * When false, initView skips the private-message item in both rows.
     */
    private boolean mShowMessageIcon;

    /**
     * Handed to the chat screen when the private-message item is tapped; while it is null, that
     * tap only acts when no user is logged in.
     */
    private ChatMessage mChatMessage;

    /**
     * Items per row. The first row stops after this many visible items, and the second row is
     * padded with placeholders up to the same count; a value of 5 also gates the postcard and
     * long-image entries in initPlatFormMap.
     */
    private int ITEM_ROW_COUNT = 5;
    /**
     * Insertion order is display order. Each key is a drawable id that serves as the item's icon,
     * its view tag and the case label in the click switch, so a duplicate put only replaces the
     * label.
     */
    private LinkedHashMap<Integer, String> mPlatFormMap = new LinkedHashMap<Integer, String>();

    private String mSharedTitle;
    private String mTitleUrl;
    private String mSite;
    private String mSiteUrl;
    private String mSharedText;
    private String mSharedImageUrl;
    private String mSharedUrl;
    /**
     * Image URLs passed with link shares through setImageArray.
     */
    private String[] mSharedImages;

    //保存路径
    private String mImagePath;
    /**
     * Captured for preview shares while no saved image path exists yet.
     */
    private ScrollView mScrollView;
    /**
     * Created on the first screenshot request and reused afterwards; the handler dismisses it when
     * the file is ready.
     */
    private ProgressDialog progressDialog;
    /**
     * Compressed to a file for preview shares. When no path exists, the platforms that also accept
     * a scroll view check the scroll view first, so a screenshot wins when both are set.
     */
    private Bitmap mBitmap;
    /**
     * Receives taps on the long-image and postcard items; the view id is rewritten first so this
     * listener can tell the two apart.
     */
    private View.OnClickListener changtuClick;
    /**
     * With mResourceType and mResourceUUID, identifies the feed item sent to UserApi.repostFeed.
     */
    private int mResourceId;
    private ResourceType mResourceType;
    private String mResourceUUID;

    /**
     * Starts true. Only the four-argument constructor leaves it true when initPlatFormMap runs,
     * which with a row count of 5 adds the postcard and long-image items.
     */
    private boolean isOtherShare = true;
    /**
     * Called in place of reposting when the repost item is tapped with no logged-in user.
     */
    private SimpleActionListener mUserLoginCallback;

    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Only views carrying a tag are handled; the tags are the drawable ids set in
            // initView, parsed back to int for the switch.
            if (v == null || v.getTag() == null)
                return;
            int tag = Integer.valueOf(v.getTag().toString());
            switch (tag) {
                case R.drawable.share_copy:
                    ClipboardManager cm = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
                    // Copies only the shared URL, with no clip label, then closes the sheet.
                    cm.setPrimaryClip(ClipData.newPlainText(null, mSharedUrl));
                    ToastUtils.showMessage("复制成功");
                    dismiss();
                    break;
                case R.drawable.share_zf:
                    // Reposting needs the current user's auth token, so a logged-out user goes to
                    // the login callback instead; if no callback is set, the tap does nothing and
                    // the sheet stays open.
                    if (ChufabaApplication.getCurrentUser() != null) {
                        repostToChufaba();
                    } else {
                        if (mUserLoginCallback != null) {
                            mUserLoginCallback.onAction();
                        }
                    }
                    break;
                case R.drawable.share_icon_weixin:
                    ToastUtils.showMessage("正在启动客户端");
                    Wechat.ShareParams wechatShareParams = new Wechat.ShareParams();
                    wechatShareParams.setTitle(mSharedTitle);
                    wechatShareParams.setText(mSharedText);
                    // A non-preview tap shares a web link built from the title, text, URL and
                    // images. A preview tap shares an image file, producing that file first if
                    // needed.
                    if (!isPreview) {
                        wechatShareParams.setUrl(mSharedUrl);
                        wechatShareParams.setImageArray(mSharedImages);
                        wechatShareParams.setImageUrl(mSharedImageUrl);
                        wechatShareParams.setShareType(Platform.SHARE_WEBPAGE);
                        Platform platformWechat = ShareSDK.getPlatform(Wechat.NAME);
                        platformWechat.setPlatformActionListener(mShareCallback);
                        platformWechat.share(wechatShareParams);
                    } else if (mImagePath == null && mScrollView != null) {
                        // No saved file yet but a scroll view is set: the capture runs, and the
                        // handler finishes the share for this id.
                        if (progressDialog == null) {
                            progressDialog = ProgressDialog.show(mContext, "保存图片", "正在保存图片");
                        }
                        // Blocks back-key cancelling while the file is being produced, because the
                        // handler is what dismisses this dialog.
                        progressDialog.setCancelable(false);
                        DisplayUtil.saveScreenshotToFile(mScrollView, handler, R.drawable.share_icon_weixin);
                    } else if (mBitmap != null) {
                        // Reached when a path already exists or no scroll view is set. A supplied
                        // bitmap is still compressed again, and the handler then shares the new
                        // file.
                        DisplayUtil.compressAndSaveBitmap(mContext, mBitmap, 500, handler, R.drawable.share_icon_weixin);
                    } else {
                        // 分享本地图片
                        shareWeixin();
                    }

                    break;
                case R.drawable.share_icon_weibo:
                    ToastUtils.showMessage("正在启动客户端");
                    SinaWeibo.ShareParams weiboShareParams = new SinaWeibo.ShareParams();
                    // The text carries the handle and the URL, separated by a space; the handler
                    // builds the same text for its Weibo share.
                    weiboShareParams.setText(mSharedText + "@示例账号 " + mSharedUrl);
                    if (!isPreview) {
                        weiboShareParams.setImageArray(mSharedImages);
                        weiboShareParams.setImageUrl(mSharedImageUrl);
                        Platform weibo = ShareSDK.getPlatform(SinaWeibo.NAME);
                        weibo.setPlatformActionListener(mShareCallback);
                        weibo.share(weiboShareParams);
                    } else if (mImagePath == null && mScrollView != null) {
                        if (progressDialog == null) {
                            progressDialog = ProgressDialog.show(mContext, "保存图片", "正在保存图片");
                        }
                        progressDialog.setCancelable(false);
                        DisplayUtil.saveScreenshotToFile(mScrollView, handler, R.drawable.share_icon_weibo);
                    } else if (mBitmap != null) {
                        DisplayUtil.compressAndSaveBitmap(mContext, mBitmap, 500, handler, R.drawable.share_icon_weibo);
                    } else {
                        // An existing file path is shared as an image with the same text.
                        weiboShareParams.setImagePath(mImagePath);
                        weiboShareParams.setShareType(Platform.SHARE_IMAGE);
                        Platform weibo = ShareSDK.getPlatform(SinaWeibo.NAME);
                        weibo.setPlatformActionListener(mShareCallback);
                        weibo.share(weiboShareParams);
                    }

                    break;
                case R.drawable.share_icon_qzone:
                    ToastUtils.showMessage("正在启动客户端");
                    QZone.ShareParams qzoneShareParams = new QZone.ShareParams();
                    qzoneShareParams.setTitle(mSharedTitle);
                    qzoneShareParams.setTitleUrl(mTitleUrl);// 标题的超链接
                    qzoneShareParams.setSite(mSite);
                    qzoneShareParams.setSiteUrl(mSiteUrl);
                    qzoneShareParams.setText(mSharedText);

                    // QZone, QQ and Douban also check mImagePath, so a caller-set path makes even
                    // a non-preview tap share that image instead of the link; WeChat, Weibo and
                    // Moments check only isPreview.
                    if (mImagePath == null && !isPreview) {
                        qzoneShareParams.setUrl(mSharedUrl);
                        qzoneShareParams.setImageArray(mSharedImages);
                        qzoneShareParams.setImageUrl(mSharedImageUrl);
                        qzoneShareParams.setShareType(Platform.SHARE_WEBPAGE);
                        Platform qzone = ShareSDK.getPlatform(QZone.NAME);
                        qzone.setPlatformActionListener(mShareCallback);
                        qzone.share(qzoneShareParams);
                    } else if (mImagePath == null && mScrollView != null) {
                        if (progressDialog == null) {
                            progressDialog = ProgressDialog.show(mContext, "保存图片", "正在保存图片");
                        }
                        DisplayUtil.saveScreenshotToFile(mScrollView, handler, R.drawable.share_icon_qzone);
                    } else if (mBitmap != null) {
                        DisplayUtil.compressAndSaveBitmap(mContext, mBitmap, 400, handler, R.drawable.share_icon_qzone);
                    } else {
                        qzoneShareParams.setImagePath(mImagePath);
                        qzoneShareParams.setShareType(Platform.SHARE_IMAGE);
                        Platform qzone = ShareSDK.getPlatform(QZone.NAME);
                        qzone.setPlatformActionListener(mShareCallback);
                        qzone.share(qzoneShareParams);
                    }
                    break;
                case R.drawable.share_icon_qq: // QQ
                    ToastUtils.showMessage("正在启动客户端");
                    QQ.ShareParams qqShareParams = new QQ.ShareParams();
                    qqShareParams.setTitle(mSharedTitle);
                    qqShareParams.setTitleUrl(mSharedUrl);
                    qqShareParams.setText(mSharedText);
                    // Unlike the other platforms, QQ's share call below runs after whichever of
                    // the three image branches is taken.
                    if (mImagePath == null && !isPreview) {
                        qqShareParams.setImageUrl(mSharedImageUrl);
                    } else if (mBitmap != null) {
                        DisplayUtil.compressAndSaveBitmap(mContext, mBitmap, 500, handler, R.drawable.share_icon_qq);
                    } else {
                        qqShareParams.setImagePath(mImagePath);
                    }
                    Platform qq = ShareSDK.getPlatform(QQ.NAME);
                    qq.setPlatformActionListener(mShareCallback);
                    qq.share(qqShareParams);
                    break;
                case R.drawable.share_icon_moments:
                    ToastUtils.showMessage("正在启动客户端");
                    Platform.ShareParams momentsShareParams;
                    // Moments shows only a title, so the share text goes into the title here and
                    // in the handler.
                    momentsShareParams = new WechatMoments.ShareParams();

                    momentsShareParams.setTitle(mSharedText);
                    if (!isPreview) {
                        momentsShareParams.setUrl(mSharedUrl);
                        momentsShareParams.setImageArray(mSharedImages);
                        momentsShareParams.setImageUrl(mSharedImageUrl);
                        momentsShareParams.setShareType(Platform.SHARE_WEBPAGE);
                        Platform wechatMoments = ShareSDK.getPlatform(WechatMoments.NAME);
                        wechatMoments.setPlatformActionListener(mShareCallback);
                        wechatMoments.share(momentsShareParams);
                    } else {
                        // Preview with no file: the scroll view is captured if present, otherwise
                        // the bitmap is compressed; with neither set, nothing is shared.
                        if (mImagePath == null) {
                            if (mScrollView != null) {
                                if (progressDialog == null) {
                                    progressDialog = ProgressDialog.show(mContext, "保存图片", "正在保存图片");
                                }
                                progressDialog.setCancelable(false);
                                DisplayUtil.saveScreenshotToFile(mScrollView, handler, R.drawable.share_icon_moments);
                            } else if (mBitmap != null) {
                                DisplayUtil.compressAndSaveBitmap(mContext, mBitmap, 500, handler, R.drawable.share_icon_moments);
                            }
                        } else {
                            // An existing file is shared directly as an image.
                            momentsShareParams.setImagePath(mImagePath);
                            momentsShareParams.setShareType(Platform.SHARE_IMAGE);

                            Platform wechatMoments = ShareSDK.getPlatform(WechatMoments.NAME);
                            wechatMoments.setPlatformActionListener(mShareCallback);
                            wechatMoments.share(momentsShareParams);
                        }
                    }
                    break;
                case R.drawable.share_icon_douban:
                    ToastUtils.showMessage("正在启动客户端");
                    Douban.ShareParams dbShareParams;
                    dbShareParams = new Douban.ShareParams();

                    // Douban gets the text and the URL joined by a full-width comma, both here and
                    // in the handler.
                    dbShareParams.setText(mSharedText + "，" + mSharedUrl);
                    if (mImagePath == null && !isPreview) {
                        dbShareParams.setImageUrl(mSharedImageUrl);
                        dbShareParams.setShareType(Platform.SHARE_WEBPAGE);
                        Platform douban = ShareSDK.getPlatform(Douban.NAME);
                        douban.setPlatformActionListener(mShareCallback);
                        douban.share(dbShareParams);
                    } else if (mImagePath == null && mScrollView != null) {
                        if (progressDialog == null) {
                            progressDialog = ProgressDialog.show(mContext, "保存图片", "正在保存图片");
                        }
                        progressDialog.setCancelable(false);
                        DisplayUtil.saveScreenshotToFile(mScrollView, handler, R.drawable.share_icon_douban);
                    } else if (mBitmap != null) {
                        DisplayUtil.compressAndSaveBitmap(mContext, mBitmap, 500, handler, R.drawable.share_icon_douban);
                    } else {
                        dbShareParams.setImagePath(mImagePath);
                        dbShareParams.setShareType(Platform.SHARE_IMAGE);

                        Platform douban = ShareSDK.getPlatform(Douban.NAME);
                        douban.setPlatformActionListener(mShareCallback);
                        douban.share(dbShareParams);
                    }

                    break;
                case R.drawable.share_message:
                    // With a message and a logged-in user, the chat screen opens carrying the
                    // message. With no user, login is shown, and its success callback repeats this
                    // step. A null message with a logged-in user does nothing.
                    if (mChatMessage != null && ChufabaApplication.getCurrentUser() != null) {
                        Intent intent = new Intent(mContext, UserFriendChatActvity.class);
                        intent.putExtra(UserFriendChatActvity.EXTRA_CHAT_MESSAGE, mChatMessage);
                        mContext.startActivity(intent);
                        dismiss();
                    } else if (ChufabaApplication.getCurrentUser() == null) {
                        // One LoginDialog is created on the first logged-out tap and reused, with
                        // its callback refreshed; isShowing prevents showing it twice.
                        if (mLoginDialog == null) {
                            mLoginDialog = new LoginDialog(getContext(), chatMessageCallBack, false);
                        } else {
                            mLoginDialog.setCallback(chatMessageCallBack);
                        }
                        if (!mLoginDialog.isShowing()) {
                            mLoginDialog.show();
                        }
                    }
                    break;
                case R.drawable.share_ct:
                    // changtuClick can tell long-image taps from postcard taps by v.getId().
                    // setChangtuClick must have been called first, or this call throws
                    // NullPointerException.
                    v.setId(R.id.share_changtu);
                    changtuClick.onClick(v);
                    dismiss();
                    break;
                case R.drawable.share_postcard:
                    v.setId(R.id.share_postcard);
                    changtuClick.onClick(v);
                    dismiss();
                    break;
            }
        }
    };

    /**
     * Created lazily by the private-message branch and kept for later logged-out taps.
     */
    private LoginDialog mLoginDialog;
    private LoginDialog.LoginCallback chatMessageCallBack = new LoginDialog.LoginCallback() {
        @Override
        public void start(Object object) {

        }

        @Override
        public void success(Object object) {
            // Opens the chat only when the context, the message and a now-logged-in user are all
            // present, as in the direct branch of the click listener.
            if (mContext != null && mChatMessage != null && ChufabaApplication.getCurrentUser() != null) {
                Intent intent = new Intent(mContext, UserFriendChatActvity.class);
                intent.putExtra(UserFriendChatActvity.EXTRA_CHAT_MESSAGE, mChatMessage);
                mContext.startActivity(intent);
                dismiss();
            }
        }

        @Override
        public void cancel(Object object) {

        }
    };

    // 图片保存完成后，按 msg.what 对应的平台分享本地图片
    private Handler handler = new Handler() {
        // Runs once the image file for a preview share is ready; msg.obj must be non-null, since
        // its string form is read as the path.
        @Override
        public void handleMessage(Message msg) {
            // The progress dialog exists only once a screenshot has been requested, hence the null
            // check.
            if (progressDialog != null)
                progressDialog.dismiss();
            // Storing the path means later preview taps share this file without capturing or
            // compressing again, except where a bitmap is checked first.
            mImagePath = msg.obj.toString();
            // The path is also handed to the host screen when it is an ImpressionDetailActivity.
            if (mContext instanceof ImpressionDetailActivity) {
                ((ImpressionDetailActivity) mContext).setPath(mImagePath);
            }
            // msg.what is the drawable id passed with the request, so each case rebuilds that
            // platform's image share from the stored path; an id with no case here only updates
            // mImagePath.
            switch (msg.what) {
                case R.drawable.share_icon_weibo:
                    Platform.ShareParams weiboShareParams = new SinaWeibo.ShareParams();

                    weiboShareParams.setText(mSharedText + "@示例账号 " + mSharedUrl);

                    weiboShareParams.setImagePath(mImagePath);
                    weiboShareParams.setShareType(Platform.SHARE_IMAGE);
                    Platform weibo = ShareSDK.getPlatform(SinaWeibo.NAME);
                    weibo.setPlatformActionListener(mShareCallback);
                    weibo.share(weiboShareParams);
                    break;
                case R.drawable.share_icon_qzone:
                    Platform.ShareParams qzoneShareParams = new QZone.ShareParams();
                    qzoneShareParams.setTitle(mSharedTitle);
                    qzoneShareParams.setTitleUrl(mTitleUrl);// 标题的超链接
                    qzoneShareParams.setSite(mSite);
                    qzoneShareParams.setSiteUrl(mSiteUrl);
                    qzoneShareParams.setText(mSharedText);
                    qzoneShareParams.setImagePath(mImagePath);
                    qzoneShareParams.setShareType(Platform.SHARE_IMAGE);
                    Platform qzone = ShareSDK.getPlatform(QZone.NAME);
                    qzone.setPlatformActionListener(mShareCallback);
                    qzone.share(qzoneShareParams);
                    break;
                case R.drawable.share_icon_moments:
                    Platform.ShareParams wechatShareParams;
                    wechatShareParams = new WechatMoments.ShareParams();
                    wechatShareParams.setTitle(mSharedText);
                    wechatShareParams.setImagePath(mImagePath);
                    wechatShareParams.setShareType(Platform.SHARE_IMAGE);

                    Platform wechatMoments = ShareSDK.getPlatform(WechatMoments.NAME);
                    wechatMoments.setPlatformActionListener(mShareCallback);
                    wechatMoments.share(wechatShareParams);
                    break;
                case R.drawable.share_icon_douban:
                    Platform.ShareParams dbShareParams;
                    dbShareParams = new Douban.ShareParams();

                    dbShareParams.setText(mSharedText + "，" + mSharedUrl);
                    dbShareParams.setImagePath(mImagePath);
                    dbShareParams.setShareType(Platform.SHARE_IMAGE);

                    Platform douban = ShareSDK.getPlatform(Douban.NAME);
                    douban.setPlatformActionListener(mShareCallback);
                    douban.share(dbShareParams);
                    break;
                // WeChat friends are sent the file through the WeChat SDK in shareWeixin rather
                // than through ShareSDK.
                case R.drawable.share_icon_weixin:
                    shareWeixin();
                    break;
            }
        }
    };
    /**
     * Bound to the cancel row at the bottom of the sheet.
     */
    private View.OnClickListener mCancelOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            dismiss();
        }
    };
    /**
     * false selects link shares; true selects image shares from mImagePath, a scroll-view capture
     * or mBitmap. It must be set before the tap.
     */
    private boolean isPreview = false;

    /**
     * Chains to the three-argument constructor with both optional items hidden. The map is already
     * built by then, so setting isOtherShare here does not change it.
     */
    public RepostDialog(Context mContext) {
        this(mContext, false);
        isOtherShare = false;
    }

    /**
     * Shows the repost item according to showSharedTo and hides the private-message item.
     */
    public RepostDialog(Context context, boolean showSharedTo) {
        this(context, showSharedTo, false);
        isOtherShare = false;
    }

    /**
     * Changes the layout only if called before the dialog is first shown, since onCreate builds
     * the rows once. The platform map, built in the constructor, is not rebuilt.
     */
    public void setRowCount(int rowCount) {
        ITEM_ROW_COUNT = rowCount;
        isOtherShare = false;
    }

    /**
     * Map for the row-count-only constructor: the five outside platforms only, with no repost,
     * message, copy, postcard or long-image entries.
     */
    private void initPlatFormChangtuMap() {
        mPlatFormMap.clear();
        mPlatFormMap.put(R.drawable.share_icon_moments, "朋友圈");
        mPlatFormMap.put(R.drawable.share_icon_weixin, "微信好友");

        mPlatFormMap.put(R.drawable.share_icon_weibo, "新浪微博");
        mPlatFormMap.put(R.drawable.share_icon_qzone, "QQ空间");
        mPlatFormMap.put(R.drawable.share_icon_douban, "豆瓣");
    }

    /**
     * showSharedTo controls the repost item and showChufabaPeople the private-message item.
     * isOtherShare is cleared before initPlatFormMap runs, so this path never adds the postcard
     * and long-image items.
     */
    public RepostDialog(Context context, boolean showSharedTo, boolean showChufabaPeople) {
        super(context, R.style.SlideUpDialog);
        this.mContext = context;
        mShowChufabaIcon = showSharedTo;
        mShowMessageIcon = showChufabaPeople;
        isOtherShare = false;
        this.ITEM_ROW_COUNT = 5;
        init();
        initPlatFormMap();
        // ShareSDK is initialized for every dialog, before any tap can call ShareSDK.getPlatform.
        ShareSDK.initSDK(mContext);
    }

    /**
     * Leaves isOtherShare at its initial true. A row count of 5 yields ten map entries, postcard
     * and long image included; any other count yields eight.
     */
    public RepostDialog(Context context, boolean showSharedTo, boolean showChufabaPeople, int ITEM_ROW_COUNT) {
        super(context, R.style.SlideUpDialog);
        this.mContext = context;
        mShowChufabaIcon = showSharedTo;
        mShowMessageIcon = showChufabaPeople;
        this.ITEM_ROW_COUNT = ITEM_ROW_COUNT;
        init();
        initPlatFormMap();
        ShareSDK.initSDK(mContext);
    }

    /**
     * Uses the five-platform map. The repost and message flags stay false, and neither item is in
     * this map anyway.
     */
    public RepostDialog(Context context, int ITEM_ROW_COUNT) {
        super(context, R.style.SlideUpDialog);
        this.mContext = context;
        this.ITEM_ROW_COUNT = ITEM_ROW_COUNT;
        init();
        initPlatFormChangtuMap();
        ShareSDK.initSDK(mContext);
    }

    private void init() {
        // Tapping outside cancels. The window is then pinned to the bottom at full width and
        // content height, so it sits as a bottom sheet.
        setCanceledOnTouchOutside(true);
        Window dialogWindow = getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.gravity = Gravity.BOTTOM;
        dialogWindow.setAttributes(lp);
    }

    /**
     * Fixed order: five outside platforms, then optionally postcard and long image, then repost,
     * private message and copy link. The show flags filter entries only later, in initView.
     */
    private void initPlatFormMap() {
        mPlatFormMap.clear();
        mPlatFormMap.put(R.drawable.share_icon_moments, "朋友圈");
        mPlatFormMap.put(R.drawable.share_icon_weixin, "微信好友");
        mPlatFormMap.put(R.drawable.share_icon_weibo, "新浪微博");
        mPlatFormMap.put(R.drawable.share_icon_qzone, "QQ空间");
        mPlatFormMap.put(R.drawable.share_icon_douban, "豆瓣");
        if (ITEM_ROW_COUNT == 5 && isOtherShare) {
            mPlatFormMap.put(R.drawable.share_postcard, "分享明信片");
            mPlatFormMap.put(R.drawable.share_ct, "分享长图");
        }
        mPlatFormMap.put(R.drawable.share_zf, "转发");
        mPlatFormMap.put(R.drawable.share_message, "私信好友");
        mPlatFormMap.put(R.drawable.share_copy, "复制链接");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Rows are appended to the inflated root before it becomes the content view, so the root
        // must be a LinearLayout.
        mTotalLayout = (LinearLayout) LayoutInflater.from(mContext).inflate(R.layout.repost_dialog, null);
        initView();
        setContentView(mTotalLayout);
    }

    /**
     * Each item is preceded by a zero-width spacer of weight 1, and a full row ends with one more
     * spacer, so the items of a full row are spaced evenly.
     */
    private void initView() {
        LinearLayout itemLayout = new LinearLayout(mContext);
        LinearLayout.LayoutParams layoutParams;
        layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        itemLayout.setLayoutParams(layoutParams);
        itemLayout.setOrientation(LinearLayout.HORIZONTAL);
        Set<Integer> set = mPlatFormMap.keySet();
        int i = 0;
        for (Integer resId : set) {
            // Hidden items are skipped before counting, so they leave no gap and do not use up a
            // slot in the row.
            if (!mShowChufabaIcon && resId == R.drawable.share_zf) {
                continue;
            }
            if (!mShowMessageIcon && resId == R.drawable.share_message) {
                continue;
            }

            View midView = new View(mContext);
            midView.setLayoutParams(new LinearLayout.LayoutParams(0, 1, 1));
            itemLayout.addView(midView);
            ShareItemView itemView = new ShareItemView(mContext);
            itemView.setImage(resId);
            itemView.setText(mPlatFormMap.get(resId));
            itemView.setTag(resId);
            itemView.setOnClickListener(mOnClickListener);
            itemLayout.addView(itemView);
            i++;
            // Reaching the row size adds the closing spacer and ends the row; a first row with
            // fewer visible items gets no closing spacer.
            if (i == ITEM_ROW_COUNT) {
                midView = new View(mContext);
                midView.setLayoutParams(new LinearLayout.LayoutParams(0, 1, 1));
                itemLayout.addView(midView);
                break;
            }
        }
        mTotalLayout.addView(itemLayout);

        // 分割线
        View lineView = new View(mContext);
        LinearLayout.LayoutParams lineViewLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 1);
        lineViewLayoutParams.setMargins(DisplayUtil.dpToPx(16), 0, DisplayUtil.dpToPx(16), 0);
        lineView.setLayoutParams(lineViewLayoutParams);
        lineView.setBackgroundColor(mContext.getResources().getColor(R.color.common_black_ten));
        mTotalLayout.addView(lineView);
        // 超过一行的平台会换行
        if (mPlatFormMap.size() > ITEM_ROW_COUNT) {
            // The test uses the full map size, not the visible count. For example, a row count of
            // 6 with eight entries and both optional items hidden gives six visible items, and the
            // second row holds only six placeholders.
            itemLayout = new LinearLayout(mContext);
            LinearLayout.LayoutParams secondRowParams;
            secondRowParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            itemLayout.setLayoutParams(secondRowParams);
            itemLayout.setOrientation(LinearLayout.HORIZONTAL);

            // The second pass walks the map again with the same filters and counts the visible
            // items again, adding only those past the first row's count. It has no upper limit, so
            // every remaining item lands in this row.
            i = 0;
            for (Integer resId : set) {
                if (!mShowChufabaIcon && resId == R.drawable.share_zf) {
                    continue;
                }
                if (!mShowMessageIcon && resId == R.drawable.share_message) {
                    continue;
                }
                i++;
                if (i > ITEM_ROW_COUNT) {
                    View midView = new View(mContext);
                    midView.setLayoutParams(new LinearLayout.LayoutParams(0, 1, 1));
                    itemLayout.addView(midView);
                    ShareItemView itemView = new ShareItemView(mContext);
                    itemView.setImage(resId);
                    itemView.setText(mPlatFormMap.get(resId));
                    itemView.setTag(resId);
                    itemView.setOnClickListener(mOnClickListener);
                    itemLayout.addView(itemView);
                }
            }

            // 未满一行，填空白项目
            int size = 2 * ITEM_ROW_COUNT - itemLayout.getChildCount();
            // Each item added above brought two children, a spacer and the item, so halving gives
            // the missing item count. With a row count of 5 and three items there are 6 children,
            // (10 − 6) / 2 = 2 placeholders follow, and the closing spacer leaves 5 items and 6
            // spacers, matching the first row. A negative size adds none.
            size = size / 2;
            for (i = 0; i < size; i++) {
                View midView = new View(mContext);
                midView.setLayoutParams(new LinearLayout.LayoutParams(0, 1, 1));
                itemLayout.addView(midView);
                ShareItemView itemView = new ShareItemView(mContext);
                itemView.setEmpty();
                itemLayout.addView(itemView);
            }
            View midView = new View(mContext);
            midView.setLayoutParams(new LinearLayout.LayoutParams(0, 1, 1));
            itemLayout.addView(midView);
            mTotalLayout.addView(itemLayout);
        }

        // A 48dp cancel row is always the last child, below any second row.
        TextView cancelView = new TextView(mContext);
        cancelView.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                DisplayUtil.dpToPx(48)));
        cancelView.setGravity(Gravity.CENTER);
        cancelView.setText(R.string.common_cancel);
        cancelView.setTextColor(mContext.getResources().getColor(R.color.common_black));
        cancelView.setTextSize(16);
        cancelView.setBackgroundColor(mContext.getResources().getColor(R.color.black_4));
        cancelView.setOnClickListener(mCancelOnClickListener);
        mTotalLayout.addView(cancelView);
    }

    /**
     * Sends the file at mImagePath to WeChat friends as an image message through the WeChat open
     * SDK. Any failure, including a file that decodeFile cannot read (it returns null), lands in
     * the catch, which shows the "too large" toast.
     */
    private void shareWeixin() {
        try {
            int image_width = 100; //缩略图宽度
            Bitmap bitmap = BitmapFactory.decodeFile(mImagePath);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
            int options = 100;
            // Quality steps go 100, 95, 90 and so on until the data is at most 400 KB. If it is
            // still larger at 0, the next compress gets −5, and Bitmap.compress throws
            // IllegalArgumentException, which the catch below handles.
            while (baos.toByteArray().length > 400 * 1024) {  //循环判断如果压缩后图片是否大于400kb,大于继续压缩
                baos.reset();//重置baos即清空baos
                options -= 5;//每次都减小5
                bitmap.compress(Bitmap.CompressFormat.JPEG, options, baos);//这里压缩options%，把压缩后的数据存放到baos中
            }

            WXImageObject imageObject = new WXImageObject();
            // The full image bytes go into the message; the thumbnail built next is kept
            // separately in thumbData.
            imageObject.imageData = baos.toByteArray();
            baos.flush();
            baos.close();
            WXMediaMessage msg = new WXMediaMessage(imageObject);

            SendMessageToWX.Req req = new SendMessageToWX.Req();

            // The thumbnail is 100 px wide, and its height keeps the aspect ratio with integer
            // division; a 1080×1920 image gives 100 × 1920 / 1080 = 177, so 100×177.
            Bitmap thumbBitmap = Bitmap.createScaledBitmap(bitmap, image_width, image_width * bitmap.getHeight() / bitmap.getWidth(), true);

            baos = new ByteArrayOutputStream();
            thumbBitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
            options = 100;
            // Same stepping as above, with a 30 KB limit for the thumbnail.
            while (baos.toByteArray().length > 30 * 1024) {  //循环判断如果压缩后图片是否大于30kb,大于继续压缩
                baos.reset();//重置baos即清空baos
                options -= 5;//每次都减小5
                thumbBitmap.compress(Bitmap.CompressFormat.JPEG, options, baos);//这里压缩options%，把压缩后的数据存放到baos中
            }

            msg.thumbData = baos.toByteArray();
            req.message = msg;
            // Each request gets an id made of "chufaba" followed by the current milliseconds.
            req.transaction = buildTransaction("chufaba");
            IWXAPI wxApi = WXAPIFactory.createWXAPI(getContext(), "YOUR_WECHAT_APP_ID");
            wxApi.registerApp("YOUR_WECHAT_APP_ID");
            wxApi.sendReq(req);
            baos.flush();
            baos.close();

            LogUtils.debug("options >", bitmap.getWidth() + "   " + bitmap.getHeight() + " thum:" + thumbBitmap.getWidth() + " " + thumbBitmap.getHeight() + " len:" + (msg.thumbData.length / 1024) + " kb  " + (imageObject.imageData.length / 1024) + " kb");
            // Both bitmaps are recycled only after their compressed bytes have been written into
            // the message and sent.
            bitmap.recycle();
            thumbBitmap.recycle();

        } catch (Exception e) {
            e.printStackTrace();
            ToastUtils.showMessage("图片过大，分享失败");
        }
    }

    /**
     * Joins the type and the current time in milliseconds; a null type gives the digits alone. Two
     * calls within the same millisecond return the same id.
     */
    private String buildTransaction(final String type) {
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }

    /**
     * Must be set before a tap, because each platform branch reads it at click time.
     */
    public void setIsPreview(boolean isPreview) {
        this.isPreview = isPreview;
    }

    public void setmScrollView(ScrollView mScrollView) {
        this.mScrollView = mScrollView;
    }

    public void setChangtuClick(View.OnClickListener changtuClick) {
        this.changtuClick = changtuClick;
    }

    public void setResourceId(int mResourceId) {
        this.mResourceId = mResourceId;
    }

    public void setResourceUUID(String resourceUUID) {
        this.mResourceUUID = resourceUUID;
    }

    public void setResourceType(ResourceType resourceType) {
        this.mResourceType = resourceType;
    }

    public void setTitle(String title) {
        this.mSharedTitle = title;
    }

    public void setTitleUrl(String titleUrl) {
        this.mTitleUrl = titleUrl;
    }

    public void setText(String text) {
        this.mSharedText = text;
    }

    /**
     * A non-null path makes preview shares, and non-preview QZone, QQ and Douban shares, use this
     * file. The handler overwrites it with each newly saved file.
     */
    public void setImagePath(String imagePath) {
        this.mImagePath = imagePath;
    }

    public void setImageUrl(String imageUrl) {
        this.mSharedImageUrl = imageUrl;
    }

    public void setUrl(String url) {
        this.mSharedUrl = url;
    }

    public void setSite(String site) {
        this.mSite = site;
    }

    public void setSiteUrl(String siteUrl) {
        this.mSiteUrl = siteUrl;
    }

    public void setImageArray(String[] imageArray) {
        this.mSharedImages = imageArray;
    }

    /**
     * Compressed to a file on preview taps; most branches check it after the scroll view.
     */
    public void setmBitmap(Bitmap mBitmap) {
        this.mBitmap = mBitmap;
    }

    /**
     * Receives results for every share made through ShareSDK platforms; the WeChat-friends image
     * share in shareWeixin does not go through it.
     */
    public void setCallback(PlatformActionListener mShareCallback) {
        this.mShareCallback = mShareCallback;
    }

    /**
     * Posts a repost of the resource through UserApi. It returns without a request when no user is
     * logged in or the context is gone; otherwise both outcomes show a toast and dismiss the
     * sheet.
     */
    public void repostToChufaba() {
        if (ChufabaApplication.getCurrentUser() == null || getContext() == null) {
            return;
        }
        UserApi.repostFeed(getContext(), ChufabaApplication.getCurrentUser().auth_token, mResourceType, mResourceId, mResourceUUID, new ResultCallback() {
            @Override
            public void onSuccess(int i, Object o) {
                // The server result is cast to Boolean; true counts as success, and anything else
                // reports failure.
                handleResult(i, (Boolean) o);
            }

            @Override
            public void onFailure(int i, Throwable throwable) {
                if (RepostDialog.this.getContext() != null) {
                    ToastUtils.showMessage(RepostDialog.this.getContext().getString(R.string.repost_failure));
                }
                RepostDialog.this.dismiss();
            }

            public void handleResult(int statusCode, Boolean result) {
                if (result) {
                    if (RepostDialog.this.getContext() != null) {
                        // A successful repost also logs the "share_repost" analytics event through
                        // MobclickAgent.
                        ToastUtils.showMessage(RepostDialog.this.getContext().getString(R.string.repost_success));
                        com.umeng.analytics.MobclickAgent.onEvent(RepostDialog.this.getContext(), "share_repost");
                    }
                } else {
                    if (RepostDialog.this.getContext() != null) {
                        ToastUtils.showMessage(RepostDialog.this.getContext().getString(R.string.repost_failure));
                    }
                }
                RepostDialog.this.dismiss();
            }
        });
    }

    public void setUserLoginCallback(SimpleActionListener mUserLoginCallback) {
        this.mUserLoginCallback = mUserLoginCallback;
    }

    /**
     * Read both by the private-message tap and by the login success callback, so it must be set
     * before either runs.
     */
    public void setChatMessage(ChatMessage chatMessage) {
        this.mChatMessage = chatMessage;
    }

    public ChatMessage getChatMessage() {
        return this.mChatMessage;
    }
}
