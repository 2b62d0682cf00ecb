/*
 * Shows the detail screen for one impression (a PoiCommentVO) and handles likes, comments,
 * sharing, topics, editing and deletion. The comment comes from the intent or saved state; if
 * neither has one, it is fetched by id through CommentApi2. ImpressionDetailView draws the
 * content, and ImpressionEventHandler takes over clicks, like and comment lists and BaseTask
 * results once the comment is known. The title bar slides out and back in as the user scrolls.
 * finish() packs the like and comment counts into the result intent, then drops the view and
 * handler so that late callbacks stop.
 */
package com.jalrarex.chufaba.moudles.impression.detail;

import android.content.Intent;
import android.os.Bundle;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;

import com.github.ksoichiro.android.observablescrollview.ObservableScrollView;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks;
import com.github.ksoichiro.android.observablescrollview.ScrollState;
import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.app.ChufabaApplication;
import com.jalrarex.chufaba.common.dialog.CommonDialog2;
import com.jalrarex.chufaba.common.dialog.LoginDialog;
import com.jalrarex.chufaba.common.dialog.SlideUpListDialog;
import com.jalrarex.chufaba.common.view.widget.LikeCommentShareView;
import com.jalrarex.chufaba.connection.CommentApi2;
import com.jalrarex.chufaba.connection.callback.ResultCallback;
import com.jalrarex.chufaba.model.PoiComment;
import com.jalrarex.chufaba.model.VO.PoiCommentVO;
import com.jalrarex.chufaba.model.service.PoiCommentService;
import com.jalrarex.chufaba.moudles.base.BaseActivity;
import com.jalrarex.chufaba.moudles.comment.PcCommentActivity;
import com.jalrarex.chufaba.moudles.impression.PoiCommentEditActivity;
import com.jalrarex.chufaba.moudles.sync.SyncService;
import com.jalrarex.chufaba.moudles.topic.TopicSelectActivity;
import com.jalrarex.chufaba.moudles.web.BaseWebViewActivity;
import com.jalrarex.chufaba.util.BroadcastActions;
import com.jalrarex.chufaba.util.DisplayUtil;
import com.jalrarex.chufaba.util.ToastUtils;
import com.jalrarex.common.base.BaseTask;

import java.util.ArrayList;
import java.util.List;

/**
 * Function : 印象 详情页
 */
public class ImpressionDetailActivity extends BaseActivity implements ObservableScrollViewCallbacks, LikeCommentShareView.ActionListener {
    /**
     * Scroll container whose callbacks come back to this activity, driving the title bar show/hide
     * logic in onUpOrCancelMotionEvent.
     */
    ObservableScrollView scrollView;
    private ImpressionDetailView detailView;
    private PoiCommentVO comment;
    private ImpressionEventHandler eventHandler;
    /**
     * Read first from the intent and then, if present, from the saved state's "PREVIEW" key. When
     * true, the layout has no toolbar, the like/comment/share bar is removed and the title never
     * animates.
     */
    private boolean preview = false;
    /**
     * Passed to the view as bottom preview. Combined with preview, it routes scroll-view touches
     * to the event handler, and it also disables the title animation.
     */
    private boolean nowStart = false; // 适配iNowStart
    /**
     * Chooses whether the comment input starts shown or hidden in initViews.
     */
    private boolean focusComment = false;
    /**
     * When true, finish() puts the whole comment into the result intent.
     */
    private boolean returnComment = false;
    /**
     * Stays -1 when the extra is absent; finish() returns the position and the comment only when
     * it is 0 or more.
     */
    private int position = -1;

    private RelativeLayout rootLayout;

    private View titleView;
    /**
     * True from the start to the end of the scroll_out animation, so a second hide animation is
     * not started over a running one.
     */
    private boolean animating = false;
    /**
     * Updated on every scroll and required to be true before the title may hide.
     */
    private boolean scrolledPastTitle = false;

