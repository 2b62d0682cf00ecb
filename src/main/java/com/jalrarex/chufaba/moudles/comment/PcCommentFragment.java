/*
 * Shows one place comment with a header (author avatar, rating line, place name, text, topics,
 * date, plan name, images), a row of liked-user avatars, and a child CommentAllFragment that lists
 * replies under that header. If no comment object was supplied, loadPoiComment fetches it from
 * commentUrl plus ".json"; once poiComment is set, initCommentFragment attaches the child,
 * refreshViews fills the header and loadLikes fills the avatar row. refreshViews does nothing
 * until imageLayoutListener has measured contentWidth. Edit, topic and delete actions change the
 * local database and send a local broadcast, which the receiver (registered only when editable)
 * turns into a re-render or an onRepublish callback. The host builds instances through Builder and
 * reads results through buildResultIntent and the getters.
 */
package com.jalrarex.chufaba.moudles.comment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;

import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.app.ChufabaApplication;
import com.jalrarex.chufaba.app.LocationAddManager;
import com.jalrarex.chufaba.common.callback.SimpleActionListener;
import com.jalrarex.chufaba.common.dialog.CommonDialog2;
import com.jalrarex.chufaba.common.dialog.LoginDialog;
import com.jalrarex.chufaba.common.dialog.RepostDialog;
import com.jalrarex.chufaba.common.dialog.SlideUpListDialog;
import com.jalrarex.chufaba.common.report.RouteThemeCounter;
import com.jalrarex.chufaba.common.view.fresco.BaseSimpleDraweeView;
import com.jalrarex.chufaba.common.view.widget.LikeCommentShareView;
import com.jalrarex.chufaba.connection.CommentApi2;
import com.jalrarex.chufaba.connection.PoiCommentApi;
import com.jalrarex.chufaba.connection.callback.ApiUrls;
import com.jalrarex.chufaba.connection.callback.ResultCallback;
import com.jalrarex.chufaba.connection.callback.TaggedResultCallback;
import com.jalrarex.chufaba.model.PoiComment;
import com.jalrarex.chufaba.model.VO.CommentVO;
import com.jalrarex.chufaba.model.VO.PoiCommentVO;
import com.jalrarex.chufaba.model.VO.SimpleAvatarVO;
import com.jalrarex.chufaba.model.enumType.ResourceType;
import com.jalrarex.chufaba.model.service.CustomPoiService;
import com.jalrarex.chufaba.model.service.PoiCommentService;
import com.jalrarex.chufaba.moudles.base.BaseFragment;
import com.jalrarex.chufaba.moudles.chat.model.ChatMessage;
import com.jalrarex.chufaba.moudles.comment.fragment.CommentAllFragment;
import com.jalrarex.chufaba.moudles.common.PhotoViewActivity;
import com.jalrarex.chufaba.moudles.impression.PoiCommentEditActivity;
import com.jalrarex.chufaba.moudles.journal.JournalDetailActivity;
import com.jalrarex.chufaba.moudles.location.LocationDetailActivity;
import com.jalrarex.chufaba.moudles.sync.SyncService;
import com.jalrarex.chufaba.moudles.topic.TopicSelectActivity;
import com.jalrarex.chufaba.moudles.topic.view.TopicListView;
import com.jalrarex.chufaba.moudles.user.ProfileActivity;
import com.jalrarex.chufaba.task.SyncTaskManager;
import com.jalrarex.chufaba.util.BroadcastActions;
import com.jalrarex.chufaba.util.CommonUtils;
import com.jalrarex.chufaba.util.DisplayUtil;
import com.jalrarex.chufaba.util.NoteUrlUtils;
import com.jalrarex.chufaba.util.StringUtils2;
import com.jalrarex.chufaba.util.ToastUtils;
import com.jalrarex.chufaba.util.image.ImageUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apmem.tools.layouts.FlowLayout;

/**
 * State arrives through Builder fields rather than fragment arguments; onSaveInstanceState and
 * onCreate carry the four keyed values across recreation, while callback is not saved and has to
 * be set again by the host.
 */
public class PcCommentFragment extends BaseFragment {

    /**
     * Keys for the saved-state Bundle; editableKey is prefixed with PoiCommentEditActivity's class
     * name while the other three use this class, so all four stay distinct.
     */
    private static final String commentUrlKey = PcCommentFragment.class.getName() + "_comment_url";
    private static final String commentKey = PcCommentFragment.class.getName() + "_comment";
    private static final String editableKey = PoiCommentEditActivity.class.getName() + "_editable";
    private static final String addCommentKey = PcCommentFragment.class.getName() + "_add_comment";

    /**
     * Created only by initCommentFragment, and only once poiComment is known, so it stays null
     * while the comment is still being fetched.
     */
    private CommentAllFragment commentAllFragment;

    /**
     * Built on the first share and reused afterwards; the share listener and loginCallback dismiss
     * it or continue a repost through it.
     */
    private RepostDialog repostDialog;

    private FlowLayout likeFlowLayout;
    /**
     * The four repost fields are refilled by showRepostDialog on each share; repostImageUrls is
     * reassigned only when the comment has images, so otherwise it keeps whatever the previous
     * call left (null on the first call).
     */
    private String repostText;
    private String repostUrl;
    private String repostImageUrl;
    private String[] repostImageUrls;
    private LoginDialog loginPromptDialog;
    /**
     * Host hooks for republish and view-status changes; not written to saved state.
     */
    private Callback callback;

    private String commentUrl;
    private PoiCommentVO poiComment;
    /**
     * When true, the reply box is scrolled to as soon as the comment is available, then cleared so
     * that happens once.
     */
    private boolean addComment;
    private View rootView;
    private LikeCommentShareView likeCommentShareView;
    private TextView errorTipView;
    private ProgressBar loadingView;

    private ViewGroup headerView;
    private View likesView;
    private BaseSimpleDraweeView avatarView;
    private RatingBar ratingBar;
    private TextView ratingLevelText;
    private TextView locationNameView;
    private TextView descView;
    private TopicListView topicListView;
    private TextView dateView;
    private TextView planNameView;
    private LinearLayout imageContainer;

    /**
     * Gates registration of the change receiver in onCreateView and the onViewStatusChanged calls
     * in refreshViews.
     */
    private boolean editable = false;
    private PoiCommentService poiCommentService = new PoiCommentService();
    /**
     * Set after a reply is posted or deleted, after a like toggle, and when the receiver finds the
     * comment gone; buildResultIntent returns null while it is false.
     */
    private boolean dataChanged = false;
    /**
     * Kept in the same order as the children of likeFlowLayout, because updateLikeState uses an
     * index into this list as a child index of the layout.
     */
    private final ArrayList<SimpleAvatarVO> likedAvatars = new ArrayList<>();

