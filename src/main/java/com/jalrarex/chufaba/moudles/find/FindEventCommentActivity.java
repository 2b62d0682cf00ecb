/*
 * Shows one event in an inherited web view, with a title menu, a like/comment/share bar or a
 * single action button around it. In onCreate the event object and its address come from the
 * Intent, or from the saved state when the Intent lacks them. Then either getEventMeta fetches
 * fresh metadata, which handleEventLoaded stores, or the passed object is used as it is.
 * setupContent builds the title menu, the action controls and the web page from the eventVO field.
 * Every click listener reads that same field, so each one acts on whichever event object was
 * loaded last.
 */
package com.jalrarex.chufaba.moudles.find;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.app.ChufabaApplication;
import com.jalrarex.chufaba.common.callback.PoiActionListener;
import com.jalrarex.chufaba.common.dialog.RepostDialog;
import com.jalrarex.chufaba.common.view.TitleMenuView;
import com.jalrarex.chufaba.common.view.widget.LikeCommentShareView;
import com.jalrarex.chufaba.connection.ChufabaApi;
import com.jalrarex.chufaba.connection.CommentApi;
import com.jalrarex.chufaba.connection.LikeRequests;
import com.jalrarex.chufaba.connection.ApiCallbacks;
import com.jalrarex.chufaba.model.VO.EventVO;
import com.jalrarex.chufaba.moudles.comment.CommentAllActivity;
import com.jalrarex.chufaba.moudles.setting.WebViewActivity;
import com.jalrarex.chufaba.moudles.web.BaseWebViewActivity;
import com.jalrarex.chufaba.util.NetworkUtils;
import com.jalrarex.chufaba.util.StringUtils2;
import com.jalrarex.chufaba.util.ToastUtils;

import java.util.HashMap;

public class FindEventCommentActivity extends BaseWebViewActivity {
    /**
     * Event being shown. It comes from the Intent or the saved state, and handleEventLoaded
     * replaces it with the fetched copy; it can still be null when the listeners run, which is why
     * most of them check it.
     */
    private EventVO eventVO;
    /**
     * Address passed to getEventMeta. loadEvent fills it from eventVO.eventUrl when it is blank,
     * and onSaveInstanceState keeps it across recreation.
     */
    private String eventUrl;
    /**
     * When true, onCreate skips the network fetch and renders the event object supplied in the
     * Intent directly.
     */
    private boolean restLoad;

    private ProgressBar progressBar;
    private TextView netErrorTip;
    private TextView commentsView;
    private LikeCommentShareView likeCommentShareView;

    private TitleMenuView titleMenu;
    private RepostDialog repostDialog;


    /**
     * Share defaults. showShareDialog overwrites these only with non-blank event values, so a
     * value set for one dialog stays in place for later ones.
     */
    private String shareTitle = "活动";
    private String shareText;
    private String shareUrl;
    private String shareImage = "http://assets.travel.example/share/logo.png";

