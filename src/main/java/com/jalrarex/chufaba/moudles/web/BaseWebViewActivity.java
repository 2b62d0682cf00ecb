/*
 * Hosts a web page in a WebView and links it to native screens, sharing, payment and plan copying.
 * A subclass assigns mWebView and calls setWebViewData, which sets up the view and copies stored
 * cookies into it. It adds a signed header when a user is logged in and exposes JsObject to page
 * scripts. Bridge calls either open native activities, queue HTTP tasks whose replies reach
 * onSuccess by task code (100, 110, 120, 130), or start payment through pay(). Native outcomes go
 * back to the page as javascript: URLs that call ChufabaJsAgent functions. Pending file-chooser
 * callbacks, the pay channel and the share fields are fields that several of these paths share.
 */
package com.jalrarex.chufaba.moudles.web;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.alipay.sdk.app.PayTask;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.jalrarex.chufaba.AppFlags;
import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.app.ChufabaApplication;
import com.jalrarex.chufaba.common.dialog.CommonDialog2;
import com.jalrarex.chufaba.common.dialog.LoginDialog;
import com.jalrarex.chufaba.common.dialog.RepostDialog;
import com.jalrarex.chufaba.connection.HttpGetSecret;
import com.jalrarex.chufaba.connection.HttpSecret;
import com.jalrarex.chufaba.connection.LikeRequests;
import com.jalrarex.chufaba.connection.callback.ApiUrls;
import com.jalrarex.chufaba.connection.callback.ResultCallback;
import com.jalrarex.chufaba.model.ChangeLog;
import com.jalrarex.chufaba.model.EventBusModel;
import com.jalrarex.chufaba.model.Plan;
import com.jalrarex.chufaba.model.User;
import com.jalrarex.chufaba.model.VO.EventVO;
import com.jalrarex.chufaba.model.VO.FindItemVO;
import com.jalrarex.chufaba.model.VO.JournalVO;
import com.jalrarex.chufaba.model.VO.RouteVO;
import com.jalrarex.chufaba.model.VO.discovery.DiscoveryItemVO;
import com.jalrarex.chufaba.model.allProduct.Product;
import com.jalrarex.chufaba.model.enumType.ResourceType;
import com.jalrarex.chufaba.model.service.ChangeLogService;
import com.jalrarex.chufaba.model.service.PlanService;
import com.jalrarex.chufaba.moudles.base.BaseActivity;
import com.jalrarex.chufaba.moudles.chat.activity.ChatActivity;
import com.jalrarex.chufaba.moudles.comment.CommentAllActivity;
import com.jalrarex.chufaba.moudles.comment.PcCommentActivity;
import com.jalrarex.chufaba.moudles.custom.activity.CalendarActivity;
import com.jalrarex.chufaba.moudles.custom.activity.MiniProgramShareActivity;
import com.jalrarex.chufaba.moudles.custom.activity.PayResultActivity;
import com.jalrarex.chufaba.moudles.custom.activity.SelectDestinationActivity;
import com.jalrarex.chufaba.moudles.custom.model.BaseDataBean;
import com.jalrarex.chufaba.moudles.custom.model.DestinationBean;
import com.jalrarex.chufaba.moudles.custom.model.HomeDataBean;
import com.jalrarex.chufaba.moudles.custom.protocol.BaseHttpQuery;
import com.jalrarex.chufaba.moudles.custom.protocol.BaseProtocolBean;
import com.jalrarex.chufaba.moudles.custom.protocol.PersistentCookieStore;
import com.jalrarex.chufaba.moudles.custom.protocol.ServerConfig;
import com.jalrarex.chufaba.moudles.custom.protocol.ZnmHttpQuery;
import com.jalrarex.chufaba.moudles.custom.view.PayResultDialog;
import com.jalrarex.chufaba.moudles.find.FindEventCommentActivity;
import com.jalrarex.chufaba.moudles.impression.detail.ImpressionDetailActivity;
import com.jalrarex.chufaba.moudles.journal.JournalDetailActivity;
import com.jalrarex.chufaba.moudles.location.LocationDetailActivity;
import com.jalrarex.chufaba.moudles.plan.PlanDetailActivity;
import com.jalrarex.chufaba.moudles.product.ProductActivity;
import com.jalrarex.chufaba.moudles.product.ProductDetailAcrivity;
import com.jalrarex.chufaba.moudles.recommend.RoutesDetailActivity;
import com.jalrarex.chufaba.moudles.recommend.ThemesDetailActivity;
import com.jalrarex.chufaba.moudles.setting.WebViewActivity;
import com.jalrarex.chufaba.moudles.sync.ChangedEntity;
import com.jalrarex.chufaba.moudles.sync.ChangedType;
import com.jalrarex.chufaba.moudles.topic.TopicDetailActivity;
import com.jalrarex.chufaba.moudles.user.ProfileActivity;
import com.jalrarex.chufaba.service.DownloadService;
import com.jalrarex.chufaba.task.SyncTaskManager;
import com.jalrarex.chufaba.util.CommonUtils;
import com.jalrarex.chufaba.util.FileUtils;
import com.jalrarex.chufaba.util.JsonParser;
import com.jalrarex.chufaba.util.LogUtils;
import com.jalrarex.chufaba.util.NetworkUtils;
import com.jalrarex.chufaba.util.StringUtils2;
import com.jalrarex.chufaba.util.ToastUtils;
import com.jalrarex.chufaba.util.UserAgentUtils;
import com.jalrarex.chufaba.util.image.ImageUtils;
import com.jalrarex.chufaba.util.image.UriPathResolver;
import com.jalrarex.common.base.BaseTask;
import com.jalrarex.common.base.HttpTask;
import com.jalrarex.common.base.TaskListener;
import com.jalrarex.common.utils.ListUtils;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.net.HttpCookie;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Abstract base for web screens. A subclass must implement progressChanged and must assign
 * mWebView before calling setWebViewData, since every setup step is skipped while the view is
 * null. The task codes passed to HttpTask.obtain in this class are the ones onSuccess switches on,
 * so a new bridge request needs a matching branch there.
 */
public abstract class BaseWebViewActivity extends BaseActivity {

    /**
     * Assigned by the subclass. Every later use here checks it for null except the payment-success
     * paths, which call reload on it directly.
     */
    protected WebView mWebView;

    /**
     * Request code for the chooser started by onShowFileChooser; onActivityResult answers
     * mFilePathCallback with a Uri array when it sees this code.
     */
    public static final int INPUT_FILE_REQUEST_CODE = 81;
    /**
     * Request code for the older openFileChooser path; onActivityResult answers the single-Uri
     * mUploadMessage for it.
     */
    protected static final int FILECHOOSER_RESULTCODE = 82;

    /**
     * Result code for the comment list screens that detail() opens; the returned intent is
     * expected to carry EXTRA_COMMENT_COUNT and EXTRA_WEB_URL.
     */
    public static final int REQUEST_CODE_COMMENT_CHANGE_COUNT = 83;
    /**
     * Result code for detail screens that can change likes and comments; onActivityResult reads
     * count, likes, liked and URL extras for it.
     */
    public static final int REQUEST_CODE_POI_COMMENT_CHANGE = 84;

    /**
     * Pay channel values. The JsObject pay entry points write channel and pay() reads it again
     * inside its asynchronous reply, so two quick calls leave the later channel in force for both
     * replies.
     */
    private final int PAY_CHANNEL_ALI = 0;
    private final int PAY_CHANNEL_WX = 1;
    private int channel = PAY_CHANNEL_ALI;

    /**
     * Extra keys are prefixed with this class's full name so they cannot clash with plain keys
     * such as "comment_url" placed in the same intents.
     */
    public static final String EXTRA_COMMENT_COUNT = BaseWebViewActivity.class.getName() + "_comment_count";
    public static final String EXTRA_COMMENT_LIKES_COUNT = BaseWebViewActivity.class.getName() + "_comment_likes_count";
    public static final String EXTRA_COMMENT_LIKED = BaseWebViewActivity.class.getName() + "_comment_liked";
    public static final String EXTRA_WEB_URL = BaseWebViewActivity.class.getName() + "_web_url";