    /**
     * Debounces layout passes: each pass cancels any pending message and schedules a new one 200
     * ms later, so the handler runs only after layout has been quiet for 200 ms.
     */
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {

        @Override
        public void onGlobalLayout() {
            layoutHandler.removeCallbacksAndMessages(null);
            layoutHandler.sendEmptyMessageDelayed(1, 200);
        }
    };

    /**
     * Handler() without a Looper binds to the Looper of the thread that constructs the fragment.
     */
    private LayoutHandler layoutHandler = new LayoutHandler(this);

    /**
     * Holds the fragment through a WeakReference so a delayed message still queued after the
     * fragment is gone does not keep it alive; a cleared reference makes the message a no-op.
     */
    private static class LayoutHandler extends Handler {

        private WeakReference<PcCommentFragment> fragmentRef;

        private LayoutHandler(PcCommentFragment fragment) {
            this.fragmentRef = new WeakReference<PcCommentFragment>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            PcCommentFragment fragment = fragmentRef.get();
            if (fragment != null) {
                // A height of 0 means the root is not laid out yet, so visibility is left as it
                // was.
                int height = fragment.rootView.getHeight();
                if (height > 0) {
                    // The action bar shows only when the root is taller than three quarters of the
                    // screen; integer division runs first, so a 1922 px screen gives 1922 / 4 =
                    // 480, times 3 = 1440, and a 1200 px root hides the bar.
                    if (height > DisplayUtil.getScreenHeight() / 4 * 3) {
                        fragment.likeCommentShareView.setVisibility(View.VISIBLE);
                    } else {
                        fragment.likeCommentShareView.setVisibility(View.GONE);
                    }
                }
            }
        }
    }