    /**
     * Impression id used only when no comment object was supplied; ".json" is appended before the
     * request.
     */
    private String commentId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The intent extra is read first, and the saved-state check below overrides it, so a
        // recreated activity keeps its last comment.
        if (getIntent().hasExtra(PcCommentActivity.EXTRA_COMMENT)) {
            comment = getIntent().getParcelableExtra(PcCommentActivity.EXTRA_COMMENT);
        }
        if (savedInstanceState != null && savedInstanceState.containsKey("comment")) {
            comment = savedInstanceState.getParcelable("comment");
        }
        if (getIntent().hasExtra("PREVIEW")) {
            preview = getIntent().getBooleanExtra("PREVIEW", false);
        }
        if (getIntent().hasExtra("isNowStart")) {
            nowStart = getIntent().getBooleanExtra("isNowStart", false);
        }
        if (getIntent().hasExtra(PcCommentActivity.EXTRA_COMMENT_URL)) {
            commentId = getIntent().getStringExtra(PcCommentActivity.EXTRA_COMMENT_URL);
        }
        if (getIntent().hasExtra(PcCommentActivity.EXTRA_ADD_COMMENT)) {
            focusComment = getIntent().getBooleanExtra(PcCommentActivity.EXTRA_ADD_COMMENT, false);
        }
        if (getIntent().hasExtra(BroadcastActions.pcLikeChangedAction)) {
            returnComment = getIntent().getBooleanExtra(BroadcastActions.pcLikeChangedAction, false);
        }
        if (getIntent().hasExtra(PcCommentActivity.EXTRA_ADD_DATA)) {
            position = getIntent().getIntExtra(PcCommentActivity.EXTRA_ADD_DATA, -1);
        }
        // A saved "PREVIEW" value wins over the intent extra because it is read afterwards.
        if (savedInstanceState != null && savedInstanceState.containsKey("PREVIEW")) {
            preview = savedInstanceState.getBoolean("PREVIEW");
        }
        if (preview) {
            setContentViewNoToolbar(R.layout.poicomment_detail_fragment);
        } else {
            setContentView(R.layout.poicomment_detail_fragment);
        }