    /**
     * Built lazily on the first share call that is not Weibo or Moments, then reused with its
     * fields overwritten on each call.
     */
    protected RepostDialog mRepostDialog;
    /**
     * Pending callbacks for the two file-chooser styles. Each must receive exactly one value, a
     * Uri or null, and is cleared after delivery in onActivityResult.
     */
    protected ValueCallback<Uri> mUploadMessage;
    protected ValueCallback<Uri[]> mFilePathCallback;
    /**
     * Holds a "file:" URI of the last photo file created for the camera option; used when the
     * camera returns OK with no data intent.
     */
    protected String mCameraPhotoPath;

    /**
     * Configures the view and starts loading url. JavaScript, cookies, settings and both bridge
     * names are set before loadUrl so the first page request and the page's first scripts already
     * see them. Calling it again registers the bridges and listeners again and clears and reloads
     * cookies.
     */
    public void setWebViewData(String url) {
        if (mWebView != null) {
            // Remote debugging is turned on only when the app flag is set and the device is API 19
            // or higher, where this static method exists.
            if (AppFlags.enabled && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                WebView.setWebContentsDebuggingEnabled(true);
            }


            // EventBus throws if the same subscriber registers twice, hence the check; onDestroy
            // removes the registration. Registration is needed for onEvent(PayEvent).
            if (!EventBus.getDefault().isRegistered(this)) {
                EventBus.getDefault().register(this);
            }
            mWebView.getSettings().setJavaScriptEnabled(true);

            // Must run before loadUrl so the first request carries the copied cookies; it also
            // turns off the cache and clears it.
            setCookie(mWebView, url);
            mWebView.getSettings().setUseWideViewPort(true);
            mWebView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
            mWebView.getSettings().setLoadWithOverviewMode(true);      //图片自适应
            mWebView.getSettings().setBuiltInZoomControls(true); //显示放大缩小key
            mWebView.getSettings().setSupportZoom(true);

            // Downloads are not handled in the view; the file URL is handed to whatever app
            // answers ACTION_VIEW for it.
            mWebView.setDownloadListener(new DownloadListener() {

                @Override
                public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                    LogUtils.warn("download>", "url:" + url);
                    Uri uri = Uri.parse(url);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent);
                }
            });
            // The app suffix is appended to the WebView's own user agent, so servers can tell
            // in-app requests apart while keeping the normal browser string.
            mWebView.getSettings().setUserAgentString(mWebView.getSettings()
                    .getUserAgentString()
                    + UserAgentUtils
                    .getUserAgentSuffix());
            // The same bridge class is exposed under two global names so pages written for either
            // name work. JsObject has no fields, so the two instances behave identically.
            mWebView.addJavascriptInterface(new JsObject(), "CfbAndroidAgent");
            mWebView.addJavascriptInterface(new JsObject(), "ZNMAndroidAgent");

            // null means no logged-in user, in which case the page is loaded without extra
            // headers. String.valueOf turns a null url into the text "null".
            final Map<String, String> extraHeaders = getExtraHeaders();
            if (extraHeaders != null) {
                mWebView.loadUrl(url, extraHeaders);
            } else {
                mWebView.loadUrl(String.valueOf(url));
            }

            // Host of the first URL; later navigation stays inside the view only when it targets
            // this same host.
            final String startHost = Uri.parse(String.valueOf(url)).getHost();
            mWebView.setWebViewClient(new WebViewClient() {

                /**
                 * Give the host application a chance to take control when a URL is about to be loaded in
                 * the current WebView. If a WebViewClient is not provided, by default WebView will ask
                 * Activity Manager to choose the proper handler for the url. If a WebViewClient is
                 * provided, returning true causes the current WebView to abort loading the URL, while
                 * returning false causes the WebView to continue loading the URL as usual.
                 *
                 * @param view The WebView that is initiating the callback.
                 * @param url  The URL to be loaded.
                 * @return True if the host application wants to leave the current WebView
                 * and handle loading the URL itself, otherwise return false.
                 */
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // Same-host http or https links load in this view; every other link is handed
                    // to the system. For a start page on host A, a link to host A stays here while
                    // a link to host B or a tel: or intent: URI leaves. Every branch returns true,
                    // so WebView never continues a load on its own.
                    if ((url.startsWith("http:") || url.startsWith("https:")) && TextUtils.equals(Uri.parse(url).getHost(), startHost))
                        view.loadUrl(url);
                    else
                        try {
                            // URI_INTENT_SCHEME lets intent: URIs describe a full Intent; plain
                            // schemes parse to an ACTION_VIEW intent for that URI.
                            Intent intent = Intent.parseUri(url,
                                    Intent.URI_INTENT_SCHEME);
                            // Adding BROWSABLE and clearing the component and selector means the
                            // intent can only reach activities that accept browsable links, not a
                            // specific component named inside the page's URI. setSelector exists
                            // only from API 15.
                            intent.addCategory(Intent.CATEGORY_BROWSABLE);
                            intent.setComponent(null);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                                intent.setSelector(null);
                            }
                            startActivity(intent);
                        } catch (Exception e) {
                            // A malformed URI or a missing handler is only printed; the page stays
                            // where it is.
                            e.printStackTrace(System.out);
                        }
                    return true;
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    // Runs only for one exact city-ordering URL. It copies the cookies named
                    // znmapp and user_info from the WebView jar into PersistentCookieStore so
                    // native HTTP calls share the web login.
                    if ("http://m.guide.example/order/#/city".equals(url)) {
                        CookieManager cookieManager = CookieManager.getInstance();
                        String cookie = cookieManager.getCookie(url);
                        if (!TextUtils.isEmpty(cookie)) {
                            // The cookie header is "name=value; name2=value2". Splitting on ";"
                            // gives one segment per cookie, and the name comparison trims the
                            // space left after each separator.
                            String[] temp = cookie.split(";");
                            if (temp == null || temp.length == 0) {
                                return;
                            }
                            for (String s : temp) {
                                String[] info = s.split("=");
                                if (info == null || info.length == 0) {
                                    continue;
                                }
                                if ("znmapp".equals(info[0].trim()) || "user_info".equals(info[0].trim())) {
                                    // A segment with no "=" yields an empty value. Version 0 marks
                                    // the cookie as the older Netscape-style format.
                                    HttpCookie cookie1 = new HttpCookie(info[0], info.length > 1 ? info[1] : "");
                                    cookie1.setVersion(0);
                                    // The cookie is stored under the same URL with the web
                                    // subdomain replaced by the API subdomain, so the store offers
                                    // it to API requests.
                                    PersistentCookieStore.getInstance().add(URI.create(url.replace("m.guide.example", "api.guide.example")), cookie1);
                                }
                            }
                        }
                    }
                    // The parent call comes after the cookie copy; no further page logic depends
                    // on its order.
                    super.onPageFinished(view, url);
                }