    /**
     * The tag holds the liked user's id, set by addLikeAvatar on the avatar view or, for VIP
     * users, on its wrapping container.
     */
    private View.OnClickListener avatarClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(getActivity(), ProfileActivity.class);
            intent.putExtra(ProfileActivity.EXTRA_UID, (Integer) v.getTag());
            startActivity(intent);
        }
    };

    /**
     * Data source handed to CommentAllFragment; every call keys on poiComment.uuid, which is set
     * before the child is attached, and posting or deleting sends the current user's auth token.
     */
    private CommentAllFragment.CommentDataSource commentCallback = new CommentAllFragment.CommentDataSource() {
        @Override
        public void loadComments(int page, ResultCallback<List<CommentVO>> callback) {
            CommentApi2.getComments(getActivity(), poiComment.uuid, page, callback);
        }

        @Override
        public void deleteComment(int commentId, final ResultCallback<String> callback) {
            CommentApi2.deleteComment(getActivity(), poiComment.uuid, ChufabaApplication.getCurrentUser().auth_token, commentId, new ResultCallback<String>() {
                @Override
                public void onSuccess(int statusCode, String obj) {
                    // The caller's callback runs first; dataChanged is then set so
                    // buildResultIntent reports the change to the host.
                    if (callback != null)
                        callback.onSuccess(statusCode, obj);
                    dataChanged = true;
                }

                @Override
                public void onFailure(int statusCode, Throwable throwable) {
                    if (callback != null)
                        callback.onFailure(statusCode, throwable);
                }
            });
        }

        @Override
        public void postComment(String content, int resourceImageCount, int resourceVideoCount, final ResultCallback<String> callback) {
            CommentApi2.postComment(getActivity(), poiComment.uuid, ChufabaApplication.getCurrentUser().auth_token, content, resourceImageCount, resourceVideoCount, new ResultCallback<String>() {
                @Override
                public void onSuccess(int statusCode, String obj) {
                    if (callback != null) {
                        callback.onSuccess(statusCode, obj);
                    }
                    dataChanged = true;
                }

                @Override
                public void onFailure(int statusCode, Throwable throwable) {
                    if (callback != null) {
                        callback.onFailure(statusCode, throwable);
                    }
                }
            });
        }

        @Override
        public void loadCommentCount(final ResultCallback<Integer> callback) {
            // TaggedResultCallback carries the caller's callback and passes it back as the first
            // argument of onTaggedSuccess and onTaggedFailure.
            CommentApi2.getCommentsCount(getActivity(), poiComment.uuid, new TaggedResultCallback<Integer, ResultCallback<Integer>>(callback) {
                @Override
                public void onTaggedSuccess(ResultCallback<Integer> callback, int statusCode, Integer obj) {
                    // A null count from the server is treated as 0, and a failed request also
                    // shows 0 on the action bar.
                    int comments = 0;
                    if (obj != null) {
                        comments = obj.intValue();
                    }
                    if (callback != null) {
                        callback.onSuccess(statusCode, comments);
                    }
                    likeCommentShareView.setCommentCount(comments);
                }

                @Override
                public void onTaggedFailure(ResultCallback<Integer> callback, int statusCode, Throwable throwable) {
                    if (callback != null) {
                        callback.onFailure(statusCode, throwable);
                    }
                    likeCommentShareView.setCommentCount(0);
                }
            });
        }
    };

    /**
     * Registered only when editable. On a comment-changed broadcast it re-reads the comment from
     * the local database by uuid: a missing row means the comment was deleted, so poiComment is
     * cleared and the host is told through onRepublish; otherwise the fresh row replaces the shown
     * one.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // With no logged-in user the broadcast is ignored.
            if (ChufabaApplication.getCurrentUser() == null) {
                return;
            }
            if (BroadcastActions.poiCommentChangedAction.equals(intent.getAction()) && poiComment != null) {
                PoiCommentVO updatePoiComment = new PoiCommentService().getPoiCommentVoByUuid(poiComment.uuid);
                if (updatePoiComment == null) {
                    poiComment = null;
                    dataChanged = true;
                    if (callback != null) {
                        callback.onRepublish();
                    }

                } else {
                    // The like fields come from the object being replaced, because updateLikeState
                    // changes liked and likes only in memory.
                    updatePoiComment.liked = poiComment.liked;
                    updatePoiComment.likes = poiComment.likes;
                    poiComment = updatePoiComment;
                    refreshViews();
                }
            }
        }
    };

    /**
     * The tag is the image's position set in refreshViews, and the whole getImages() list is
     * passed, so the photo viewer opens at that index of the list.
     */
    private View.OnClickListener imageClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Intent intent = new Intent(getActivity(), PhotoViewActivity.class);
            int position = (Integer) v.getTag();
            intent.putExtra(PhotoViewActivity.EXTRA_CURRENT_INDEX, position);
            intent.putExtra(PhotoViewActivity.EXTRA_PHOTOS, new ArrayList<String>(poiComment.getImages()));
            startActivity(intent);
        }
    };

    /**
     * Runs once: it removes itself on the first layout, records the container's inner width, and
     * calls refreshViews, which returned early until now. For example, a 1080 px container with 48
     * px padding on each side gives 1080 - 96 = 984.
     */
    private ViewTreeObserver.OnGlobalLayoutListener imageLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            CommonUtils.removeGlobalLayoutListener(imageContainer, this);
            contentWidth = imageContainer.getWidth() - (imageContainer.getPaddingLeft() + imageContainer.getPaddingRight());
            refreshViews();
        }
    };

    /**
     * -1 until imageLayoutListener measures it; refreshViews does nothing while it is 0 or below.
     */
    private int contentWidth = -1;

    /**
     * After an image loads, its view is resized to the full content width with a height that keeps
     * the bitmap's proportions; the change is posted to the view so it runs on the UI thread.
     */
    private ImageUtils.LoadCallback imageLoadListener = new ImageUtils.LoadCallback() {
        @Override
        public void onSuccess(Object arg, Bitmap loadedBitmap) {
            // arg is the view passed as the last argument to ImageUtils.displayImage.
            if (arg != null && arg instanceof BaseSimpleDraweeView) {
                final BaseSimpleDraweeView view = (BaseSimpleDraweeView) arg;
                final int width = loadedBitmap.getWidth();
                final int height = loadedBitmap.getHeight();
                view.post(new Runnable() {
                    @Override
                    public void run() {
                        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view.getLayoutParams();
                        params.width = contentWidth;
                        // width * 1f forces float division; an 800 x 600 bitmap with contentWidth
                        // 984 gives 600 / 800 * 984 = 738 px.
                        params.height = (int) ((height / (width * 1f)) * contentWidth);
                        view.setLayoutParams(params);
                    }
                });
            }
        }

        @Override
        public void onFail(Object arg) {

        }
    };

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Dispatches on the id of the clicked view; tapping the error tip retries
            // loadPoiComment, which fetches only while poiComment is null.
            switch (v.getId()) {
                case R.id.pc_comment_activity_error_tip_view:
                    loadPoiComment();
                    break;

                // The place name extra is added whenever there is one, and the screen opens with
                // the first id that is present: poi_id above 0, then location_uuid, then the whole
                // comment converted by CustomPoiService into a location entity; with none of these
                // nothing starts.
                case R.id.location_name:
                    Intent intent = new Intent(PcCommentFragment.this.getActivity(), LocationDetailActivity.class);
                    if (PcCommentFragment.this.poiComment.poi_name != null && PcCommentFragment.this.poiComment.poi_name.length() > 0) {
                        intent.putExtra("location_name", poiComment.poi_name);
                    }
                    if (PcCommentFragment.this.poiComment.poi_id > 0) {
                        Log.w("poi_id", PcCommentFragment.this.poiComment.poi_id + " ");
                        intent.putExtra("location_id", "" + PcCommentFragment.this.poiComment.poi_id);
                        startActivity(intent);
                    } else if (!StringUtils2.isBlank(PcCommentFragment.this.poiComment.location_uuid)) {
                        Log.w("location_uuid", PcCommentFragment.this.poiComment.location_uuid + " ");
                        intent.putExtra("location_id", PcCommentFragment.this.poiComment.location_uuid);
                        startActivity(intent);
                    } else if (!StringUtils2.isBlank(PcCommentFragment.this.poiComment.uuid)) {
                        Log.w("uuid", PcCommentFragment.this.poiComment.uuid + " ");
                        intent.putExtra("location_entity", new CustomPoiService().toLocation(PcCommentFragment.this.poiComment));
                        startActivity(intent);

                    }

                    break;

                case R.id.pc_comment_plan_name:
                    // The journal opens only when the comment has a journal URL and location-add
                    // mode is off.
                    if (poiComment.journalUrl != null && !LocationAddManager.getInstance().getLocationAddMode()) {
                        startActivity(new Intent(getActivity(), JournalDetailActivity.class)
                                .putExtra("journal_url", poiComment.journalUrl));
                    }
                    break;

                case R.id.pc_comment_avatar:
                    Intent intent2 = new Intent(PcCommentFragment.this.getActivity(), ProfileActivity.class);
                    intent2.putExtra(ProfileActivity.EXTRA_UID, poiComment.user_id);
                    startActivity(intent2);
                    break;

            }
        }
    };

    private LikeCommentShareView.ActionListener likeActionListener = new LikeCommentShareView.ActionListener() {
        @Override
        public void onLikeClick() {
            toggleLike();
        }

        @Override
        public void onCommentClick() {
            // Moves the child fragment to its reply input.
            commentAllFragment.scrollToReply();
        }

        @Override
        public void onShareClick() {
            showRepostDialog();
        }
    };

    /**
     * Used for logins started from the repost dialog; after a successful login it carries on with
     * repostToChufaba.
     */
    private LoginDialog.LoginCallback loginCallback = new LoginDialog.LoginCallback() {
        @Override
        public void start(Object arg) {

        }

        @Override
        public void success(Object arg) {
            if (repostDialog != null) {
                repostDialog.repostToChufaba();
            }
        }

        @Override
        public void cancel(Object arg) {

        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // savedInstanceState is null on first creation, so the values set by Builder are kept.
        if (savedInstanceState != null) {
            commentUrl = savedInstanceState.getString(commentUrlKey);
            poiComment = savedInstanceState.getParcelable(commentKey);
            addComment = savedInstanceState.getBoolean(addCommentKey, false);
            editable = savedInstanceState.getBoolean(editableKey, false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The order matters: initViews attaches the child fragment if poiComment came from
        // Builder, refreshViews waits for the width measurement, loadLikes needs poiComment, and
        // loadPoiComment runs only when poiComment is still null.
        View view = inflater.inflate(R.layout.pc_comment_fragment_layout, container, false);
        initViews(view);
        refreshViews();
        loadLikes();
        loadPoiComment();
        if (editable) {
            // Registered through the application context and unregistered in onDestroyView through
            // the activity; LocalBroadcastManager.getInstance returns one process-wide instance,
            // so both calls reach the same manager.
            LocalBroadcastManager.getInstance(ChufabaApplication.getContext()).registerReceiver(receiver, new IntentFilter(BroadcastActions.poiCommentChangedAction));
        }
        // If the comment is already known the scroll happens now; otherwise onPoiCommentLoaded
        // does it after the fetch.
        if (addComment && poiComment != null) {
            commentAllFragment.scrollToReply();
            addComment = false;
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroyView() {
        // Unregistering a receiver that was never registered (editable false) does nothing in
        // LocalBroadcastManager.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These four keys are the only state kept across recreation; callback and the loaded likes
        // are not.
        outState.putString(commentUrlKey, commentUrl);
        outState.putParcelable(commentKey, poiComment);
        outState.putBoolean(addCommentKey, addComment);
        outState.putBoolean(editableKey, editable);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        // Runs after onCreateView, so it replaces fields already used to build the views with
        // their saved copies; missing booleans default to false.
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null) {
            commentUrl = savedInstanceState.getString(commentUrlKey);
            poiComment = savedInstanceState.getParcelable(commentKey);
            addComment = savedInstanceState.getBoolean(addCommentKey);
            editable = savedInstanceState.getBoolean(editableKey);
        }
    }

    private void initViews(View view) {
        rootView = view.findViewById(R.id.pc_comment_fragment_root_layout);
        // layoutListener stays attached for the fragment's lifetime, so every later layout pass
        // re-checks the height for the action bar.
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        likeCommentShareView = (LikeCommentShareView) view.findViewById(R.id.LikeCommentShareView);
        likeCommentShareView.setActionCallback(likeActionListener);
        errorTipView = (TextView) view.findViewById(R.id.pc_comment_activity_error_tip_view);
        errorTipView.setOnClickListener(clickListener);
        errorTipView.setVisibility(View.GONE);
        loadingView = (ProgressBar) view.findViewById(R.id.pc_comment_activity_loading);
        loadingView.setOnClickListener(clickListener);
        loadingView.setVisibility(View.GONE);

        // The header is inflated without a parent because CommentAllFragment adds it to its own
        // list as a header view.
        headerView = (ViewGroup) View.inflate(getActivity(), R.layout.pc_comment_header_view_poi_comment, null);

        avatarView = (BaseSimpleDraweeView) headerView.findViewById(R.id.pc_comment_avatar);
        avatarView.setOnClickListener(clickListener);
        ratingBar = (RatingBar) headerView.findViewById(R.id.pc_comment_rating_bar);
        ratingLevelText = (TextView) headerView.findViewById(R.id.pc_comment_rating_level_text);

        locationNameView = (TextView) headerView.findViewById(R.id.location_name);
        locationNameView.setOnClickListener(clickListener);

        descView = (TextView) headerView.findViewById(R.id.pc_comment_desc);

        topicListView = (TopicListView) headerView.findViewById(R.id.topic_list);

        dateView = (TextView) headerView.findViewById(R.id.pc_comment_date);
        planNameView = (TextView) headerView.findViewById(R.id.pc_comment_plan_name);
        planNameView.setOnClickListener(clickListener);
        imageContainer = (LinearLayout) headerView.findViewById(R.id.pc_comment_image_container);
        // imageContainer has no measured width yet; imageLayoutListener waits for the first layout
        // to read it.
        imageContainer.getViewTreeObserver().addOnGlobalLayoutListener(imageLayoutListener);

        likesView = headerView.findViewById(R.id.pc_comment_likes_view);
        // Hidden until refreshLikeAvatars or updateLikeState finds at least one liker.
        likesView.setVisibility(View.GONE);
        likeFlowLayout = (FlowLayout) likesView.findViewById(R.id.pc_comment_like_flowLayout);

        initCommentFragment();
    }

    /**
     * Does nothing until poiComment is known and does nothing on a second call, so onCreateView
     * and onPoiCommentLoaded can both call it. The header and data source are set on the child
     * before the transaction is committed.
     */
    private void initCommentFragment() {
        if (poiComment != null && commentAllFragment == null) {
            commentAllFragment = CommentAllFragment.newInstance(poiComment.uuid, 2);
            commentAllFragment.addHeaderView(headerView);
            commentAllFragment.setDataSource(commentCallback);
            getChildFragmentManager().beginTransaction()
                    .add(R.id.pc_comment_layout, commentAllFragment, PcCommentFragment.class.getName() + "_cmt_frag")
                    .commit();
        }
    }

    /**
     * Fetches the comment only when none was supplied; the spinner shows and the error tip hides
     * during the request, and the token is sent only when a user is logged in.
     */
    private void loadPoiComment() {
        if (poiComment == null) {
            errorTipView.setVisibility(View.GONE);
            loadingView.setVisibility(View.VISIBLE);
            String token = ChufabaApplication.getCurrentUser() != null ? ChufabaApplication.getCurrentUser().auth_token : null;
            CommentApi2.getPoiComment(getActivity(), commentUrl + ".json", token, new ResultCallback<PoiCommentVO>() {
                @Override
                public void onSuccess(int statusCode, PoiCommentVO poiCommentVO) {
                    onPoiCommentLoaded(statusCode, poiCommentVO);
                }

                @Override
                public void onFailure(int statusCode, Throwable throwable) {
                    // isAdded guards getString, which needs the fragment attached; the tip is made
                    // visible either way.
                    errorTipView.setVisibility(View.VISIBLE);
                    if (isAdded()) {
                        errorTipView.setText(getString(R.string.error_network_unavailable_tip));
                    }
                    loadingView.setVisibility(View.GONE);
                }

                public void onPoiCommentLoaded(int statusCode, PoiCommentVO poiCommentVO) {
                    loadingView.setVisibility(View.GONE);
                    // A successful request with no body is treated as a deleted comment and shows
                    // a fixed message.
                    if (poiCommentVO == null) {
                        errorTipView.setVisibility(View.VISIBLE);
                        errorTipView.setText("该印象已被删除");

                    } else {
                        // poiComment has to be set first, because initCommentFragment,
                        // refreshViews, loadLikes and the reply scroll all read it.
                        poiComment = poiCommentVO;
                        initCommentFragment();
                        refreshViews();
                        loadLikes();
                        if (addComment) {
                            commentAllFragment.scrollToReply();
                            addComment = false;
                        }
                    }
                }
            });
        }
    }

    /**
     * The liked count on the action bar follows the list size; each avatar is appended at the end
     * with index -1, so child order matches list order.
     */
    private void refreshLikeAvatars() {
        likeCommentShareView.setLikedCount(likedAvatars.size());
        if (likedAvatars.size() <= 0) {
            likesView.setVisibility(View.GONE);
        } else {
            likesView.setVisibility(View.VISIBLE);
            for (SimpleAvatarVO userModel : likedAvatars) {
                addLikeAvatar(userModel, -1);
            }
        }
    }

    /**
     * Adds one child per liker to likeFlowLayout, at index when it is 0 or more and at the end
     * when it is -1. A null user adds nothing.
     */
    private void addLikeAvatar(SimpleAvatarVO likeUser, int index) {
        if (likeUser == null) {
            return;
        }

        BaseSimpleDraweeView likeAvatarView = new BaseSimpleDraweeView(getActivity());
        likeAvatarView.setHierarchy(ImageUtils.createCoverHierarchy(getResources(), R.color.common_empty_color));
        ImageUtils.displayAvatar(likeUser.avatar, likeAvatarView);
        // Each avatar is a 32 dp square with 8 dp gaps to its right and below.
        FlowLayout.LayoutParams layoutParams = new FlowLayout.LayoutParams(DisplayUtil.dpToPx(32), DisplayUtil.dpToPx(32));
        layoutParams.rightMargin = DisplayUtil.dpToPx(8);
        layoutParams.bottomMargin = DisplayUtil.dpToPx(8);

        // 用户是VIP
        if (likeUser.vipUser) {
            //使用一个相对布局
            likeAvatarView.setId(R.id.common_id);
            RelativeLayout avatarContainer = new RelativeLayout(getActivity());
            avatarContainer.setLayoutParams(layoutParams);
            avatarContainer.setTag(likeUser.id);
            avatarContainer.setOnClickListener(avatarClickListener);
            avatarContainer.addView(likeAvatarView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
            RelativeLayout.LayoutParams vipMarkerParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            vipMarkerParams.addRule(RelativeLayout.ALIGN_RIGHT, R.id.common_id);
            vipMarkerParams.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.common_id);
            ImageView vipMarker = new ImageView(getActivity());
            vipMarker.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            vipMarker.setImageResource(R.drawable.user_vip_tag_small);
            avatarContainer.addView(vipMarker, vipMarkerParams);
            if (index >= 0) {
                likeFlowLayout.addView(avatarContainer, index);
            } else {
                likeFlowLayout.addView(avatarContainer);
            }

        } else {
            likeAvatarView.setTag(likeUser.id);
            likeAvatarView.setOnClickListener(avatarClickListener);
            if (index >= 0) {
                likeFlowLayout.addView(likeAvatarView, index, layoutParams);
            } else {
                likeFlowLayout.addView(likeAvatarView, layoutParams);
            }
        }
    }

    /**
     * Replaces the whole liked list with the server's answer; on failure or a null list the row is
     * cleared, which hides it.
     */
    private void loadLikes() {
        if (poiComment != null) {
            CommentApi2.getCommentLikes(getActivity(), poiComment.uuid, new ResultCallback<ArrayList<SimpleAvatarVO>>() {
                @Override
                public void onSuccess(int statusCode, ArrayList<SimpleAvatarVO> simpleAvatarVOs) {
                    onLikesLoaded(statusCode, simpleAvatarVOs);
                }

                @Override
                public void onFailure(int statusCode, Throwable throwable) {
                    likedAvatars.clear();
                    refreshLikeAvatars();
                }

                public void onLikesLoaded(int statusCode, ArrayList<SimpleAvatarVO> simpleAvatarVOs) {
                    likedAvatars.clear();
                    if (simpleAvatarVOs != null) {
                        likedAvatars.addAll(simpleAvatarVOs);
                    }
                    refreshLikeAvatars();
                }
            });
        }
    }

    /**
     * Re-renders the header from poiComment and can be called repeatedly (from width measurement,
     * fetch, broadcast). It needs both a measured width and a loaded comment; otherwise it returns
     * without touching the views.
     */
    private void refreshViews() {
        if (contentWidth <= 0 || poiComment == null) return;

        ImageUtils.displayAvatar(poiComment.avatar, avatarView);

        if (poiComment.created_at != null) {
            // 时间格式化为yyyy.MM.dd
            String formatDateString = CommonUtils.reformatDate(poiComment.created_at, "yyyy-MM-dd HH:mm:ss", "yyyy.MM.dd");
            if (formatDateString != null) {
                dateView.setText(formatDateString);
            }
        }

        if (!StringUtils2.isBlank(poiComment.plan_name)) {
            String planName = poiComment.plan_name;
            // The fixed prefix is drawn in gray and the plan name after it in green, using the
            // prefix length as the split index.
            SpannableString planNameString = new SpannableString("来自" + planName);
            planNameString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.color_999999)), 0, "来自".length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            planNameString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.common_green)), "来自".length(), planNameString.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            planNameView.setText(planNameString);
        }

        ratingBar.setRating(poiComment.rating);

        // String.valueOf turns a null username into the text "null" instead of throwing.
        String name = String.valueOf(poiComment.username);
        SpannableString sb;
        // A rating of 0 or less appends the label straight after the name, while a positive rating
        // puts a connecting word between name and label.
        if (poiComment.rating <= 0) {
            sb = new SpannableString(name + CommonUtils.getRatingLabel(poiComment.rating));
        } else {
            sb = new SpannableString(name + "觉得" + CommonUtils.getRatingLabel(poiComment.rating));
        }
        // Only the name part is clickable and green, opening the author's profile; the rest of the
        // line is black.
        sb.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View textView) {
                if (poiComment != null) {
                    Intent intent = new Intent(getActivity(), ProfileActivity.class);
                    intent.putExtra(ProfileActivity.EXTRA_UID, poiComment.user_id);
                    startActivity(intent);
                }
            }

            @Override
            public void updateDrawState(TextPaint paint) {
                paint.setColor(getResources().getColor(R.color.common_green));
            }
        }, 0, name.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        sb.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.common_black)), name.length(), sb.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        ratingLevelText.setText(sb);
        // LinkMovementMethod is required for the ClickableSpan to receive taps.
        ratingLevelText.setMovementMethod(LinkMovementMethod.getInstance());

        if (StringUtils2.isBlank(poiComment.poi_name)) {
            locationNameView.setVisibility(View.GONE);
        } else {
            locationNameView.setVisibility(View.VISIBLE);
            locationNameView.setText(poiComment.poi_name);
        }
        if (!StringUtils2.isBlank(poiComment.desc)) {
            descView.setText(poiComment.desc);
        }
        refreshTopics();
        if (editable) {
            // A viewStatus of 1 is reported to the host as true and any other value as false.
            if (poiComment.viewStatus == 1) {
                if (callback != null) {
                    callback.onViewStatusChanged(true);
                }
            } else {
                if (callback != null) {
                    callback.onViewStatusChanged(false);
                }
            }
        }
        likeCommentShareView.setLikeState(poiComment.liked);
        List<String> urls = poiComment.getImages();

        // Brings imageContainer in line with the URL list: an empty list removes every child,
        // existing children are reused by position, and an image reloads only when the URL stored
        // in its tag differs.
        if (CommonUtils.isCollectionEmpty(urls)) {
            while (imageContainer.getChildCount() > 0) {
                imageContainer.removeViewAt(0);
            }
        } else {

            int childCount = imageContainer.getChildCount();
            if (childCount > 0) {
                int i;
                for (i = 0; i < urls.size(); i++) {
                    BaseSimpleDraweeView imageView;
                    // Extra URLs beyond the existing children get newly built views with the same
                    // 3:2 setup as the fresh-build branch below.
                    if (i < childCount) {
                        imageView = (BaseSimpleDraweeView) imageContainer.getChildAt(i);
                    } else {
                        imageView = new BaseSimpleDraweeView(getActivity());
                        GenericDraweeHierarchy hierarchy = ImageUtils.createHierarchy(getResources(), false, false);
                        hierarchy.setActualImageScaleType(ScalingUtils.ScaleType.CENTER_CROP);
                        imageView.setHierarchy(hierarchy);
                        imageView.setAspectRatio(3 / 2f);
                        imageView.setOnClickListener(imageClickListener);
                        imageContainer.addView(imageView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                    }
                    imageView.setTag(i);
                    Object tag = imageView.getTag(R.id.pc_comment_activity_image_url);
                    if (tag == null || !tag.equals(urls.get(i))) {
                        imageView.setTag(R.id.pc_comment_activity_image_url, urls.get(i));
                        ImageUtils.displayImage(urls.get(i), imageView, imageLoadListener, imageView);
                    }
                }
                // Removing at i shifts later children down, so this loop trims the surplus; for
                // example, 3 children and 2 URLs removes the child at index 2 once.
                while (i < imageContainer.getChildCount()) {
                    imageContainer.removeViewAt(i);
                }

            } else {
                // With no children yet, blank URLs are skipped and index counts only the views
                // actually added.
                int index = 0;
                for (String url : urls) {
                    if (TextUtils.isEmpty(url)) {
                        continue;
                    }
                    BaseSimpleDraweeView imageView = new BaseSimpleDraweeView(getActivity());
                    GenericDraweeHierarchy hierarchy = ImageUtils.createHierarchy(getResources(), false, false);
                    hierarchy.setActualImageScaleType(ScalingUtils.ScaleType.CENTER_CROP);
                    imageView.setHierarchy(hierarchy);
                    imageView.setAspectRatio(3 / 2f);
                    imageContainer.addView(imageView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                    imageView.setTag(index);
                    imageView.setTag(R.id.pc_comment_activity_image_url, url);
                    imageView.setOnClickListener(imageClickListener);
                    ImageUtils.displayImage(url, imageView, imageLoadListener, imageView);
                    index++;
                }
            }
        }

        // Vertical padding of 8 dp applies only when images are shown; the 16 dp side padding is
        // kept either way.
        if (imageContainer.getChildCount() > 0) {
            imageContainer.setPadding(DisplayUtil.dpToPx(16), DisplayUtil.dpToPx(8), DisplayUtil.dpToPx(16), DisplayUtil.dpToPx(8));
        } else {
            imageContainer.setPadding(DisplayUtil.dpToPx(16), 0, DisplayUtil.dpToPx(16), 0);
        }
    }

    private void refreshTopics() {
        // Blank topics hide the topic list.
        if (!StringUtils2.isBlank(poiComment.topics)) {
            topicListView.setVisibility(View.VISIBLE);
            topicListView.setData(poiComment.topics);
        } else {
            topicListView.setVisibility(View.GONE);
        }
    }

    /**
     * On confirm the host is first told that a sync is needed. When status is 1 the sync service
     * starts directly; otherwise the local publish status is checked, and the service starts only
     * if the comment could then be marked published, while in any other case mobile-network sync
     * is allowed for this comment.
     */
    public void showRepublishDialog() {
        new CommonDialog2(getActivity())
                .setShowTitle(false)
                .setMessage("未发布成功的印象途游将在wifi环境下为您重新发布")
                .setCancelText("稍后")
                .setConfirmText("立即发布")
                .setConfirmListener(new CommonDialog2.OnDialogButtonClickListener() {
                    @Override
                    public void onClick(Object arg) {
                        if (callback != null) {
                            callback.onViewStatusChanged(true);
                        }
                        if (poiComment.status == 1) {
                            SyncService.start();
                        } else {
                            boolean isStatusUpdated = poiCommentService.checkPoiCommentPublishStatus(poiComment.uuid);
                            if (isStatusUpdated) {
                                if (poiCommentService.updateStatusPublished(poiComment.uuid)) {
                                    SyncService.start();
                                }
                            } else {
                                SyncTaskManager.getInstance().allowMobileSync(poiComment.uuid);
                            }
                        }
                    }
                }).showWithArgument((Object) null);
    }

    /**
     * Items are handled by position: 0 opens topic selection, 1 opens the editor, 2 asks before
     * deleting; only position 2 gets the red text color.
     */
    public void showEditMenu() {
        List<String> items = new ArrayList<>(5);
        items.add("参与话题");
        items.add("编辑");
        items.add("删除");

        SparseIntArray styles = new SparseIntArray();
        styles.put(2, DisplayUtil.getCachedColor(getActivity().getResources(), R.color.personal_center_logout_btn_red));

        SlideUpListDialog.showItemsDialog(getActivity(), items, styles, new SlideUpListDialog.OnItemClickListener() {
            @Override
            public void onClick(int itemId) {
                switch (itemId) {
                    case 0:
                        Intent topicIntent = new Intent(getActivity(), TopicSelectActivity.class);
                        topicIntent.putExtra(PoiCommentEditActivity.EXTRA_WRITE_TOPIC, poiComment.topics);
                        // Request code 1 is the one onActivityResult handles.
                        startActivityForResult(topicIntent, 1);
                        break;
                    case 1:
                        Intent intent = new Intent(getActivity(), PoiCommentEditActivity.class);
                        // The editor receives the database entity looked up by uuid, not the VO
                        // shown here.
                        intent.putExtra(PoiCommentEditActivity.EXTRA_POI_CMT_VO, poiCommentService.getPoiCommentByUuid(poiComment.uuid));
                        startActivity(intent);
                        break;

                    case 2:
                        new CommonDialog2(getActivity())
                                .setShowTitle(false)
                                .setShowCancelButton(true)
                                .setConfirmListener(new CommonDialog2.OnDialogButtonClickListener() {
                                    @Override
                                    public void onClick(Object arg) {
                                        // The local row is deleted and then the change broadcast
                                        // is sent; the receiver finds no row and calls onRepublish
                                        // on the host.
                                        PoiComment delPoiComment = poiCommentService.getPoiCommentByUuid(poiComment.uuid);
                                        poiCommentService.delete(delPoiComment);
                                        ChufabaApplication.sendUpdateViewLocalBroadcastImmediately(BroadcastActions.poiCommentChangedAction);
                                    }
                                }).setMessage(getString(R.string
                                .impression_add_delete_alert)).setConfirmText(getString(R.string
                                .common_delete)).showWithArgument(1);
                        break;
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Runs only for the topic request with returned data. The topic is added to the stored
        // row, and only when addTopics reports a change and the update touches at least one row
        // are the shown topics refreshed and a sync started.
        if (1 == requestCode) {
            if (data != null) {
                String selectedTopic = data.getStringExtra(TopicSelectActivity.EXTRA_TOPIC_NAME);
                PoiComment commentInDB = poiCommentService.getPoiCommentByUuid(poiComment.uuid);
                if (commentInDB != null && commentInDB.addTopics(selectedTopic)) {
                    if (poiCommentService.update(commentInDB) > 0) {
                        poiComment.topics = commentInDB.topics;
                        refreshTopics();
                        SyncService.start();
                    }
                }
            }
        }
    }

    /**
     * The UI work in each callback is posted to the main looper so it runs on the UI thread
     * whichever thread delivers the callback; each outcome shows a message and dismisses the
     * repost dialog.
     */
    private PlatformActionListener platformListener = new PlatformActionListener() {

        @Override
        public void onError(Platform arg0, int arg1, Throwable arg2) {
            // 分享失败的回调
            new Handler(Looper.getMainLooper()).post(new Runnable() {

                @Override
                public void run() {
                    Toast.makeText(PcCommentFragment.this.getActivity(), "分享失败", Toast.LENGTH_LONG).show();
                    if (repostDialog != null) {
                        repostDialog.dismiss();
                    }
                }
            });
        }

        @Override
        public void onComplete(Platform arg0, int arg1, HashMap<String, Object> arg2) {
            // 分享成功的回调
            if (!StringUtils2.isBlank(repostUrl)) {
                RouteThemeCounter.incrementShare(repostUrl);
            }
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
        public void onCancel(Platform arg0, int arg1) {
            // 取消分享的回调
            new Handler(Looper.getMainLooper()).post(new Runnable() {

                @Override
                public void run() {
                    Toast.makeText(PcCommentFragment.this.getActivity(), "分享取消", Toast.LENGTH_LONG).show();
                    if (repostDialog != null) {
                        repostDialog.dismiss();
                    }
                }
            });
        }
    };

    /**
     * Default title, replaced with the place name on each call to showRepostDialog.
     */
    private String shareTitle = "途游-旅行计划";

    /**
     * Builds the share content from the current comment each time the dialog opens and does
     * nothing before the comment is loaded.
     */
    private void showRepostDialog() {
        if (poiComment == null) {
            return;
        }
        repostText = poiComment.getDesc();
        shareTitle = poiComment.poi_name;

        repostUrl = getString(R.string.chufaba_url);
        List<String> images = poiComment.getImages();
        if (!CommonUtils.isCollectionEmpty(images)) {
            // Image paths are turned into full URLs by prefixing imageHost; null entries stay
            // null, and without images a default logo URL is used.
            repostImageUrl = ApiUrls.imageHost + images.get(0);
            repostImageUrls = images.toArray(new String[images.size()]);
            for (int i = 0; i < repostImageUrls.length; i++) {
                if (repostImageUrls[i] != null) {
                    repostImageUrls[i] = ApiUrls.imageHost + repostImageUrls[i];
                }
            }
        } else {
            repostImageUrl = getString(R.string.share_logo_url);
        }
        // The link is the site base URL plus the comment's own path, or plus the notes path built
        // from its uuid; if both are blank it stays the base URL.
        if (!StringUtils2.isBlank(poiComment.url)) {
            repostUrl += poiComment.url;
        } else {
            String noteUrl = NoteUrlUtils.toNotesUrl(poiComment.uuid);
            if (!StringUtils2.isBlank(noteUrl)) {
                repostUrl += noteUrl;
            }
        }
        if (repostDialog == null) {
            repostDialog = new RepostDialog(getActivity(), true, true);
        }
        repostDialog.setCallback(platformListener);

        repostDialog.setResourceType(ResourceType.POI_COMMENT);
        repostDialog.setResourceId(poiComment.id);
        repostDialog.setResourceUUID(poiComment.uuid);
        repostDialog.setChatMessage(ChatMessage.fromPoiComment(poiComment));
        repostDialog.setUserLoginCallback(new SimpleActionListener() {
            @Override
            public void onAction() {
                showLoginDialog(loginCallback);
            }
        });


        repostDialog.setImageUrl(repostImageUrl);
        repostDialog.setImageArray(repostImageUrls);
        repostDialog.setUrl(repostUrl);
        repostDialog.setTitleUrl(repostUrl);
        repostDialog.setTitle(shareTitle);
        // When nobody is logged in or the viewer is not the author, the text gets a prefix naming
        // the author.
        if (ChufabaApplication.getCurrentUser() == null || ChufabaApplication.getCurrentUser().main_account != poiComment.user_id) {
            repostText = String.format(getString(R.string.common_repost_user_format), poiComment.getUserName()) + repostText;
        }
        repostDialog.setText(repostText);
        repostDialog.setSite("途游-旅行计划");
        repostDialog.setSiteUrl("http://tuyou.example");
        repostDialog.show();
    }

    /**
     * Needs a logged-in user and a loaded comment; the current liked flag decides between like and
     * unlike. On success the server's count (null becomes 0) updates the view, and a
     * pcLikeChangedAction broadcast with uuid, like and count lets other screens follow. A failed
     * request leaves everything unchanged.
     */
    private void toggleLike() {
        if (ChufabaApplication.getCurrentUser() != null) {
            if (poiComment == null) {
                return;
            }
            if (!poiComment.liked) {
                PoiCommentApi.likePoiComment(getActivity(), poiComment.uuid,
                        ChufabaApplication.getCurrentUser().auth_token, new ResultCallback<Integer>() {
                            @Override
                            public void onSuccess(int statusCode, Integer obj) {
                                onLikeResult(statusCode, obj);
                            }

                            @Override
                            public void onFailure(int statusCode, Throwable throwable) {

                            }

                            public void onLikeResult(int statusCode, Integer obj) {
                                updateLikeState(true, obj == null ? 0 : obj.intValue());
                                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent(BroadcastActions.pcLikeChangedAction).putExtra("pc_uuid", poiComment.uuid).putExtra("like", true).putExtra("count", obj != null ? obj.intValue() : 0));
                            }
                        });

            } else {
                PoiCommentApi.unlikePoiComment(getActivity(), poiComment.uuid,
                        ChufabaApplication.getCurrentUser().auth_token, new ResultCallback<Integer>() {
                            @Override
                            public void onSuccess(int statusCode, Integer obj) {
                                onLikeResult(statusCode, obj);
                            }

                            @Override
                            public void onFailure(int statusCode, Throwable throwable) {

                            }

                            public void onLikeResult(int statusCode, Integer obj) {
                                updateLikeState(false, obj == null ? 0 : obj.intValue());
                                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent(BroadcastActions.pcLikeChangedAction).putExtra("pc_uuid", poiComment.uuid).putExtra("like", false).putExtra("count", obj != null ? obj.intValue() : 0));
                            }
                        });
            }
        } else {
            // Without a user the login prompt opens; loginPromptCallback retries the like after a
            // successful login.
            showLoginPrompt();
        }
    }

    /**
     * Updates the avatar row, the liked list and the action bar after a like or unlike. The shown
     * liked count is the list size, not likesCount, which is stored only on poiComment.likes.
     */
    private void updateLikeState(boolean like, int likesCount) {
        dataChanged = true;

        // 查找当前用户在点赞头像中的位置
        int position = 0;
        // Looks for the current user by main_account; if the user is not in the list, position
        // ends equal to the list size.
        for (; position < likedAvatars.size(); position++) {
            if (likedAvatars.get(position).id == ChufabaApplication.getCurrentUser().main_account) {
                break;
            }
        }

        // 刷新点赞列表
        if (like) {
            // An existing avatar view moves to the front; for example, with [A, me, B] the view at
            // index 1 moves to index 0. Otherwise a new avatar view is built from the current user
            // and inserted at index 0.
            if (position < likedAvatars.size()) {
                View userLikeView = likeFlowLayout.getChildAt(position);
                likeFlowLayout.removeViewAt(position);
                likeFlowLayout.addView(userLikeView, 0);
            } else {
                SimpleAvatarVO likeUserModel = new SimpleAvatarVO();
                likeUserModel.id = ChufabaApplication.getCurrentUser().main_account;
                likeUserModel.avatar = ChufabaApplication.getCurrentUser().avatar;
                likeUserModel.vipUser = ChufabaApplication.getCurrentUser().vip;
                addLikeAvatar(likeUserModel, 0);
            }
        } else {
            // On unlike only a view found at position is removed.
            if (position < likedAvatars.size()) {
                likeFlowLayout.removeViewAt(position);
                if (likedAvatars.size() < 1) {
                    likeFlowLayout.removeAllViews();
                }
            }
        }

        poiComment.liked = like;
        poiComment.likes = likesCount;

        SimpleAvatarVO likeUserModel = new SimpleAvatarVO();
        likeUserModel.id = ChufabaApplication.getCurrentUser().main_account;
        likeUserModel.avatar = ChufabaApplication.getCurrentUser().avatar;
        likeUserModel.vipUser = ChufabaApplication.getCurrentUser().vip;

        // The list then drops the user's entry and, on like, puts it back at the front, matching
        // the front position given to the view.
        likedAvatars.remove(likeUserModel);
        if (like) {
            likedAvatars.add(0, likeUserModel);
        }

        if (likedAvatars.size() > 0) {
            likesView.setVisibility(View.VISIBLE);
        } else {
            likesView.setVisibility(View.GONE);
        }

        likeCommentShareView.setLikeState(like);
        likeCommentShareView.setLikedCount(likedAvatars.size());
    }

    private LoginDialog.LoginCallback loginPromptCallback = new LoginDialog.LoginCallback() {
        @Override
        public void success(Object arg) {
            // The argument 1 retries toggleLike after login; other values do nothing.
            switch ((Integer) arg) {
                case 1:
                    toggleLike();
                    break;
                default:
                    break;
            }
        }

        @Override
        public void start(Object arg) {

        }

        @Override
        public void cancel(Object arg) {

        }
    };

    /**
     * One prompt dialog is built once and reused, and it is not shown again while already showing.
     */
    private void showLoginPrompt() {
        if (loginPromptDialog == null) {
            loginPromptDialog = new LoginDialog(getActivity(), loginPromptCallback);
        }
        if (!loginPromptDialog.isShowing()) {
            loginPromptDialog.show();
        }
    }

    /**
     * 获取当前评论的评论数量
     *
     * @return 如果数量有效，则返回数量
     */
    public int getCommentCount() {
        // -1 means the comment has not been loaded yet.
        return poiComment != null ? poiComment.getCommentCount() : -1;
    }

    public int getLikesCount() {
        return poiComment != null ? poiComment.getLikesCount() : -1;
    }

    public int getLikedState() {
        // Returns 1 for liked, 0 for not liked and -1 before the comment is loaded.
        return poiComment != null ? (poiComment.liked ? 1 : 0) : -1;
    }

    public PoiCommentVO getPoiComment() {
        return poiComment;
    }

    /**
     * Only hides the child fragment's keyboard and does nothing before the child exists.
     */
    public void refreshComments() {
        if (commentAllFragment != null) {
            commentAllFragment.hideKeyboard();
        }
    }

    /**
     * onRepublish fires when the receiver finds the comment deleted locally; onViewStatusChanged
     * reports whether a sync is needed.
     */
    public interface Callback {
        void onRepublish();

        void onViewStatusChanged(boolean needsSync);
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    /**
     * Fields are set on the instance, not in an arguments bundle. After the system recreates the
     * fragment, only the saved keys come back, and the host sets callback again.
     */
    public static class Builder {

        private String commentUrl;
        private PoiCommentVO poiComment;
        private boolean editable;
        private boolean addComment;
        private Callback callback;

        public Builder() {

        }

        public Builder withCommentUrl(String commentUrl) {
            this.commentUrl = commentUrl;
            return this;
        }

        public Builder withPoiComment(PoiCommentVO poiComment) {
            this.poiComment = poiComment;
            return this;
        }

        public Builder withEditable(boolean editable) {
            this.editable = editable;
            return this;
        }

        public Builder withAddComment(boolean addComment) {
            this.addComment = addComment;
            return this;
        }

        public Builder withCallback(Callback callback) {
            this.callback = callback;
            return this;
        }

        /**
         * A poiComment given here skips the network fetch; without it, commentUrl must be set for
         * loadPoiComment to have a URL to request.
         */
        public PcCommentFragment build() {
            PcCommentFragment fragment = new PcCommentFragment();
            fragment.commentUrl = commentUrl;
            fragment.poiComment = poiComment;
            fragment.editable = editable;
            fragment.addComment = addComment;
            fragment.callback = callback;
            return fragment;
        }
    }

    /**
     * Returns null when nothing changed, otherwise an empty Intent. Before that it updates
     * poiComment.comments in place: a known count of 0 or more gets the child's pending count
     * added (5 plus 2 pending gives 7), while a negative count is replaced with the child's count,
     * so the host reads the new total through getPoiComment.
     */
    public Intent buildResultIntent() {
        if (dataChanged) {
            Intent intent = new Intent();
            if (poiComment != null) {
                if (poiComment.comments >= 0) {
                    poiComment.comments += commentAllFragment.getPendingCount();
                } else {
                    poiComment.comments = commentAllFragment.getCommentCount();
                }
            }
            return intent;
        } else {
            return null;
        }
    }
}