    /**
     * Tapping the error tip retries only when a connection is reported; otherwise the tap does
     * nothing and the tip stays visible.
     */
    private View.OnClickListener retryClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (NetworkUtils.isNetworkConnected()) {
                loadEvent();
            }
        }
    };
    /**
     * Listener for the like/comment/share bar. Like toggling is decided by the current
     * eventVO.liked, and the local state changes only in the success callbacks, so a failed
     * request leaves the bar as it was.
     */
    private LikeCommentShareView.ActionListener likeCommentShareListener = new LikeCommentShareView.ActionListener() {
        @Override
        public void onLikeClick() {
            if (eventVO.liked) {
                LikeRequests.unlike(FindEventCommentActivity.this, eventVO.eventUrl, ChufabaApplication.getCurrentUser().auth_token, new ApiCallbacks.ResultCallback<Integer>() {
                    @Override
                    public void onSuccess(int statusCode, Integer count) {
                        handleUnlike(statusCode, count);
                    }

                    @Override
                    public void onFailure(int statusCode, Throwable error) {
                    }
                });

            } else {
                LikeRequests.like(FindEventCommentActivity.this, eventVO.eventUrl, ChufabaApplication.getCurrentUser().auth_token, new ApiCallbacks.ResultCallback<Integer>() {
                    @Override
                    public void onSuccess(int statusCode, Integer count) {
                        handleLike(statusCode, count);
                    }

                    @Override
                    public void onFailure(int statusCode, Throwable error) {
                    }
                });
            }
        }

        // Marks the event as not liked and shows the returned count, with negative counts shown as
        // 0 (for example, -1 is displayed as 0).
        public void handleUnlike(int status, Integer count) {
            eventVO.liked = false;
            likeCommentShareView.setLikeState(eventVO.liked);

            int likeCount = 0;
            if (count >= 0) {
                likeCount = count;
            }
            likeCommentShareView.setLikedCount(likeCount);
        }

        // Unlike handleUnlike, the count from the server is passed through without clamping.
        public void handleLike(int statusCode, Integer count) {
            eventVO.liked = true;
            likeCommentShareView.setLikeState(eventVO.liked);
            likeCommentShareView.setLikedCount(count);
        }

        // Opens the full comment list keyed by the event's eventUrl under "comment_url"; it does
        // nothing when there is no event or its address is blank.
        @Override
        public void onCommentClick() {
            if (eventVO != null && !StringUtils2.isBlank(eventVO.eventUrl)) {
                Intent intent = new Intent(FindEventCommentActivity.this, CommentAllActivity.class);
                intent.putExtra("comment_url", eventVO.eventUrl);
                startActivity(intent);
            }
        }

        @Override
        public void onShareClick() {
            showShareDialog(eventVO);
        }
    };
    /**
     * Used when actionType is 3: opens the event's actionUrl in a separate web screen titled with
     * actionName.
     */
    private View.OnClickListener webClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (eventVO != null) {
                Intent intent = new Intent(FindEventCommentActivity.this, WebViewActivity.class);
                intent.putExtra(WebViewActivity.EXTRA_URL, eventVO.actionUrl);
                intent.putExtra(WebViewActivity.EXTRA_TITLE, eventVO.actionName);
                startActivity(intent);
            }
        }
    };
    /**
     * Title menu callbacks: onEdit opens the share dialog and onHide opens the comment list in the
     * same way the comment buttons do; the other callbacks do nothing.
     */
    private PoiActionListener titleMenuCallback = new PoiActionListener() {
        @Override
        public void onEdit() {
            showShareDialog(eventVO);
        }

        @Override
        public void onDelete() {
        }

        @Override
        public void onShare() {
        }

        @Override
        public void onMove() {

        }

        @Override
        public void onHide() {
            if (eventVO != null && !StringUtils2.isBlank(eventVO.eventUrl)) {
                Intent intent = new Intent(FindEventCommentActivity.this, CommentAllActivity.class);
                intent.putExtra("comment_url", eventVO.eventUrl);
                startActivity(intent);
            }
        }

        @Override
        public void copy() {

        }
    };

    private View.OnClickListener shareClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showShareDialog(eventVO);
        }
    };
    /**
     * Default action for the bottom button when actionType is neither 2 nor 3.
     */
    private View.OnClickListener commentClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (eventVO != null && !StringUtils2.isBlank(eventVO.eventUrl)) {
                Intent intent = new Intent(FindEventCommentActivity.this, CommentAllActivity.class);
                intent.putExtra("comment_url", eventVO.eventUrl);
                startActivity(intent);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.find_event_comment_activity);

        // Intent values take priority; the saved bundle is consulted only when the Intent carries
        // no event object.
        eventVO = getIntent().getParcelableExtra("find_event_vo_object");
        restLoad = getIntent().getExtras().getBoolean("find_is_rest_load");
        if (eventVO == null && savedInstanceState != null) {
            eventVO = savedInstanceState.getParcelable("find_event_vo_object");
        }

        // The saved address is used only when the Intent's value is blank and the bundle actually
        // holds the key.
        eventUrl = getIntent().getStringExtra("find_event_url");
        if (StringUtils2.isBlank(eventUrl) && savedInstanceState != null && savedInstanceState
                .containsKey("find_event_url")) {
            eventUrl = savedInstanceState.getString("find_event_url");
        }

        // Both init methods must run before loadEvent or setupContent, because those touch
        // titleMenu, netErrorTip, progressBar and the like bar.
        initTitleMenu();
        initViews();


        if (!restLoad) {
            loadEvent();
        } else {
            setupContent();
        }
    }

    private void initViews() {
        // Stores the layout's web view in the inherited mWebView field.
        mWebView = (WebView) findViewById(R.id.common_webview);

        progressBar = (ProgressBar) findViewById(R.id.web_view_activity_progressbar);
        progressBar.setProgress(0);

        netErrorTip = (TextView) findViewById(R.id.find_event_activity_net_error_tip);
        netErrorTip.setOnClickListener(retryClickListener);

        commentsView = (TextView) findViewById(R.id.find_event_activity_comments);
        likeCommentShareView = (LikeCommentShareView) findViewById(R.id.find_event_activity_like_comment_share);
    }

    /**
     * The comment, like, collect and share sections start hidden; updateTitleMenu later reveals
     * share and comment according to the event's flags.
     */
    private void initTitleMenu() {
        titleMenu = (TitleMenuView) mTitleView.findViewById(R.id.action_title_menu_layout);
        titleMenu.setIconType(true);
        titleMenu.hideCommentLayout();
        titleMenu.hideLikedLayout();
        titleMenu.hideCollect();
        titleMenu.hideShare();

        titleMenu.setTitleMenuClickCallback(titleMenuCallback);
    }

    private void loadEvent() {
        // Runs only when some address is known. eventUrl is preferred, and eventVO.eventUrl is
        // copied into it when it is blank so that later saves and retries reuse it.
        if (!StringUtils2.isBlank(eventUrl) || !StringUtils2.isBlank(eventVO.eventUrl)) {
            if (NetworkUtils.isNetworkConnected()) {
                if (StringUtils2.isBlank(eventUrl)) {
                    eventUrl = eventVO.eventUrl;
                }
                showLoadingBar();
                netErrorTip.setVisibility(View.GONE);
                // On success the fetched event replaces the field; on failure the loading bar is
                // hidden and the tappable error tip is shown for retry.
                ChufabaApi.getEventMeta(this, eventUrl, new ApiCallbacks.ResultCallback<EventVO>() {
                    @Override
                    public void onSuccess(int statusCode, EventVO eventVO) {
                        handleEventLoaded(statusCode, eventVO);
                    }

                    @Override
                    public void onFailure(int statusCode, Throwable error) {
                        hideLoadingBar();
                        netErrorTip.setVisibility(View.VISIBLE);
                    }
                });

            } else {
                netErrorTip.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Hides the loading bar, stores the fetched event in the field (the parameter shadows it,
     * hence this.) and rebuilds the whole screen from it.
     */
    protected void handleEventLoaded(int statusCode, EventVO eventVO) {
        hideLoadingBar();
        this.eventVO = eventVO;
        setupContent();
    }

    /**
     * Title menu and action button setup run first because each checks for a null event itself;
     * the title and web page are set only when an event exists.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void setupContent() {
        updateTitleMenu();
        setupActionButton();
        if (eventVO != null) {
            // title
            setTitle(eventVO.name);
            setWebViewData(eventVO.url);
        }
    }

    /**
     * Reloads the event's page URL after the base refresh, when an event is present.
     */
    @Override
    public void refreshData() {
        super.refreshData();
        if (eventVO != null) {
            setWebViewData(eventVO.url);
        }
    }

    /**
     * The share flag reveals the share entry and the comments flag reveals the comment entry;
     * either one makes the menu visible. The comment count is fetched only when the event has a
     * non-blank eventUrl.
     */
    private void updateTitleMenu() {
        if (eventVO != null) {
            if (eventVO.share) {
                titleMenu.setVisibility(View.VISIBLE);
                titleMenu.showJournalShare();
            }
            if (eventVO.comments) {
                titleMenu.setVisibility(View.VISIBLE);
                titleMenu.showCommentLayout();
                if (!StringUtils2.isBlank(eventVO.eventUrl)) {
                    loadCommentsCount();
                }
            }
        }
    }

    private void loadCommentsCount() {
        CommentApi.getCommentCountByUrl(this, eventVO.eventUrl, new ApiCallbacks.ResultCallback<String>() {
            @Override
            public void onSuccess(int status, String result) {
                handleCommentCount(status, result);
            }

            @Override
            public void onFailure(int statusCode, Throwable error) {
            }
        });
    }

    /**
     * The count arrives as a string: "12" sets the menu count to 12, while a non-numeric value
     * such as "" is ignored and leaves the previous count in place.
     */
    public void handleCommentCount(int status, String result) {
        try {
            int count = Integer.valueOf(result);
            titleMenu.setCommentsCount(count);
        } catch (NumberFormatException e) {
        }
    }

    /**
     * Acts only when the event's action flag is set. With showExtPanel the like bar replaces the
     * title menu; otherwise one text button labelled actionName is shown, and it opens the web
     * page (type 3), the share dialog (type 2) or, for any other type, the comment list.
     */
    private void setupActionButton() {
        if (eventVO != null && eventVO.action) {
            if (eventVO.showExtPanel) {
                showLikeBar();
            } else {
                commentsView.setVisibility(View.VISIBLE);
                commentsView.setText(eventVO.actionName);

                if (eventVO.actionType == 3) {
                    commentsView.setOnClickListener(webClickListener);
                } else if (eventVO.actionType == 2) {
                    commentsView.setOnClickListener(shareClickListener);
                } else {
                    commentsView.setOnClickListener(commentClickListener);
                }
            }
        }
    }

    /**
     * Hides the title menu so that only the bar offers like, comment and share, seeded with the
     * event's counts and current like state.
     */
    private void showLikeBar() {
        titleMenu.setVisibility(View.GONE);
        likeCommentShareView.setVisibility(View.VISIBLE);

        likeCommentShareView.setLikedCount(eventVO.likesCount);
        likeCommentShareView.setCommentCount(eventVO.commentsCount);
        likeCommentShareView.setActionCallback(likeCommentShareListener);
        likeCommentShareView.setLikeState(eventVO.liked);
    }

    /**
     * The dialog is created once and reused. The share URL is always the event's page url and is
     * set as the link, site and title link.
     */
    private void showShareDialog(EventVO themeVO) {
        if (themeVO == null) {
            return;
        }

        if (repostDialog == null) {
            repostDialog = new RepostDialog(this);
        }
        if (!StringUtils2.isBlank(themeVO.shareTitle)) {
            shareTitle = themeVO.shareTitle;
        }
        if (!StringUtils2.isBlank(themeVO.shareText)) {
            shareText = themeVO.shareText;
        }
        if (!StringUtils2.isBlank(themeVO.shareImage)) {
            shareImage = themeVO.shareImage;
        }

        repostDialog.setText(shareText);
        repostDialog.setTitle(shareTitle);
        shareUrl = themeVO.url;
        repostDialog.setUrl(shareUrl);
        repostDialog.setSiteUrl(shareUrl);
        repostDialog.setTitleUrl(shareUrl);
        repostDialog.setImageUrl(shareImage);
        repostDialog.setCallback(shareListener);
        repostDialog.show();
    }

    /**
     * Each result is posted to the main looper so that the toast and the dialog dismissal run on
     * the UI thread, whatever thread reports the share result.
     */
    PlatformActionListener shareListener = new PlatformActionListener() {
        @Override
        public void onComplete(Platform platform, int i, HashMap<String, Object> stringObjectHashMap) {

            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {

                    ToastUtils.showMessage("已分享");
                    if (repostDialog != null) {
                        repostDialog.dismiss();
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
                    if (repostDialog != null) {
                        repostDialog.dismiss();
                    }
                }
            });

        }

        @Override
        public void onError(Platform platform, int i, Throwable throwable) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {

                    ToastUtils.showMessage("分享失败");
                    if (repostDialog != null) {
                        repostDialog.dismiss();
                    }
                }
            });

        }
    };


    /**
     * Saves under the same keys onCreate reads back, so a recreated screen can restore the event
     * without relying on the Intent.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("find_event_vo_object", eventVO);
        outState.putString("find_event_url", eventUrl);
    }

    /**
     * A progress of 100 hides the bar; any other value shows it with that progress.
     */
    @Override
    public void progressChanged(WebView view, int newProgress) {
        if (newProgress == 100) {
            progressBar.setVisibility(View.GONE);
        } else {
            progressBar.setVisibility(View.VISIBLE);
            progressBar.setProgress(newProgress);
        }
    }
}