                @Override
                public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                    // Any certificate error cancels that load instead of proceeding.
                    handler.cancel();// Android默认的处理方式
                }
            });
            // The chrome client handles file choosers and forwards progress to the subclass.
            mWebView.setWebChromeClient(mWebChromeClient);
        }
    }

    /**
     * Replaces the WebView's cookies with those in PersistentCookieStore, each written for url. An
     * empty url returns before anything is cleared. Any cookie the WebView held before, for any
     * site, is removed by removeAllCookie. CookieSyncManager is created first and synced last so
     * older Android versions persist the changes.
     */
    private void setCookie(WebView webView, String url) {

        if (TextUtils.isEmpty(url)) {
            return;
        }
        // Turning off the cache and clearing it forces the next load to hit the network with the
        // new cookies.
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.clearCache(true);
        CookieSyncManager.createInstance(this);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        cookieManager.removeSessionCookie();
        cookieManager.removeAllCookie();
        List<HttpCookie> cookies = PersistentCookieStore.getInstance().getCookies();

        if (!ListUtils.isEmpty(cookies)) {
            for (HttpCookie cookie : cookies) {
                // Each cookie becomes "name=value;domain=D;path=/"; for example name sid and value
                // 42 on a guide URL give "sid=42;domain=.guide.example;path=/".
                StringBuilder sb = new StringBuilder();
                sb.append(String.format(cookie.getName() + "=%s", cookie.getValue()));
                String domain = cookie.getDomain();
                // For URLs on the guide site the domain is widened to the leading-dot form so the
                // cookie is sent to all of its subdomains; otherwise the stored cookie's own
                // domain is used.
                if (url != null && url.contains("guide.example")) {
                    domain = ".guide.example";
                }
                sb.append(String.format(";domain=%s", domain));
                sb.append(String.format(";path=%s", "/"));

                String cookieStr = sb.toString();
                cookieManager.setCookie(url, cookieStr);
            }
        }
        // Flushes the cookie writes above.
        CookieSyncManager.getInstance().sync();
    }

    /**
     * 在打开页面的时候需要带的http请求头
     */
    protected Map<String, String> getExtraHeaders() {
        // Returns null when nobody is logged in, which makes setWebViewData fall back to a plain
        // load. Subclasses may override it to send other headers.
        Map<String, String> extraHeaders = null;
        if(ChufabaApplication.getCurrentUser() != null) {
            extraHeaders = new HashMap<>();
            // Milliseconds; both uses below divide by 1000 to get whole seconds.
            long ts = new Date().getTime();

            // Holder filled from fixed strings and string resources, then read by
            // HttpSecret.getSecret3 below.
            HttpGetSecret secret = new HttpGetSecret();
            secret.setSecret1("SECRET_A");
            secret.setSecret2(ChufabaApplication.getContext().getString(R.string.http_secret3));
            secret.setSecret3("SECRET_A");
            secret.setSecret4("SECRET_B");
            secret.setSecret5("SECRET_C");
            secret.setSecret6(ChufabaApplication.getContext().getString(R.string.http_secret1));
            secret.setSecret7(ChufabaApplication.getContext().getString(R.string.http_secret2));
            secret.setSecret9(ChufabaApplication.getContext().getString(R.string.http_secret5));
            secret.setSecret8(ChufabaApplication.getContext().getString(R.string.http_secret4));
            secret.setSecret10("SECRET_D");
            secret.setSecret11("SECRET_E");
            secret.setSecret12("SECRET_F");
            secret.setSecret13(ChufabaApplication.getContext().getString(R.string.http_secret6));
            secret.setSecret14(ChufabaApplication.getContext().getString(R.string.http_secret7));
            secret.setSecret15(ChufabaApplication.getContext().getString(R.string.http_secret8));
            secret.setSecret16(ChufabaApplication.getContext().getString(R.string.http_secret9));
            secret.setSecret17(ChufabaApplication.getContext().getString(R.string.http_secret10));

            // The format has two placeholders, filled by the auth token and the time in seconds;
            // with token "t" and ts 1500000000123 the text is "t_ld_1500000000".
            String _secret = String.format("%s_ld_%s", ChufabaApplication.getCurrentUser().auth_token, ts / 1000, new HttpSecret().getSecret3(secret));
            String cfb_token = CommonUtils.md5(_secret);
            // Header value is "<main_account>_<seconds>_<md5 of the text above>", for example
            // "7_1500000000_<hash>". %d requires main_account to be an integer type; a non-integer
            // value throws IllegalFormatConversionException.
            extraHeaders.put("CFB_TOKEN", String.format("%d_%d_%s", ChufabaApplication.getCurrentUser().main_account, ts / 1000, cfb_token));
        }
        return extraHeaders;
    }

    /**
     * Receives WebView load progress, 0 to 100, forwarded by the chrome client.
     */
    public abstract void progressChanged(WebView view, int newProgress);

    /**
     * Handles file uploads for both WebView API generations and passes progress on.
     */
    private WebChromeClient mWebChromeClient = new WebChromeClient() {

        /**
         * Tell the client to show a file chooser.
         *
         * @param webView the WebView instance that initiated the request
         * @param filePathCallback invoked with a Uri array of selected files, when the file chooser is dismissed.
         * @param fileChooserParams contains all the parameters of the request
         * @return true if the request was handled or false to use the default handling
         */
        @Override
        public boolean onShowFileChooser(WebView webView,
                                         ValueCallback<Uri[]> filePathCallback,
                                         FileChooserParams fileChooserParams) {
            // WebView waits for an answer on each callback, so a still-pending one is answered
            // with null before it is replaced; otherwise that earlier request would never
            // complete.
            if (mFilePathCallback != null) {
                mFilePathCallback.onReceiveValue(null);
            }
            mFilePathCallback = filePathCallback;
            // The camera option is offered only when an app can take a photo and a target file
            // could be created; if file creation fails the camera intent is dropped and only the
            // gallery remains.
            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
                File photoFile = null;
                try {
                    photoFile = createImageFile();
                    takePictureIntent.putExtra("PhotoPath", mCameraPhotoPath);
                } catch (IOException ex) {
                    Log.e("WebViewSetting", "Unable to create Image File", ex);
                }
                if (photoFile != null) {
                    // Stored so onActivityResult can return this file when the camera replies with
                    // no data intent.
                    mCameraPhotoPath = "file:" + photoFile.getAbsolutePath();
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                            Uri.fromFile(photoFile));
                } else {
                    takePictureIntent = null;
                }
            }

            // Gallery or file picker limited to images that can be opened as streams.
            Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
            contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
            contentSelectionIntent.setType("image/*");

            // The camera intent, when present, is shown next to the picker inside the chooser
            // through EXTRA_INITIAL_INTENTS.
            Intent[] intentArray;
            if (takePictureIntent != null) {
                intentArray = new Intent[]{takePictureIntent};
            } else {
                intentArray = new Intent[0];
            }

            Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
            chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent);
            chooserIntent.putExtra(Intent.EXTRA_TITLE, "Image Chooser");
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);
            // Returning true tells WebView the request is handled and the callback will be
            // answered later from onActivityResult.
            startActivityForResult(chooserIntent, INPUT_FILE_REQUEST_CODE);
            return true;
        }

        // Not part of the public WebChromeClient API: WebView versions before Lollipop look these
        // methods up by signature, one per platform version. All three store the single-Uri
        // callback and ignore acceptType and capture, offering images only. Unlike
        // onShowFileChooser they do not answer an earlier pending callback before replacing it.
        public void openFileChooser(ValueCallback<Uri> uploadMsg) {
            mUploadMessage = uploadMsg;
            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("image/*");
            BaseWebViewActivity.this.startActivityForResult(
                    Intent.createChooser(i, "Image Chooser"),
                    FILECHOOSER_RESULTCODE);
        }

        public void openFileChooser(ValueCallback uploadMsg, String acceptType) {
            mUploadMessage = uploadMsg;
            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("image/*");
            BaseWebViewActivity.this.startActivityForResult(
                    Intent.createChooser(i, "Image Chooser"),
                    FILECHOOSER_RESULTCODE);
        }

        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
            mUploadMessage = uploadMsg;
            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("image/*");
            BaseWebViewActivity.this.startActivityForResult(Intent.createChooser(i,
                    "Image Chooser"), FILECHOOSER_RESULTCODE);
        }

        // The base class leaves progress display to the subclass.
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            progressChanged(view, newProgress);
        }
    };

    /**
     * Creates an empty file named "JPEG_<yyyyMMdd_HHmmss>_<random digits>.jpg" in the shared
     * Pictures folder. The timestamp uses the default locale, and createTempFile adds the random
     * part so two photos in the same second do not collide. IOException reaches the caller, which
     * then leaves out the camera option.
     */
    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES);
        return File.createTempFile(imageFileName, /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */);
    }

    class JsObject {

        @JavascriptInterface
        public void copy_plan(String path) {
            // Toast first, then a GET of the API host plus path under task code 130; onSuccess
            // branch 130 turns the reply into a local plan.
            ToastUtils.showMessage("请稍后");
            HttpTask httpTask = HttpTask.obtain(130, "httpGet", null, taskListener, "https://api.planner.example" + path);
            ChufabaApplication.app.addTask(httpTask);
        }

        @JavascriptInterface
        public void journal(final String url) {
            if (!StringUtils2.isBlank(url)) {
                Handler mainHandler = new Handler(Looper.getMainLooper());

                mainHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        startActivity(new Intent(BaseWebViewActivity.this, JournalDetailActivity.class).putExtra("journal_url", url));
                    }
                });
            }
        }

        @JavascriptInterface
        public void route(final String url) {
            // The item is built before the blank check but only sent when the URL is not blank.
            final DiscoveryItemVO itemVO = new DiscoveryItemVO();
            itemVO.url = url;
            if (!StringUtils2.isBlank(url)) {
                Handler mainHandler = new Handler(Looper.getMainLooper());
                mainHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        startActivity(new Intent(BaseWebViewActivity.this, RoutesDetailActivity.class).putExtra("find_item", itemVO));
                    }
                });
            }
        }

        @JavascriptInterface
        public void theme(final String url) {
            // Same as route() but opens the themes detail screen.
            final DiscoveryItemVO itemVO = new DiscoveryItemVO();
            itemVO.url = url;
            if (!StringUtils2.isBlank(url)) {
                Handler mainHandler = new Handler(Looper.getMainLooper());
                mainHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        startActivity(new Intent(BaseWebViewActivity.this, ThemesDetailActivity.class).putExtra("find_item", itemVO));
                    }
                });
            }
        }

        @JavascriptInterface
        public void topic(final String url) {
            if (!StringUtils2.isBlank(url)) {
                Handler mainHandler = new Handler(Looper.getMainLooper());
                mainHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        startActivity(new Intent(BaseWebViewActivity.this, TopicDetailActivity.class).putExtra(TopicDetailActivity.EXTRA_TOPIC_URL, url));
                    }
                });
            }
        }

        @JavascriptInterface
        public void location(final String url) {

            if (!StringUtils2.isBlank(url)) {
                Handler mainHandler = new Handler(Looper.getMainLooper());
                mainHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        startActivity(new Intent(BaseWebViewActivity.this, LocationDetailActivity.class).putExtra("location_id", url));
                    }
                });
            }
        }

        @JavascriptInterface
        public void share(final int type, String text, final String url, final String imageUrl, final String title, final int platform) {

            BaseWebViewActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // initSDK runs on every share call before a platform is fetched.
                    ShareSDK.initSDK(BaseWebViewActivity.this);
                    switch (platform) {
                        case 1: //新浪微博
                            Platform.ShareParams sp = new SinaWeibo.ShareParams();
                            // Weibo gets one text field: the page text, the fixed app tag and the
                            // URL joined together.
                            sp.setText(text + "@Planner-旅行计划 " + url);
                            sp.setImageUrl(imageUrl);
                            Platform wb = ShareSDK.getPlatform(SinaWeibo.NAME);
                            wb.setPlatformActionListener(mShareCallback);
                            wb.share(sp);
                            break;
                        case 2: //微信朋友圈
                            Platform.ShareParams wcShare = new WechatMoments.ShareParams();
                            wcShare.setShareType(Platform.SHARE_WEBPAGE);
                            wcShare.setUrl(url);
                            wcShare.setTitle(title);
                            wcShare.setText(text);
                            wcShare.setImageUrl(imageUrl);
                            Platform wm = ShareSDK.getPlatform(WechatMoments.NAME);
                            wm.setPlatformActionListener(mShareCallback);
                            wm.share(wcShare);
                            break;
                        default: //除微信微博以外的平台，手动选择
                            // The chosen values are kept in the share fields and copied into the
                            // reused dialog; URL, site URL and title URL all get the same link.
                            if (null == mRepostDialog) {
                                mRepostDialog = new RepostDialog(BaseWebViewActivity.this);
                            }
                            mSharedTitle = title;
                            mSharedText = text;
                            mSharedImageUrl = imageUrl;
                            mSharedUrl = url;
                            mRepostDialog.setText(mSharedText);
                            mRepostDialog.setResourceType(ResourceType.valueOf(type));
                            mRepostDialog.setTitle(mSharedTitle);
                            mRepostDialog.setUrl(mSharedUrl);
                            mRepostDialog.setSiteUrl(mSharedUrl);
                            mRepostDialog.setTitleUrl(mSharedUrl);
                            mRepostDialog.setImageUrl(mSharedImageUrl);
                            mRepostDialog.setCallback(mShareCallback);
                            mRepostDialog.show();
                            break;
                    }

                }
            });
        }

        @JavascriptInterface
        public void like(int type, String url, int operate) {
            if (ChufabaApplication.getCurrentUser() == null) {
                Handler mainHandler = new Handler(Looper.getMainLooper());
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        showLoginDialog(mLoginCallBack);
                    }
                });
            } else {
                if (operate == 0) {
                    unlike(url);
                } else {
                    handleLike(url);
                }
            }
        }

        /**
         * 发表评论
         *
         * @param type        1.路线攻略(route) 2.当季精选(themes) 3.旅行指南(journal) 6.攻略评论(likes)
         * @param url         资源地址
         * @param operaDetail 0.去详情 大于0.去评论列表
         **/
        @JavascriptInterface
        public void comment(int type, String url, int operaDetail, int count) {
            LogUtils.debug("TAG", "comment");
            detail(type, url, operaDetail > 0, count);
        }

        @JavascriptInterface
        public void user(final int userId) {
            if (userId > 0) {
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(BaseWebViewActivity.this, ProfileActivity.class);
                        intent.putExtra(ProfileActivity.EXTRA_UID, userId);
                        BaseWebViewActivity.this.startActivity(intent);
                    }
                });
            }
        }

        @JavascriptInterface
        public void login() {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    showLoginDialog(mLoginCallBack);
                }
            });
        }

        @JavascriptInterface
        public void chat(String to_user_id, String tn) {
            if (ChufabaApplication.getCurrentUser() == null) {
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        showLoginDialog(mLoginCallBack);
                    }
                });
            } else {
                User user = ChufabaApplication.getCurrentUser();
                Intent it = new Intent(BaseWebViewActivity.this, ChatActivity.class);
                String ta = user.getAvatar();
                it.putExtra("to_user_id", to_user_id);
                it.putExtra("tn", tn);
                it.putExtra("ta", ta);

                startActivity(it);
            }
        }

        @JavascriptInterface
        public void webview(final String url) {
            if (!StringUtils2.isBlank(url)) {
                Handler mainHandler = new Handler(Looper.getMainLooper());
                mainHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        Intent it = new Intent(BaseWebViewActivity.this, WebViewActivity.class);
                        it.putExtra(WebViewActivity.EXTRA_URL, ApiUrls.webHost + url);
                        startActivity(it);
                    }
                });
            }
        }

        @JavascriptInterface
        public void posts_new(final String url) {
            if (!StringUtils2.isBlank(url)) {
                Handler mainHandler = new Handler(Looper.getMainLooper());
                mainHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        EventVO event = new EventVO();
                        event.eventUrl = url;
                        startActivity(new Intent(BaseWebViewActivity.this, FindEventCommentActivity.class).putExtra("find_event_vo_object", event));
                    }
                });
            }
        }

        @JavascriptInterface
        public void web_comments(final String url) {
            if (!StringUtils2.isBlank(url)) {
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(BaseWebViewActivity.this, CommentAllActivity.class);
                        intent.putExtra("comment_url", url);
                        startActivity(intent);
                    }
                });

            }
        }

        @JavascriptInterface
        public void download() {
            LogUtils.warn("update >", " updates");
            if (NetworkUtils.isWifiConnected()) {
                Intent downloadIntent = new Intent(BaseWebViewActivity.this, DownloadService.class);
                downloadIntent.putExtra(DownloadService.EXTRA_DOWNLOAD_URL, "http://assets.planner.example/app/Update/planner.apk");
                downloadIntent.putExtra(DownloadService.EXTRA_DEFAULT_NAME, "Planner_default.apk");
                startService(downloadIntent);
            } else {
                // The page's script calls in on WebView's own thread, and a dialog needs the main one.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        CommonDialog2 dialog = new CommonDialog2(BaseWebViewActivity.this);
                        dialog.setTitleText("提示");
                        dialog.setMessage("您当前在非WIFI网络环境下，是否确定下载？");
                        dialog.setConfirmText("下载");
                        dialog.setCancelText("以后再说");
                        dialog.setConfirmListener(new CommonDialog2.OnDialogButtonClickListener() {
                            @Override
                            public void onClick(Object data) {
                                Intent downloadIntent = new Intent(BaseWebViewActivity.this, DownloadService.class);
                                downloadIntent.putExtra(DownloadService.EXTRA_DOWNLOAD_URL, "http://assets.planner.example/app/Update/planner.apk");
                                downloadIntent.putExtra(DownloadService.EXTRA_DEFAULT_NAME, "Planner_default.apk");
                                startService(downloadIntent);
                            }
                        });
                        dialog.show();
                    }
                });
            }
        }

        @JavascriptInterface
        public void copy_journal(final String urlSub) {
            final String url = ApiUrls.apiHost + urlSub + ".json";
            if (url.contains("/routes/")) {
                getPlanDetail(url, true);
            } else {
                getPlanDetail(url, false);
            }
        }

        @JavascriptInterface
        public void products(final String product_id, final String vendor) {
            String url = "https://api.planner.example/v2/products/search_by_id?vendor=" + vendor + "&product_id=" + product_id;
            final HttpTask httpTask = HttpTask.obtain(120, "httpGet", String.class, taskListener, url);
            ChufabaApplication.app.addTask(httpTask);
        }

        @JavascriptInterface
        public void products_list(final String location) {
            if (!StringUtils2.isBlank(location)) {
                Handler mainHandler = new Handler(Looper.getMainLooper());
                mainHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        Intent i = new Intent(BaseWebViewActivity.this, ProductActivity.class);
                        i.putExtra("address", location);
                        startActivity(i);
                    }
                });
            }
        }

        @JavascriptInterface
        public void chufabaAlipay(final String id, final String goods_id, final String ticket) {
            channel = PAY_CHANNEL_ALI;
            pay(id, goods_id, ticket);
        }

        @JavascriptInterface
        public void chufabaWXpay(final String id, final String goods_id, final String ticket) {
            channel = PAY_CHANNEL_WX;
            pay(id, goods_id, ticket);
        }

        @JavascriptInterface
        public void gotoRoute(String json) {
            GsonBuilder gsonb = new GsonBuilder();
            Gson gson = gsonb.create();
            IdBean id = gson.fromJson(json, IdBean.class);
            if (null != id) {
                WebViewActivity.start(BaseWebViewActivity.this, id.route_name, id.route_url);
            }
        }

        @JavascriptInterface
        public void gotoInvite(String json) {
            GsonBuilder gsonb = new GsonBuilder();
            Gson gson = gsonb.create();
            IdBean id = gson.fromJson(json, IdBean.class);
            if (null != id) {
                SelectDestinationActivity.enter(BaseWebViewActivity.this, id.id, null);
            }
        }

        @JavascriptInterface
        public void gotoCityMade(String json) {
            if (TextUtils.isEmpty(json)) {
                startActivity(new Intent(BaseWebViewActivity.this, SelectDestinationActivity.class));
            } else {
                try {
                    GsonBuilder gsonb = new GsonBuilder();
                    Gson gson = gsonb.create();
                    CityBean data = gson.fromJson(json, CityBean.class);
                    if (data != null) {
                        List<CityItemBean> datas = new GsonBuilder().create().fromJson(data.places, new TypeToken<List<CityItemBean>>() {
                        }.getType());
                        if (!ListUtils.isEmpty(datas)) {
                            DestinationBean destinationBean = new DestinationBean();
                            destinationBean.data = new ArrayList<>();
                            for (CityItemBean cityItemBean : datas) {
                                // The int id is turned into a string for DestinationItemBean.
                                DestinationBean.DestinationItemBean destinationItemBean = new DestinationBean.DestinationItemBean("" + cityItemBean.place_id,
                                        cityItemBean.place_name_cn);
                                destinationBean.data.add(destinationItemBean);
                            }

                            if (!TextUtils.isEmpty(data.route_info)) {
                                Gson gson2 = new GsonBuilder().create();
                                // route_info is optional; without it the destination bean's
                                // routeInfo stays unset.
                                destinationBean.routeInfo = gson2.fromJson(data.route_info, HomeDataBean.RouteInfoBean.class);
                            }

                            CalendarActivity.enter(BaseWebViewActivity.this, destinationBean);
                        } else {
                            startActivity(new Intent(BaseWebViewActivity.this, SelectDestinationActivity.class));
                        }
                    } else {
                        startActivity(new Intent(BaseWebViewActivity.this, SelectDestinationActivity.class));
                    }
                } catch (Exception e) {
                    e.printStackTrace(System.out);
                }
            }
        }

        @JavascriptInterface
        public void evokeXcx(String json) {
            if (!TextUtils.isEmpty(json)) {
                GsonBuilder gsonb = new GsonBuilder();
                Gson gson = gsonb.create();
                MiniProgramBean data = gson.fromJson(json, MiniProgramBean.class);
                if (data != null)
                    MiniProgramShareActivity.Companion.enter(BaseWebViewActivity.this,
                            data.xcxId, data.path, data.title, data.image);
            }
        }
    }

    /**
     * Gson fills these by matching JSON keys to field names, so the field names must stay as the
     * page sends them.
     */
    public static class MiniProgramBean implements Serializable {
        public String title;
        public String image;
        public String path;
        public String xcxId;
    }

    public static class CityBean implements Serializable {
        /**
         * Both fields hold JSON text, not objects; gotoCityMade parses each again.
         */
        public String places;
        public String route_info;
    }

    /**
     * One entry of the places list.
     */
    public static class CityItemBean implements Serializable {
        public int place_id;
        public String place_name_cn;
    }

    /**
     * JSON shape shared by gotoRoute and gotoInvite, filled by Gson from field names.
     */
    public class IdBean implements Serializable {
        public String id;
        public String route_name;
        public String route_desc;
        public String route_icon;
        public String route_url;
        public String service_type;

        public String hash;
    }

    /**
     * Without a login the login dialog is shown and nothing is fetched. Otherwise the JSON is
     * fetched as a String under code 110 for routes or 100 for journals, matching onSuccess.
     */
    private void getPlanDetail(final String url, final boolean isRoute) {
        if (ChufabaApplication.getCurrentUser() == null) {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    showLoginDialog(mLoginCallBack);
                }
            });
        } else {
            ToastUtils.showMessage("请稍后");
            HttpTask httpTask;
            if (isRoute) {
                httpTask = HttpTask.obtain(110, "httpGet", String.class, taskListener, url);
            } else {
                httpTask = HttpTask.obtain(100, "httpGet", String.class, taskListener, url);
            }
            ChufabaApplication.app.addTask(httpTask);
        }
    }

    @Override
    public void onSuccess(BaseTask task, Object o) {
        super.onSuccess(task, o);
        // Journal copy: the JSON becomes a plan owned by the current user, marked unread, then its
        // detail screen opens. A JSONException goes to onFail, which shows the copy-failed
        // message.
        if (task.code == 100) {
            try {
                JSONObject itemObject = new JSONObject(o.toString());
                JournalVO journalVO = JsonParser.parseJournal(itemObject);
                PlanService planService = new PlanService();
                final Plan plan = planService.create(journalVO, ChufabaApplication.getCurrentUser());
                ChufabaApplication.addUserUnReadPlan(plan.uuid);
                ToastUtils.showMessage("复制成功");
                startPlanDetail(plan);
            } catch (JSONException e) {
                e.printStackTrace();
                onFail(task, e);
            }
        } else if (task.code == 110) {
            try {
                JSONObject itemObject = new JSONObject(o.toString());
                RouteVO routeVO = JsonParser.parseRoute(itemObject);
                PlanService planService = new PlanService();
                final Plan plan = planService.create(routeVO);
                ImageUtils.downloadImage(routeVO.background_image, new ImageUtils.LoadCallback() {
                    @Override
                    public void onSuccess(Object path, Bitmap bitmap) {
                        if (path != null) {
                            String[] contents = (String[]) path;
                            if (ImageUtils.UserImage.saveUserImage(bitmap, contents[1], false) != null) {
                                SyncTaskManager.getInstance().addTask(3, contents[0], contents[1]);
                            }
                            startPlanDetail(plan);
                        }
                    }

                    @Override
                    public void onFail(Object o) {
                        startPlanDetail(plan);
                    }
                }, new String[]{plan.uuid, FileUtils.newImageFileName(routeVO.background_image)});
                // These run right after the download starts, so the toast can appear before the
                // detail screen opens.
                ChufabaApplication.addUserUnReadPlan(plan.uuid);
                ToastUtils.showMessage("复制成功");
            } catch (JSONException e) {
                e.printStackTrace();
                onFail(task, e);
            }
        }else if (task.code == 120){
            try {
                JSONObject rootJson = new JSONObject(o.toString());
                if (rootJson.optString("status").equals("ok")) {
                    JSONObject object = rootJson.optJSONObject("data");
                    Product productVO = JsonParser.parseProductSummary(object);
                    Intent it = new Intent(BaseWebViewActivity.this, ProductDetailAcrivity.class);
                    it.putExtra(ProductDetailAcrivity.EXTRA_PRODUCT, productVO);
                    startActivity(it);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }else if (task.code == 130){
            LogUtils.warn("copy_plan", o.toString());
            try {
                JSONObject rootJson = new JSONObject(o.toString());
                if (rootJson.optInt("status", 0) == 1){
                    PlanService planService = new PlanService();
                    JSONObject planJSON = rootJson.optJSONObject("plan");
                    planJSON.remove("id");
                    planJSON.put("uuid", UUID.randomUUID().toString());
                    // With a user, the "owener" and user_id fields are set to the current user;
                    // without one user_id is removed.
                    if (ChufabaApplication.getCurrentUser() != null){
                        planJSON.put("owener",  ChufabaApplication.getCurrentUser().name);
                        planJSON.put("user_id",  ChufabaApplication.getCurrentUser().main_account);
                    }else {
                        planJSON.remove("user_id");
                    }

                    JSONArray itinerarys = planJSON.optJSONArray("itinerary");
                    // itinerary is an array of days, each an array of lines; two days of 3 and 1
                    // lines get 4 new line uuids plus one plan uuid.
                    for (int i = 0; i < itinerarys.length(); i++){
                        JSONArray lines = itinerarys.optJSONArray(i);
                        if (lines != null){
                            for (int j =0; j < lines.length(); j++){
                                JSONObject line = lines.optJSONObject(j);
                                line.remove("id");
                                line.put("uuid", UUID.randomUUID().toString());
                                lines.put(j, line);
                            }
                        }
                        itinerarys.put(i, lines);
                    }
                    planJSON.put("itinerary", itinerarys);
                    // Account 0 is used when nobody is logged in.
                    final Plan plan = planService.applyCreatedPlan(planJSON, ChufabaApplication.getCurrentUser() != null ? ChufabaApplication.getCurrentUser().main_account : 0);
                    // A CREATE change log entry with the current revision records the new plan for
                    // sync. planJSON is the same object held inside rootJson, so the logged
                    // attributes include the new uuids.
                    ChangeLog log = new ChangeLog();
                    log.changeType = ChangedType.CREATE.value();
                    log.uniqueId = plan.uuid;
                    log.attributes = rootJson.toString();
                    log.entity = ChangedEntity.PLAN.value();
                    log.revision = ChufabaApplication.getCurrentRevision();
                    ChangeLogService changeLogService = new ChangeLogService();
                    changeLogService.create(log);
                    ToastUtils.showMessage("复制成功！");

                    // Asks whether to open the copy now; "later" only closes the dialog.
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle("已成功复制行程").setPositiveButton("去看看", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            Intent intent = new Intent(BaseWebViewActivity.this, PlanDetailActivity.class);
                            intent.putExtra("plan_id", plan.id);
                            intent.putExtra("plan_entity", plan);
                            startActivity(intent);

                        }
                    }).setNegativeButton("稍后", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();

                        }
                    }).create().show();
                }
            } catch (Exception e) {
                // Any failure in this branch, including a missing plan or itinerary array, is
                // reported through onFail.
                e.printStackTrace();
                onFail(task, e);
            }
        }
    }

    @Override
    public void onFail(BaseTask task, Exception exception) {
        super.onFail(task, exception);
        ToastUtils.showMessage("复制行程失败");
    }

    /**
     * Sends both the plan id and the whole plan object to the detail screen.
     */
    private void startPlanDetail(Plan plan) {
        Intent intent = new Intent(this, PlanDetailActivity.class);
        intent.putExtra("plan_id", plan.id);
        intent.putExtra("plan_entity", plan);
        startActivity(intent);
    }

    /**
     * Share values kept from the last dialog share; the defaults apply before the first one.
     */
    private String mSharedText;
    private String mSharedUrl;
    private String mSharedImageUrl = "http://assets.planner.example/share/logo.png";
    private String mSharedTitle = "活动";


    /**
     * ShareSDK outcome listener. Each outcome is posted to the main looper, shows a toast, closes
     * the repost dialog if any, and then calls share_fail, share_success or share_cancel on the
     * page's ChufabaJsAgent.
     */
    PlatformActionListener mShareCallback = new PlatformActionListener() {

        @Override
        public void onError(Platform arg0, int arg1, Throwable arg2) {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    ToastUtils.showMessage("分享失败");
                    if (mRepostDialog != null)
                        mRepostDialog.dismiss();
                    if (mWebView != null)
                        mWebView.post(new Runnable() {
                            @Override
                            public void run() {
                                mWebView.loadUrl("javascript:ChufabaJsAgent.share_fail()");
                            }
                        });
                }
            });
        }

        @Override
        public void onComplete(Platform arg0, int arg1, HashMap<String, Object> arg2) {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    ToastUtils.showMessage("已分享");
                    if (mRepostDialog != null)
                        mRepostDialog.dismiss();

                    if (mWebView != null)
                        mWebView.post(new Runnable() {
                            @Override
                            public void run() {
                                mWebView.loadUrl("javascript:ChufabaJsAgent.share_success()");
                            }
                        });
                }
            });
        }

        @Override
        public void onCancel(Platform arg0, int arg1) {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    ToastUtils.showMessage("分享取消");
                    if (mRepostDialog != null)
                        mRepostDialog.dismiss();
                    if (mWebView != null)
                        mWebView.post(new Runnable() {
                            @Override
                            public void run() {
                                mWebView.loadUrl("javascript:ChufabaJsAgent.share_cancel()");
                            }
                        });
                }
            });
        }
    };

    /**
     * Only success acts, by calling refreshData so a subclass can reload once the user is logged
     * in.
     */
    private LoginDialog.LoginCallback mLoginCallBack = new LoginDialog.LoginCallback() {
        @Override
        public void start(Object data) {
        }

        @Override
        public void success(Object data) {
            refreshData();
        }

        @Override
        public void cancel(Object data) {
        }
    };

    /**
     * Empty hook; subclasses override it to refresh after login.
     */
    public void refreshData() {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == FILECHOOSER_RESULTCODE) {
            // No pending legacy callback, nothing to answer; the method returns without calling
            // the parent.
            if (null == mUploadMessage)
                return;
            Uri result;
            // Cancel or no data gives null, which still has to be delivered.
            if (intent == null || resultCode != RESULT_OK) {
                result = null;
            } else {
                result = intent.getData();
            }
            if (result != null) {
                // A content URI is turned into a file URI when its path can be resolved; otherwise
                // the original URI is kept.
                String path = UriPathResolver.resolvePath(BaseWebViewActivity.this, result);
                if (!StringUtils2.isBlank(path)) {
                    result = Uri.parse("file:///" + path);
                }
            }

            mUploadMessage.onReceiveValue(result);
            // Cleared so the next chooser starts without a stale callback.
            mUploadMessage = null;
        } else if (requestCode == INPUT_FILE_REQUEST_CODE && mFilePathCallback != null) {
            Uri[] results = null;

            // Check that the response is a good one
            if (resultCode == RESULT_OK) {
                // An OK result with no intent means the camera wrote to the EXTRA_OUTPUT file, so
                // the stored photo path is returned.
                if (intent == null) {
                    // If there is not data, then we may have taken a photo
                    if (mCameraPhotoPath != null) {
                        LogUtils.debug("camera_photo_path", mCameraPhotoPath);
                        results = new Uri[]{Uri.parse(mCameraPhotoPath)};
                    }
                } else {
                    String dataString = intent.getDataString();
                    LogUtils.debug("camera_dataString", dataString);
                    if (dataString != null) {
                        results = new Uri[]{Uri.parse(dataString)};
                    }
                }
            }
            // results stays null on cancel or when nothing could be read.
            mFilePathCallback.onReceiveValue(results);
            mFilePathCallback = null;
        } else if (requestCode == REQUEST_CODE_COMMENT_CHANGE_COUNT) {
            if (intent != null) {
                // A missing count becomes -1 and is passed to the page as is.
                int commentCount = intent.getIntExtra(EXTRA_COMMENT_COUNT, -1);
                String commentUrl = intent.getStringExtra(EXTRA_WEB_URL);
                commentJSCallbackInvoke(commentUrl, commentCount);
            }
        } else if (requestCode == REQUEST_CODE_POI_COMMENT_CHANGE) {
            if (intent != null) {
                int commentCount = intent.getIntExtra(EXTRA_COMMENT_COUNT, -1);
                int likesCount = intent.getIntExtra(EXTRA_COMMENT_LIKES_COUNT, -1);
                int liked = intent.getIntExtra(EXTRA_COMMENT_LIKED, -1);
                String commentUrl = intent.getStringExtra(EXTRA_WEB_URL);
                // Argument order is likes, comments, liked; missing values arrive as -1.
                commentJSCallbackInvoke(commentUrl, likesCount, commentCount,liked);
            }
        }else if (requestCode == REQUEST_CODE_PAYMENT) {
            if (resultCode == RESULT_OK) {
                String result = intent.getExtras().getString("pay_result");
                String errorMsg = intent.getExtras().getString("error_msg");
                String extraMsg = intent.getExtras().getString("extra_msg");
                if ("success".equals(result)) {
                    PayResultActivity.enter(BaseWebViewActivity.this);
                    mWebView.reload();
                }else{
                    new PayResultDialog(BaseWebViewActivity.this).show();
                }
                Log.e("==========customPay==", result + "=======" + errorMsg + "==========" + extraMsg);
            }else{
                new PayResultDialog(BaseWebViewActivity.this).show();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    /**
     * Caller must have checked for a logged-in user, as like() does, because the auth token is
     * read directly. On success with a count of 0 or more the page gets like_result(1, url, count)
     * on the view's thread; failures are silent.
     */
    protected void handleLike(final String url) {
        LikeRequests.like(this, url,
                ChufabaApplication.getCurrentUser().auth_token,
                new ResultCallback<Integer>() {
                    @Override
                    public void onFailure(int statusCode, Throwable error) {
                    }

                    @Override
                    public void onSuccess(int statusCode, Integer likesCount) {
                        if (mWebView != null && likesCount != null && likesCount >= 0) {
                            mWebView.post(new Runnable() {
                                @Override
                                public void run() {
                                    // The URL is placed inside single quotes in the script, so it
                                    // must not contain a quote.
                                    mWebView.loadUrl("javascript:ChufabaJsAgent.like_result(1,'" + url + "'," + String.valueOf(likesCount) + ")");
                                }
                            });
                        }
                    }
                });
    }

    /**
     * Same as handleLike with 0 as the first like_result argument.
     */
    protected void unlike(final String commentUrl) {
        LikeRequests.unlike(this, commentUrl,
                ChufabaApplication.getCurrentUser().auth_token,
                new ResultCallback<Integer>() {
                    @Override
                    public void onFailure(int statusCode, Throwable error) {
                    }

                    @Override
                    public void onSuccess(int statusCode, Integer likesCount) {
                        if (mWebView != null && likesCount != null && likesCount >= 0) {
                            mWebView.post(new Runnable() {
                                @Override
                                public void run() {
                                    mWebView.loadUrl("javascript:ChufabaJsAgent.like_result(0,'" + commentUrl + "'," + String.valueOf(likesCount) + ")");
                                }
                            });
                        }

                    }
                });
    }

    /**
     * Types 1, 2 and 3 open their detail screen (result 84) when operaDetail is false and the
     * comment list with the count (result 83) when true. Type 6 always opens the impression
     * screen, with operaDetail as the add-comment flag. Other types do nothing.
     */
    public void detail(final int type, final String url, boolean operaDetail, int count) {
        switch (type) {
            case 1: //路线评论
                if (!operaDetail) {
                    Intent intent = new Intent(this, RoutesDetailActivity.class);
                    FindItemVO find_item = new FindItemVO();
                    find_item.url = url;
                    intent.putExtra("find_item", find_item);
                    startActivityForResult(intent, REQUEST_CODE_POI_COMMENT_CHANGE);
                } else {
                    Intent intent = new Intent(this, CommentAllActivity.class);
                    intent.putExtra("comment_url", url);
                    intent.putExtra(EXTRA_COMMENT_COUNT, count);
                    startActivityForResult(intent, REQUEST_CODE_COMMENT_CHANGE_COUNT);
                }
                break;
            case 2: //主题评论
                if (!operaDetail) {
                    Intent intent = new Intent(this, ThemesDetailActivity.class);
                    FindItemVO find_item = new FindItemVO();
                    find_item.url = url;
                    intent.putExtra("find_item", find_item);
                    startActivityForResult(intent, REQUEST_CODE_POI_COMMENT_CHANGE);
                } else {
                    Intent intent = new Intent(this, CommentAllActivity.class);
                    intent.putExtra("comment_url", url);
                    intent.putExtra(EXTRA_COMMENT_COUNT, count);
                    startActivityForResult(intent, REQUEST_CODE_COMMENT_CHANGE_COUNT);
                }
                break;
            case 3: //游记评论
                if (!operaDetail) {
                    Intent intent = new Intent(this, JournalDetailActivity.class);
                    intent.putExtra("journal_url", url);
                    startActivityForResult(intent, REQUEST_CODE_POI_COMMENT_CHANGE);
                } else {
                    Intent intent = new Intent(this, CommentAllActivity.class);
                    intent.putExtra("comment_url", url);
                    intent.putExtra(EXTRA_COMMENT_COUNT, count);
                    startActivityForResult(intent, REQUEST_CODE_COMMENT_CHANGE_COUNT);
                }
                break;
            case 6: //攻略评论
                Intent intent = new Intent(this, ImpressionDetailActivity.class);
                intent.putExtra(PcCommentActivity.EXTRA_COMMENT_URL, url);
                intent.putExtra(PcCommentActivity.EXTRA_ADD_COMMENT, operaDetail);
                startActivityForResult(intent, REQUEST_CODE_POI_COMMENT_CHANGE);
                break;
            default:
                break;
        }
    }

    /**
     * Comment-count only; likes and liked go to the page as -1.
     */
    private void commentJSCallbackInvoke(String url, int count) {
        commentJSCallbackInvoke(url, -1, count, -1);
    }

    /**
     * Example: url "u", likes -1, comments 5, liked -1 gives
     * "javascript:ChufabaJsAgent.comment_result('u',-1,5,-1)". A blank URL sends nothing.
     */
    private void commentJSCallbackInvoke(String url, int likes_count, int comments_count, int liked) {
        if (mWebView != null && !StringUtils2.isBlank(url)) {
            mWebView.loadUrl("javascript:ChufabaJsAgent.comment_result('" + url + "'," + likes_count
                    + "," + comments_count + "," + liked + ")");
        }
    }

    /**
     * Reads a payment result string of "key={value}" segments joined by ";" into three fields; an
     * empty string leaves all of them null.
     */
    public class PayResultBean {
        public String resultStatus;
        public String result;
        public String memo;

        public PayResultBean(String obj) {

            if (!TextUtils.isEmpty(obj)) {
                String[] content = obj.split(";");
                for (String str : content) {
                    if (str.startsWith("resultStatus")) {
                        resultStatus = gatValue(str, "resultStatus");
                    }
                    if (str.startsWith("result")) {
                        result = gatValue(str, "result");
                    }
                    if (str.startsWith("memo")) {
                        memo = gatValue(str, "memo");
                    }
                }
            }
        }

        /**
         * Takes the text after "key={" up to the last "}" in the segment; "memo={ok}" gives "ok"
         * and "resultStatus={9000}" gives "9000".
         */
        private String gatValue(String content, String key) {
            String prefix = key + "={";
            return content.substring(content.indexOf(prefix) + prefix.length(),
                    content.lastIndexOf("}"));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    private WXAPIFactory wxApi;
    /**
     * Request code for the payment activity started with startActivityForResult; onActivityResult
     * reads pay_result, error_msg and extra_msg for it.
     */
    private final int REQUEST_CODE_PAYMENT = 89;

    /**
     * Posts the order to pay/customorder, choosing referer and paychannel by channel. A reply with
     * code 1 and data is paid through Alipay's PayTask or the WeChat SDK. A null reply, another
     * code or an error does nothing.
     */
    public void pay(final String id, final String goods_id, final String ticket) {
        ZnmHttpQuery<PayBean> httpQuery = new ZnmHttpQuery<PayBean>(BaseWebViewActivity.this, PayBean.class, new BaseHttpQuery.OnQueryFinishListener<PayBean>() {
            @Override
            public void onFinish(final PayBean payBean) {
                if (payBean == null) return;
                if (payBean.code == 1 && payBean.data != null) {
                    if (channel == PAY_CHANNEL_ALI) {
                        // PayTask.pay blocks until the user finishes, so it runs on its own thread
                        // and sends its result string to handler as message 0.
                        Thread payThread = new Thread(new Runnable() {
                            @Override
                            public void run() {

                                try {
                                    PayTask alipay = new PayTask(BaseWebViewActivity.this);
                                    String result = alipay.pay(payBean.data.requestStr);

                                    Message msg = Message.obtain();
                                    msg.what = 0;
                                    msg.obj = result;
                                    handler.sendMessage(msg);
                                } catch (Exception e) {
                                    e.printStackTrace(System.out);
                                }
                            }
                        });
                        payThread.start();
                    } else {
                        PayReq req = new PayReq();
                        req.appId = payBean.data.appid;
                        req.nonceStr = payBean.data.noncestr;
                        req.packageValue = payBean.data.packageName;
                        req.partnerId = payBean.data.partnerid;
                        req.prepayId = payBean.data.prepayid;
                        req.sign = payBean.data.sign;
                        req.timeStamp = payBean.data.timestamp;
                        req.extData = id; // id即为orderId
                        // The reply's app id is stored on the application object and registered
                        // before the request is sent.
                        ChufabaApplication.WX_APP_ID = payBean.data.appid;
                        IWXAPI wxApi = WXAPIFactory.createWXAPI(BaseWebViewActivity.this, null);
                        wxApi.registerApp(payBean.data.appid);
                        // sendReq returns false when the request cannot be handed to WeChat, which
                        // the message treats as WeChat not installed.
                        if (!wxApi.sendReq(req)) {
                            ToastUtils.showMessage("亲！您好像还没有安装微信哦^-^");
                        }
                    }
                }
            }

            @Override
            public void onError(int statusCode, String errorMsg) {

            }
        });

        // Order id, goods id and ticket come straight from the page call.
        Map<String, String> params = new HashMap<>();
        params.put("id", id);
        params.put("goods_id", goods_id);
        params.put("ticket", ticket);

        if (channel == PAY_CHANNEL_ALI) {
            params.put("referer", "alipay");
            params.put("paychannel", "alipay");
        } else {
            params.put("referer", "weixin");
            params.put("paychannel", "cfbweixin");
        }

        httpQuery.doPostQuery(ServerConfig.urlWithSuffix("pay/customorder"), params);
    }

    /**
     * HTTP-task variant of the order request under code 123, with the same parameters as pay().
     */
    private void payByZfb(final String id, final String goods_id, final String ticket) {
        HttpTask httpTask = new HttpTask(123, "httpPost", String.class, new TaskListener() {
            @Override
            public void onStart(BaseTask task) {

            }

            @Override
            public void onComplate(BaseTask task, Exception e, Object o) {

            }

            @Override
            public void onSuccess(BaseTask task, Object o) {
                String requestData = (String) o;
                if (!TextUtils.isEmpty(requestData)) {
                    try {
                        // The reply's data field is read as a raw value.
                        final Object object = new JSONObject(requestData).get("data");
                        if (channel == PAY_CHANNEL_ALI) {
                            Thread payThread = new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    PayTask alipay = new PayTask(BaseWebViewActivity.this);
                                    String result = alipay.pay(((AlipayDataBean) object).requestStr);
                                    Message msg = Message.obtain();
                                    msg.what = 0;
                                    msg.obj = result;
                                    handler.sendMessage(msg);
                                }
                            });
                        } else {
                            // The WeChat branch starts the app's own pay entry activity with the
                            // data as JSON text; its reply comes back as REQUEST_CODE_PAYMENT.
                            Intent intent = new Intent();
                            String packageName = getPackageName();
                            ComponentName componentName = new ComponentName(packageName, packageName + ".wxapi.WXPayEntryActivity");
                            intent.setComponent(componentName);
                            intent.putExtra("com.pingplusplus.android.PaymentActivity.CHARGE", object.toString());
                            startActivityForResult(intent, REQUEST_CODE_PAYMENT);
                        }
                    } catch (Exception e) {
                        e.printStackTrace(System.out);
                    }
                }
            }

            public void onFail(BaseTask task, Exception e) {

            }
        }, "https://api.guide.example/v3/pay/customorder");
        httpTask.setCancelled(true);
        httpTask.model = BaseTask.HTTPMODEL.String;
        httpTask.putParam("goods_id", goods_id);
        httpTask.putParam("id", id);
        httpTask.putParam("ticket", ticket);
        if (channel == PAY_CHANNEL_ALI) {
            httpTask.putParam("referer", "alipay");
            httpTask.putParam("paychannel", "alipay");
        } else {
            httpTask.putParam("referer", "weixin");
            httpTask.putParam("paychannel", "cfbweixin");
        }

        ChufabaApplication.app.addTask(httpTask);
    }

    /**
     * Created when the activity is built on the main thread, so it runs on the main looper; the
     * Alipay thread uses it to get back to the UI.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                PayResultBean payResult = new PayResultBean((String) msg.obj);
                // Status "9000" is treated as success: the result screen opens and the page
                // reloads; any other status shows the failure dialog.
                if (TextUtils.equals(payResult.resultStatus, "9000")) {
                    PayResultActivity.enter(BaseWebViewActivity.this);
                    mWebView.reload();
                } else {
                    new PayResultDialog(BaseWebViewActivity.this).show();
                }
            } else {
                new PayResultDialog(BaseWebViewActivity.this).show();
            }
        }
    };

    /**
     * Payment outcome posted on the EventBus and delivered on the main thread; code 1 counts as
     * success.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventBusModel.PayEvent event) {
        if (event.code == 1) {
            PayResultActivity.enter(BaseWebViewActivity.this);
            mWebView.reload();
        } else {
            new PayResultDialog(BaseWebViewActivity.this).show();
        }
    }

    /**
     * Reply of the order request; data holds the fields for both channels, and only the ones for
     * the chosen channel are read.
     */
    public static class PayBean extends BaseProtocolBean {
        public PayResponseBean data;

        public static class PayResponseBean extends BaseDataBean {
            public String type;
            public String out_trade_no;
            public String requestStr;

            public String appid;
            public String noncestr;
            /**
             * "package" is a Java keyword, so the JSON key is mapped to packageName.
             */
            @SerializedName("package")
            public String packageName;
            public String partnerid;
            public String prepayid;
            public String timestamp;
            public String sign;
        }

    }

    /**
     * Alipay part of the order reply; requestStr is the order string handed to PayTask.
     */
    public static class AlipayDataBean implements Serializable {
        public String type;
        public String out_trade_no;
        public String requestStr;
    }

    /**
     * WeChat part of the order reply, matching the PayReq fields set in pay().
     */
    public static class WxPayDataBean implements Serializable {
        public String appid;
        public String noncestr;
        @SerializedName("package")
        public String packageName;
        public String partnerid;
        public String prepayid;
        public String timestamp;
        public String sign;
        public String out_trade_no;
    }
}