        setTitle("印象详情");
        initViews();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saving the comment lets a recreated activity render at once instead of refetching by
        // commentId.
        if (comment != null) {
            outState.putParcelable("comment", comment);
        }
        super.onSaveInstanceState(outState);
    }

    protected void initViews() {
        rootLayout = (RelativeLayout) getViewById(R.id.root);
        titleView = findViewById(R.id.title);
        scrollView = (ObservableScrollView) findViewById(R.id.scroll);
        scrollView.setDrawingCacheEnabled(true);
        scrollView.setScrollViewCallbacks(this);

        // Looked up before the branch below because the asynchronous load callback needs it to
        // fill in likes and comments.
        final LikeCommentShareView commentShareView = (LikeCommentShareView) viewCache.getView(R.id.LikeCommentShareView);

        detailView = new ImpressionDetailView(this, viewCache);
        detailView.setPreview(preview);
        detailView.setBottomPreview(nowStart);
        // Known comment: render and build the handler now. Otherwise fetch by id; the handler
        // stays null until the response arrives, so every delegating method checks for null.
        if (comment != null) {
            detailView.setPoiComment(comment);
            eventHandler = new ImpressionEventHandler(comment, this, detailView, preview);
        } else if (commentId != null) {
            onShowProgressBar();
            // The auth token is passed only when a user is logged in; otherwise null is sent.
            CommentApi2.getPoiComment(this, commentId + ".json", ChufabaApplication.getCurrentUser() != null ? ChufabaApplication.getCurrentUser().auth_token : null, new ResultCallback() {
                @Override
                public void onSuccess(int statusCode, Object response) {
                    onCommentLoaded(statusCode, (PoiCommentVO) response);
                }

                @Override
                public void onFailure(int statusCode, Throwable error) {
                    onDismissProgressBar();
                }

                // A null response means the impression was deleted. A null detailView means
                // finish() or onDestroy() already ran, so the late result is dropped.
                public void onCommentLoaded(int statusCode, PoiCommentVO responseObj) {
                    onDismissProgressBar();
                    if (responseObj == null) {
                        ToastUtils.showMessage("该印象已被删除");
                        return;
                    }
                    if (detailView == null) {
                        return;
                    }
                    comment = responseObj;
                    detailView.setPoiComment(comment);
                    eventHandler = new ImpressionEventHandler(comment, ImpressionDetailActivity.this, detailView, preview);
                    eventHandler.getLikesAndComments(commentShareView);
                }
            });
        }
        // Fetch likes and comments here only when the comment was available synchronously; the
        // async path does this in onCommentLoaded. In preview mode, the action bar is removed from
        // the layout.
        if (!preview) {
            if (comment != null) {
                eventHandler.getLikesAndComments(commentShareView);
            }
        } else {
            rootLayout.removeView(commentShareView);
        }
        // The handler exists here only when the comment came from the intent or saved state, so a
        // comment fetched by id never gets this touch listener.
        if (nowStart && preview) {
            if (eventHandler != null) {
                scrollView.setOnTouchListener(eventHandler);
            }
        }
        if (focusComment) {
            detailView.showCommentInput();
        } else {
            detailView.hideCommentInput();
        }

        // Once the layout settles, show the comment input when the root is shrunk (soft keyboard up)
        rootLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The listener is added after a 500 ms delay. From then on, each global layout
                // pass posts a height check 300 ms later.
                rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        rootLayout.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                int rootHeight = rootLayout.getHeight();
                                if (rootHeight > 0) {
                                    if (detailView == null) {
                                        return;
                                    }
                                    // Integer math divides before multiplying. With a 1920 px
                                    // screen, the threshold is 480 * 3 = 1440, so a root of 1800
                                    // hides the input and a shrunk root of 1000 shows it. A height
                                    // of 0, before layout, is ignored.
                                    if (rootHeight > (DisplayUtil.getScreenHeight() / 4) * 3) {
                                        detailView.hideCommentInput();
                                    } else {
                                        detailView.showCommentInput();
                                    }
                                }
                            }
                        }, 300);
                    }
                });
            }
        }, 500);
    }

    /**
     * BaseTask results are forwarded only once the handler exists; results that arrive while the
     * comment is still loading are ignored.
     */
    @Override
    public void onSuccess(BaseTask task, Object data) {
        if (eventHandler != null) {
            eventHandler.onSuccess(task, data);
        }
    }

    @Override
    public void onFail(BaseTask task, Exception e) {
        if (eventHandler != null) {
            eventHandler.onFail(task);
        }
    }

    @Override
    public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {
        // For example, with a 120 px title, scrollY 121 counts as past it and scrollY 120 does
        // not.
        scrolledPastTitle = scrollY > titleView.getHeight();
    }

    @Override
    public void onDownMotionEvent() {

    }

    @Override
    public void onUpOrCancelMotionEvent(ScrollState scrollState) {
        // In now-start or preview mode, the title never animates.
        if (nowStart || preview) {
            return;
        }
        // A downward scroll state brings a hidden title back with scroll_in. An upward one hides
        // it only after scrolling past the title and when no hide is running; the title becomes
        // GONE when scroll_out ends.
        if (scrollState == ScrollState.DOWN && titleView.getVisibility() == View.GONE) {
            titleView.setVisibility(View.VISIBLE);
            Animation anim = AnimationUtils.loadAnimation(this, R.anim.scroll_in);
            titleView.startAnimation(anim);
        } else if (scrollState == ScrollState.UP && titleView.getVisibility() == View.VISIBLE && scrolledPastTitle && !animating) {
            Animation anim = AnimationUtils.loadAnimation(this, R.anim.scroll_out);
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    animating = true;
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    titleView.setVisibility(View.GONE);
                    animating = false;
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            titleView.startAnimation(anim);
        }
    }

    @Override
    public void onClick(View v) {
        if (eventHandler != null) {
            eventHandler.onClick(v);
        }
    }
    
    @Override
    public void onLikeClick() {
        // Liking needs a logged-in user; otherwise the login dialog opens with dialogCallback, and
        // the like is not replayed after login.
        if (ChufabaApplication.getCurrentUser() != null) {
            if (eventHandler != null) {
                eventHandler.like();
            }
        } else {
            LoginDialog.createWithCallback(this, null, dialogCallback);
        }
    }

    @Override
    public void onCommentClick() {
        if (ChufabaApplication.getCurrentUser() != null) {
            // Opens the input and refreshes its hint; the comment itself is sent elsewhere.
            detailView.showCommentInput();
            detailView.updateReplyHint();
        } else {
            LoginDialog.createWithCallback(this, null, dialogCallback);
        }
    }

    /**
     * After a successful login, the action bar is rebuilt and any like users and comments the
     * handler already holds are drawn again for the new user state.
     */
    LoginDialog.LoginCallback dialogCallback = new LoginDialog.LoginCallback() {
        @Override
        public void start(Object bundle) {

        }

        @Override
        public void success(Object bundle) {
            detailView.setupActionBar();
            if (eventHandler == null) {
                return;
            }
            if (eventHandler.users != null) {
                detailView.setLikes(eventHandler.users);
            }
            if (eventHandler.comments != null) {
                detailView.setComments(eventHandler.comments);
            }
        }

        @Override
        public void cancel(Object bundle) {

        }
    };

    @Override
    public void onShareClick() {
        if (detailView != null) {
            detailView.showShareDialog(false);
        }
    }

    /**
     * The item indexes 0 to 2 match the switch cases below, and index 2 (delete) is drawn in the
     * red colour. Request codes 1 (topic) and 16 (edit) are the ones onActivityResult handles.
     */
    public void showMoreMenu() {
        List<String> items = new ArrayList<>(5);
        items.add("参与话题");
        items.add("编辑");
        items.add("删除");

        SparseIntArray colors = new SparseIntArray();
        colors.put(2, DisplayUtil.getCachedColor(getResources(), R.color.personal_center_logout_btn_red));
        SlideUpListDialog.showItemsDialog(this, items, colors, new SlideUpListDialog.OnItemClickListener() {
            @Override
            public void onClick(int position) {
                switch (position) {
                    case 0:
                        Intent intent = new Intent(ImpressionDetailActivity.this, TopicSelectActivity.class);
                        intent.putExtra(PoiCommentEditActivity.EXTRA_WRITE_TOPIC, comment.topics);
                        startActivityForResult(intent, 1);
                        break;
                    case 1:
                        intent = new Intent(ImpressionDetailActivity.this, PoiCommentEditActivity.class);
                        // The editor receives the locally stored PoiComment looked up by uuid, not
                        // the VO shown on screen.
                        intent.putExtra(PoiCommentEditActivity.EXTRA_POI_CMT_VO, new PoiCommentService().getPoiCommentByUuid(comment.uuid));
                        startActivityForResult(intent, 16);
                        break;
                    case 2:
                        new CommonDialog2(ImpressionDetailActivity.this).setShowTitle(false).setShowCancelButton(true).setConfirmListener(new CommonDialog2.OnDialogButtonClickListener() {
                            @Override
                            public void onClick(Object data) {
                                // Deletes the local record, broadcasts poiCommentChangedAction at
                                // once so other screens refresh, then closes this screen.
                                new PoiCommentService().delete(new PoiCommentService().getPoiCommentByUuid(comment.uuid));
                                ChufabaApplication.sendUpdateViewLocalBroadcastImmediately(BroadcastActions.poiCommentChangedAction);
                                finish();
                            }
                        }).setMessage(getString(R.string.impression_add_delete_alert)).setConfirmText(getString(R.string.common_delete)).showWithArgument(Integer.valueOf(1));
                        break;
                    default:
                        break;
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 1 returns a topic name. It is added to the stored comment, and the screen
        // updates only when addTopics returns true and the database update changes at least one
        // row. A sync is then started.
        switch (requestCode) {
            case 1:
                if (data != null && data.hasExtra(TopicSelectActivity.EXTRA_TOPIC_NAME)) {
                    String topic = data.getStringExtra(TopicSelectActivity.EXTRA_TOPIC_NAME);
                    PoiCommentService service = new PoiCommentService();
                    PoiComment poiComment = service.getPoiCommentByUuid(comment.uuid);
                    if (poiComment != null && poiComment.addTopics(topic)) {
                        boolean ret = service.update(poiComment) > 0;
                        if (ret) {
                            comment.topics = poiComment.topics;
                            // Topics are kept as one space-separated string; for example, "food
                            // travel" becomes ["food", "travel"].
                            String[] topics = comment.topics.split(" ");
                            if (topics != null && topics.length > 0) {
                                detailView.addTopics(topics);
                            }
                            SyncService.start();
                        }
                    }
                }
                break;
            // Request 16 returns the edited comment, whose values are copied into the shown VO. A
            // present but null extra is treated as deletion, and the screen closes.
            case 16:
                if (data != null && data.hasExtra(PoiCommentEditActivity.EXTRA_POI_CMT_VO)) {
                    PoiComment poiComment = data.getParcelableExtra(PoiCommentEditActivity.EXTRA_POI_CMT_VO);
                    if (poiComment != null) {
                        comment.setValueByPoiComment(poiComment);
                        detailView.setPoiComment(comment);
                    } else {
                        ToastUtils.showMessage("该印象已删除");
                        finish();
                    }
                }
               break;
        }
    }

    /**
     * Valid only after the handler exists, meaning the comment is loaded.
     */
    public void setPath(String path) {
        eventHandler.path = path;
    }

    /**
     * With no handler (the comment never loaded), the screen closes with no result. Otherwise it
     * returns the counts, then nulls the view and handler so pending callbacks and layout checks
     * return early.
     */
    @Override
    public void finish() {
        if (eventHandler == null) {
            super.finish();
        } else {
            Intent intent = new Intent();
            // The stored like count adds one for the user's own like. For example, 3 users and
            // liked gives 4, and null users and liked gives 1. The EXTRA_COMMENT_LIKES_COUNT extra
            // below carries only the list size, which is 3 here.
            comment.likes = (eventHandler.users == null ? (comment.liked ? 1:0) : eventHandler.users.size() + (comment.liked ? 1:0));
            comment.comments = eventHandler.comments == null ? 0 : eventHandler.comments.size();
            intent.putExtra(BaseWebViewActivity.EXTRA_COMMENT_COUNT, eventHandler.comments == null ? 0 : eventHandler.comments.size());
            intent.putExtra(BaseWebViewActivity.EXTRA_COMMENT_LIKES_COUNT, eventHandler.users == null ? 0 : eventHandler.users.size());
            intent.putExtra(BaseWebViewActivity.EXTRA_COMMENT_LIKED, comment.liked ? 1 : 0);
            intent.putExtra(BaseWebViewActivity.EXTRA_WEB_URL, comment.url);
            if (returnComment) {
                intent.putExtra(PcCommentActivity.EXTRA_COMMENT, comment);
            }
            // A valid list position always sends the comment back along with it, even when
            // returnComment is false.
            if (position >= 0) {
                intent.putExtra(PcCommentActivity.EXTRA_ADD_DATA, position);
                intent.putExtra(PcCommentActivity.EXTRA_COMMENT, comment);
            }
            setResult(RESULT_OK, intent);
            eventHandler = null;
            detailView = null;
            super.finish();
        }
    }

    @Override
    protected void onDestroy() {
        // Cleared here too, so callbacks arriving after destruction, such as onCommentLoaded and
        // the delayed layout check, find null and stop.
        eventHandler = null;
        detailView = null;
        super.onDestroy();
    }
}
