/*
 * Sharing helper bound to one BaseActivity, with three paths. sharePyq(Bitmap) and download show a
 * progress dialog and pass the bitmap to DisplayUtil.compressAndSaveBitmap along with this class's
 * handler and a request code. The handler then stores the saved path and either shares the image
 * to WeChat Moments or inserts it into the media store. shareComment fills a reusable RepostDialog
 * with a comment's title, text, images and link. ShareSDK results from both the Moments share and
 * the dialog go to one listener, which shows a toast and dismisses the dialog.
 */
package com.jalrarex.chufaba.util;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.app.ChufabaApplication;
import com.jalrarex.chufaba.common.callback.SimpleActionListener;
import com.jalrarex.chufaba.common.dialog.LoginDialog;
import com.jalrarex.chufaba.common.dialog.RepostDialog;
import com.jalrarex.chufaba.common.report.RouteThemeCounter;
import com.jalrarex.chufaba.connection.callback.ApiUrls;
import com.jalrarex.chufaba.model.VO.PoiCommentVO;
import com.jalrarex.chufaba.model.enumType.ResourceType;
import com.jalrarex.chufaba.moudles.base.BaseActivity;
import com.jalrarex.chufaba.moudles.chat.model.ChatMessage;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.List;

public class ShareUtils {
    private BaseActivity context;
    private ProgressDialog dialog;
    /**
     * Last saved image path reported to the handler; it keeps its old value when a message carries
     * no object.
     */
    private String path;
    /**
     * Created on the first shareComment call and reused afterwards.
     */
    private RepostDialog mRepostDialog;
    /**
     * Set only by shareComment, so the share counter in onComplete counts only after a comment
     * share has filled it.
     */
    private String mSharedUrl;

    private PlatformActionListener mOnekeyCallBack = new PlatformActionListener() {
        @Override
        public void onError(Platform platform, int i, Throwable throwable) {
            // Callbacks may come on a non-main thread, so the toast and the dialog dismissal are
            // posted to the main looper.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, "分享失败", Toast.LENGTH_LONG).show();
                    if (mRepostDialog != null) {
                        mRepostDialog.dismiss();
                    }
                }
            });
        }

        @Override
        public void onComplete(Platform platform, int i, HashMap<String, Object> hashMap) {
            // The analytics event and the counter run on the callback's thread, before the UI
            // post.
            MobclickAgent.onEvent(context, "share_postcard");
            if (!StringUtils2.isBlank(mSharedUrl)) {
                RouteThemeCounter.incrementShare(mSharedUrl);
            }
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    ToastUtils.showMessage("已分享");
                    if (mRepostDialog != null) {
                        mRepostDialog.dismiss();
                    }
                }
            });
        }

        @Override
        public void onCancel(Platform platform, int i) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, "分享取消", Toast.LENGTH_LONG).show();
                    if (mRepostDialog != null) {
                        mRepostDialog.dismiss();
                    }
                }
            });
        }
    };

    public ShareUtils(BaseActivity context) {
        this.context = context;
    }

    /**
     * Shares the image at path, so it runs only after the handler has stored the saved file's
     * path.
     */
    private void sharePyq() {
        ToastUtils.showMessage("正在启动客户端");
        WechatMoments.ShareParams sp = new WechatMoments.ShareParams();
        sp.setTitle(context.getResources().getString(R.string.app_name));
        sp.setImagePath(path);
        sp.setShareType(Platform.SHARE_IMAGE);
        Platform wm = ShareSDK.getPlatform(WechatMoments.NAME);
        wm.setPlatformActionListener(mOnekeyCallBack);
        wm.share(sp);
    }

    public void sharePyq(Bitmap bitmap) {
        if (dialog == null) {
            dialog = ProgressDialog.show(context, "获取图片中", "获取图片中");
        } else {
            dialog.show();
        }
        // The handler receives the result, with R.id.share_pengyouquan as the request code.
        DisplayUtil.compressAndSaveBitmap(context, bitmap, 500, handler, R.id.share_pengyouquan);
    }

    public void download(Bitmap bitmap) {
        if (dialog == null) {
            dialog = ProgressDialog.show(context, "获取图片中", "获取图片中");
        } else {
            dialog.show();
        }
        // Request code 1 makes the handler insert the saved file into the media store.
        DisplayUtil.compressAndSaveBitmap(context, bitmap, 500, handler, 1);
    }

    /**
     * The no-argument Handler binds to the looper of the thread that creates this object, so
     * ShareUtils must be built on a thread that has one.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            // Runs for every message, including the reply to the media-store insert, so the dialog
            // is dismissed each time.
            dialog.dismiss();
            if (msg.obj != null) {
                path = msg.obj.toString();
            }
            super.handleMessage(msg);
            switch (msg.what) {
                case R.id.share_pengyouquan:
                    sharePyq();
                    break;
                case 0:

                    ToastUtils.showMessage("保存到相册成功");
                    break;
                case 1:
                    if (msg.obj != null) {
                        // The insert reports back to this handler with code 0, which shows the
                        // success toast.
                        DisplayUtil.insertImageToMediaStore(context, path, handler, 0);
                    }
                    break;
                case 2:
                    ToastUtils.showMessage("保存到相册失败");
                    break;
            }
        }
    };

    public void shareComment(boolean preview, PoiCommentVO poiComment, Bitmap bitmap) {
        // A null bitmap stops here with a toast; a null poiComment makes the call do nothing.
        if (bitmap == null) {
            ToastUtils.showMessage("明信片还未加载完成，请加载完后再分享");
            return;
        }
        if (poiComment != null) {
            String content = poiComment.getDesc();
            String title = poiComment.poi_name;
            // The share link is this base URL plus the comment's own url, or else the notes URL
            // built from its uuid.
            mSharedUrl = context.getString(R.string.chufaba_url);

            List<String> imagePaths = poiComment.getImages();
            String imageUrl;
            String[] images = null;
            if (!CommonUtils.isCollectionEmpty(imagePaths)) {
                imageUrl = ApiUrls.imageHost + imagePaths.get(0);

                // Image paths get the image host prefix; null entries stay null.
                images = imagePaths.toArray(new String[imagePaths.size()]);
                for (int i = 0; i < images.length; i++) {
                    if (images[i] != null) {
                        images[i] = ApiUrls.imageHost + images[i];
                    }
                }
            } else {
                // Without images, a logo URL is used as the share image.
                imageUrl = context.getString(R.string.share_logo_url);
            }

            if (!StringUtils2.isBlank(poiComment.url)) {
                mSharedUrl += poiComment.url;
            } else {
                String url = NoteUrlUtils.toNotesUrl(poiComment.uuid);
                if (!StringUtils2.isBlank(url)) {
                    mSharedUrl += url;
                }
            }

            if (mRepostDialog == null) {
                // preview picks the constructor only on first creation; later calls reuse the
                // dialog and change it through setIsPreview.
                if (!preview) {
                    mRepostDialog = new RepostDialog(context, true, true, 5);
                } else {
                    mRepostDialog = new RepostDialog(context, 5);
                }
            }
            // The shared listener is attached only outside preview.
            if (!preview) {
                mRepostDialog.setCallback(mOnekeyCallBack);
            }
            mRepostDialog.setIsPreview(preview);
            mRepostDialog.setmBitmap(bitmap);
            mRepostDialog.setImagePath(null);
            mRepostDialog.setChangtuClick(context);
            mRepostDialog.setResourceType(ResourceType.POI_COMMENT);
            mRepostDialog.setResourceId(poiComment.id);
            mRepostDialog.setResourceUUID(poiComment.uuid);
            mRepostDialog.setChatMessage(ChatMessage.fromPoiComment(poiComment));
            mRepostDialog.setUserLoginCallback(new SimpleActionListener() {
                @Override
                public void onAction() {
                    context.showLoginDialog(new LoginDialog.LoginCallback() {
                        @Override
                        public void start(Object result) {

                        }

                        @Override
                        public void success(Object result) {
                            // After a successful login, the repost to the app's own feed runs
                            // again.
                            if (mRepostDialog != null) {
                                mRepostDialog.repostToChufaba();
                            }
                        }

                        @Override
                        public void cancel(Object result) {

                        }
                    });
                }
            });

            mRepostDialog.setImageUrl(imageUrl);
            mRepostDialog.setImageArray(images);
            mRepostDialog.setUrl(mSharedUrl);
            mRepostDialog.setTitleUrl(mSharedUrl);
            mRepostDialog.setTitle(title);
            String text = (ChufabaApplication.getCurrentUser() != null && ChufabaApplication.getCurrentUser().main_account == poiComment.user_id) ? content :
                    String.format(context.getString(R.string.common_repost_user_format), poiComment.getUserName()) + content;
            // The text is just the content when the current user's main_account equals the
            // comment's user_id; otherwise a formatted line with the author's name comes first.
            mRepostDialog.setText(text);
            mRepostDialog.setSite("Wayfarer-旅行计划");
            mRepostDialog.setSiteUrl("http://wayfarer.example");
            mRepostDialog.show();
        }
    }
}
