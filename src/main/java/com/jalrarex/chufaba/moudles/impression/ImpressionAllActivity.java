/*
 * Shows every impression comment for one place in a paged list, merges the user's locally saved
 * comments into the first page, and lets the user like, share, open, reply to and add comments.
 * onCreate reads the Location from the intent or saved state and derives either a numeric poi id
 * or a custom poi UUID. It then builds the list and fetches the first page, and scrolling to the
 * footer fetches further pages using the current list size as the offset. All handlers work on one
 * comments list that the adapter also reads, so changes to it are followed by notifyDataSetChanged
 * or a direct row update, and actions that need an account go through a login dialog whose
 * callback resumes the action.
 */
package com.jalrarex.chufaba.moudles.impression;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.app.ChufabaApplication;
import com.jalrarex.chufaba.common.callback.ItemStateListener;
import com.jalrarex.chufaba.common.callback.SimpleActionListener;
import com.jalrarex.chufaba.common.dialog.LoginDialog;
import com.jalrarex.chufaba.common.dialog.RepostDialog;
import com.jalrarex.chufaba.common.view.ImageGroupView;
import com.jalrarex.chufaba.common.view.poicomment.PoiCommentPublishView;
import com.jalrarex.chufaba.common.view.viewpager.PhotoViewPager;
import com.jalrarex.chufaba.connection.PoiCommentApi;
import com.jalrarex.chufaba.connection.callback.ApiUrls;
import com.jalrarex.chufaba.connection.callback.ResultCallback;
import com.jalrarex.chufaba.model.Location;
import com.jalrarex.chufaba.model.Plan;
import com.jalrarex.chufaba.model.PoiComment;
import com.jalrarex.chufaba.model.User;
import com.jalrarex.chufaba.model.VO.PoiCommentVO;
import com.jalrarex.chufaba.model.VO.PoiCommentsVO;
import com.jalrarex.chufaba.model.enumType.ResourceType;
import com.jalrarex.chufaba.model.service.PlanService;
import com.jalrarex.chufaba.model.service.PoiCommentService;
import com.jalrarex.chufaba.moudles.base.BaseActivity;
import com.jalrarex.chufaba.moudles.chat.model.ChatMessage;
import com.jalrarex.chufaba.moudles.comment.PcCommentActivity;
import com.jalrarex.chufaba.moudles.common.PhotoViewActivity;
import com.jalrarex.chufaba.util.CommonUtils;
import com.jalrarex.chufaba.util.NetworkUtils;
import com.jalrarex.chufaba.util.StringUtils2;
import com.jalrarex.chufaba.util.ToastUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 所有印象列表
 */
public class ImpressionAllActivity extends BaseActivity {
    /**
     * Key used both for the incoming intent extra and for the saved instance state bundle, so a
     * recreated activity finds its Location under the same name.
     */
    public static String EXTRA_LOCATION = "location_entity";

    private LinearLayout addLayout;
    private TextView netErrorTip;
    private ProgressBar loadingProgress;
    private TextView noDataText;

    private PoiCommentPublishView publishView;

    /**
     * True while a load-more request is in flight; the scroll listener checks it so repeated
     * onScroll calls at the bottom don't start overlapping requests.
     */
    private boolean loadingMore;
    private ProgressBar footerProgress;

    private ListView listView;
    private PoiCommentAdapter adapter;
    /**
     * Server id of the place; a value of 0 or less sends requests down the custom-poi path keyed
     * by the location's custom UUID instead.
     */
    private int poiId;
    private Location location;
    private String customPoiUuid;
    private RepostDialog repostDialog;


    private PhotoViewPager photoViewPager;

    private boolean imageViewerShown = false;

    /**
     * Single backing list handed to the adapter in initViews; code here mutates it in place and
     * then refreshes the list view, and positions passed by the adapter's callbacks are indexes
     * into it.
     */
    private final List<PoiCommentVO> comments = new ArrayList<PoiCommentVO>();

    /**
     * Set once a load-more page comes back empty, after which no further pages are requested for
     * the life of the activity.
     */
    private boolean noMoreData = false;
    /**
     * Row index remembered when a like is tapped while logged out, so the like can be sent after
     * login succeeds; -1 means none.
     */
    private int pendingLikePosition = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.impression_all_title);
        setContentView(R.layout.impression_all_layout);
        if (getIntent() != null && getIntent().hasExtra(EXTRA_LOCATION)) {
            this.location = getIntent().getParcelableExtra(EXTRA_LOCATION);
        }
        // Saved state is read after the intent so that, on recreation, the location stored in
        // onSaveInstanceState wins over the launch extra.
        if (savedInstanceState != null && savedInstanceState.containsKey(EXTRA_LOCATION)) {
            this.location = savedInstanceState.getParcelable(EXTRA_LOCATION);
        }
        // poiId stays 0 when there is no location or it has no server id, which later selects the
        // custom-poi request branch.
        if (this.location != null) {
            poiId = location.poi_id;
            customPoiUuid = location.getCustomPoiUUID();
        }
        // Views must exist before loadComments, which toggles the progress bar and error views.
        initViews();
        bindListeners();
        loadComments();
    }

    private void initViews() {
        publishView = (PoiCommentPublishView) findViewById(R.id.impression_poi_comment_publish);

        listView = (ListView) findViewById(R.id.impression_all_listview);
        // Footer holds the load-more spinner; as the last adapter row its position equals
        // comments.size(), which the range check in openCommentDetail rejects.
        View footerView = LayoutInflater.from(this).inflate(R.layout.view_footer, null);
        footerProgress = (ProgressBar) footerView.findViewById(R.id.loading_more_view);
        adapter = new PoiCommentAdapter(this, comments, imageClickListener);
        adapter.setActionListener(commentActionListener);
        listView.addFooterView(footerView);
        listView.setOnScrollListener(scrollListener);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(itemClickListener);

        addLayout = (LinearLayout) findViewById(R.id.impression_all_add_layout);
        netErrorTip = (TextView) findViewById(R.id.impression_all_net_error_tip);
        loadingProgress = (ProgressBar) findViewById(R.id.impression_all_progressbar);
        noDataText = (TextView) findViewById(R.id.impression_all_no_data);

        photoViewPager = (PhotoViewPager) findViewById(R.id.impression_all_photo_view_pager);
        // Single taps on the in-page photo pager close it through hideImageViewer.
        photoViewPager.setOnSingleTapListener(pageTapListener);
    }

    private void bindListeners() {
        // Both views share one listener that dispatches on view id: the add layout opens the
        // editor, the error tip retries loading.
        addLayout.setOnClickListener(addClickListener);
        netErrorTip.setOnClickListener(addClickListener);
    }

    /**
     * Loads the first page only when the list is empty, so a retry from the error tip after a
     * successful load does nothing; the offset passed is therefore 0 in both requests below.
     */
    private void loadComments() {
        if (comments.size() == 0) {
            String authToken = null;
            User user = ChufabaApplication.getCurrentUser();
            if (user != null) {
                authToken = user.auth_token;
            }
            // Spinner shown and error tip hidden before the request; without a network the else
            // branch reverses this and shows the tip, which can be tapped to call this method
            // again.
            loadingProgress.setVisibility(View.VISIBLE);
            netErrorTip.setVisibility(View.GONE);
            if (NetworkUtils.isNetworkConnected()) {
                // A positive poi id queries by id; otherwise the comments are fetched by the
                // location's custom UUID. Both callbacks handle the result in the same way.
                if (poiId > 0) {
                    PoiCommentApi.getPoiComments(this, poiId, authToken, comments.size(), new ResultCallback() {

                        public void handleComments(int statusCode, PoiCommentsVO poiCommentsVO) {
                            loadingProgress.setVisibility(View.GONE);
                            netErrorTip.setVisibility(View.GONE);
                            if (poiCommentsVO == null || poiCommentsVO.comments == null) {
                                noDataText.setVisibility(View.VISIBLE);
                            } else {
                                // The first page replaces whatever the list holds, then local
                                // comments are merged in before the empty-state check and refresh.
                                comments.clear();
                                comments.addAll(poiCommentsVO.comments);
                                mergeLocalComments();
                                updateEmptyView();
                            }
                        }

                        @Override
                        public void onSuccess(int statusCode,  Object content) {
                            handleComments(statusCode, (PoiCommentsVO)content);
                        }

                        // On failure the throwable's text is shown and the spinner hidden; the
                        // error tip stays hidden here.
                        @Override
                        public void onFailure(int statusCode, Throwable t) {
                            if (t != null) {
                                ToastUtils.showMessage(t.toString());
                            }
                            loadingProgress.setVisibility(View.GONE);
                        }

                    });
                }else{
                    PoiCommentApi.getCustomPoiComments(this, location.getCustomPoiUUID(), authToken, comments.size(), new ResultCallback() {

                        public void handleComments(int statusCode, PoiCommentsVO poiCommentsVO) {
                            loadingProgress.setVisibility(View.GONE);
                            netErrorTip.setVisibility(View.GONE);
                            if (poiCommentsVO == null || poiCommentsVO.comments == null) {
                                noDataText.setVisibility(View.VISIBLE);
                            } else {
                                comments.clear();
                                comments.addAll(poiCommentsVO.comments);
                                mergeLocalComments();
                                updateEmptyView();
                            }
                        }

                        @Override
                        public void onSuccess(int statusCode,  Object content) {
                            handleComments(statusCode, (PoiCommentsVO)content);
                        }

                        @Override
                        public void onFailure(int statusCode, Throwable t) {
                            if (t != null) {
                                ToastUtils.showMessage(t.toString());
                            }
                            loadingProgress.setVisibility(View.GONE);
                        }

                    });

                }
            } else {
                loadingProgress.setVisibility(View.GONE);
                netErrorTip.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Precondition: a user is logged in, since main_account is read from the current user; both
     * callers check this first. The plan uuid is looked up from the location's plan id and passed
     * as null when no plan is found. Request code 101 is matched in onActivityResult to insert the
     * new comment.
     */
    private void openCommentEditor() {
        Intent intent = new Intent(ImpressionAllActivity.this, PoiCommentEditActivity.class);
        PlanService planService = new PlanService();
        Plan plan = planService.getPlan(location.plan_id);
        String planUuid = null;
        if (plan != null) {
            planUuid = plan.uuid;
        }
        PoiComment poiComment = new PoiComment(ChufabaApplication.getCurrentUser().main_account, location.uuid,
                customPoiUuid, planUuid, location.poi_id, location.getName());
        poiComment.setPoiCategory(location.category, location.images);
        intent.putExtra(PoiCommentEditActivity.EXTRA_POI_CMT_VO, poiComment);
        startActivityForResult(intent, 101);
    }

    /**
     * Pages arrive in tens, so another page is requested only when the count is a positive
     * multiple of 10: with 20 comments the request uses offset 20, while with 23 or 0 nothing is
     * sent because the last page was short or nothing has loaded yet.
     */
    private void loadMoreComments() {
        if (comments.size() <= 0 || comments.size() % 10 != 0) {
            return;
        }
        if (noMoreData) {
            return;
        }
        if (NetworkUtils.isNetworkConnected()) {
            // Flag and footer spinner are set before the request and cleared in both callbacks, so
            // the scroll listener can trigger the next page only after this one finishes.
            loadingMore = true;
            updateLoadingView();
            String authToken = null;
            User user = ChufabaApplication.getCurrentUser();
            if (user != null) {
                authToken = user.auth_token;
            }
            if (poiId > 0) {
                PoiCommentApi.getPoiComments(this, poiId, authToken, comments.size(), new ResultCallback() {

                    public void handleComments(int statusCode, PoiCommentsVO moreComments) {
                        loadingMore = false;
                        updateLoadingView();
                        // An empty or missing page ends paging through noMoreData; a non-empty one
                        // is appended after the existing rows.
                        if (moreComments == null || moreComments.comments == null || moreComments.comments.size() == 0) {
                            noMoreData = true;
                            return;
                        }
                        comments.addAll(moreComments.comments);
                        adapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onSuccess(int statusCode,  Object content) {
                        handleComments( statusCode, (PoiCommentsVO)content);
                    }

                    // On failure only the loading flag is cleared, so the next scroll to the
                    // bottom retries the same offset.
                    @Override
                    public void onFailure(int statusCode, Throwable t) {
                        loadingMore = false;
                        updateLoadingView();
                    }

                });
            } else {
                PoiCommentApi.getCustomPoiComments(this, location.getCustomPoiUUID(), authToken, comments.size(), new ResultCallback() {

                    public void handleComments(int statusCode, PoiCommentsVO moreComments) {
                        loadingMore = false;
                        updateLoadingView();
                        if (moreComments == null || moreComments.comments == null || moreComments.comments.size() == 0) {
                            noMoreData = true;
                            return;
                        }
                        comments.addAll(moreComments.comments);
                        adapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onSuccess(int statusCode,  Object content) {
                        handleComments( statusCode, (PoiCommentsVO)content);
                    }

                    @Override
                    public void onFailure(int statusCode, Throwable t) {
                        loadingMore = false;
                        updateLoadingView();
                    }

                });
            }
        } else {
            ToastUtils.showMessage(getString(R.string.error_network_is_unavaible));
        }
    }

    /**
     * Adds comments stored on the device for the same place (by poi id, or by custom UUID when
     * there is no id), skipping any whose view object already equals one in the list. Conversion
     * needs the current user, so nothing is merged while logged out. The list is then re-sorted
     * with PoiCommentVO's natural ordering, so local entries land in their sorted place rather
     * than at the end.
     */
    private void mergeLocalComments() {
        List<PoiComment> localComments = null;
        if (poiId > 0) {
            // 附加本地保存的评论
            PoiCommentService commentService = new PoiCommentService();
            localComments = commentService.getPoiCommentListByPoiId(poiId);
        } else if (!StringUtils2.isBlank(customPoiUuid)) {
            PoiCommentService commentService = new PoiCommentService();
            localComments = commentService.getPoiCommentListByCustomPoiUUID(customPoiUuid);
        }
        if (localComments != null && localComments.size() > 0 && ChufabaApplication.getCurrentUser() != null) {
            for (PoiComment localComment : localComments) {
                PoiCommentVO commentVO = localComment.toPoiCommentVO(ChufabaApplication.getCurrentUser());
                if (!comments.contains(commentVO)) {
                    comments.add(commentVO);
                }
            }
            Collections.sort(comments);
        }
    }

    /**
     * Shows the no-data text for an empty list; otherwise refreshes the adapter and hides the
     * text. Callers rely on it for the refresh after changing the list.
     */
    private void updateEmptyView() {
        if (comments == null || comments.size() <= 0) {
            noDataText.setVisibility(View.VISIBLE);
        } else {
            adapter.notifyDataSetChanged();
            noDataText.setVisibility(View.GONE);
        }
    }

    private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // True when the last visible row is the last adapter row, footer included: with
            // firstVisibleItem 5, visibleItemCount 6 and totalItemCount 11 the footer is on
            // screen. onScroll can fire many times while at the bottom, so the loadingMore flag
            // and loadMoreComments' own guards keep it to one request per page.
            boolean loadMore = firstVisibleItem + visibleItemCount == totalItemCount;
            if (loadMore && !loadingMore) {
                loadMoreComments();
            }
        }
    };

    private View.OnClickListener addClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.impression_all_add_layout:
                    // Logged-out users are asked to log in first; addLoginCallback opens the
                    // editor once login succeeds.
                    if (ChufabaApplication.getCurrentUser() != null) {
                        openCommentEditor();
                    } else {
                        showLoginDialog(addLoginCallback);
                    }
                    break;
                case R.id.impression_all_net_error_tip:
                    loadComments();
                    break;
            }
        }
    };

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Positions from the list view count header rows, so they are shifted to index
            // comments; a tap on the footer yields comments.size() and is ignored by
            // openCommentDetail's range check.
            int realPosition = position - listView.getHeaderViewsCount();
            openCommentDetail(realPosition, false);
        }
    };

    /**
     * Receives row actions from the adapter with positions that index comments directly:
     * onItemChange opens the detail screen with the reply editor, onItemEnd opens the share
     * dialog, onItemStart likes or unlikes.
     */
    private ItemStateListener commentActionListener = new ItemStateListener() {

        @Override
        public void onItemChange(int position) {
            openCommentDetail(position, true);
        }

        @Override
        public void onItemEnd(int position) {
            if (position >= 0 && position < comments.size()) {
                final PoiCommentVO comment = comments.get(position);
                if (comment != null) {
                    // The share dialog is created once and reused; its content is set again before
                    // each show.
                    if (repostDialog == null) {
                        repostDialog = new RepostDialog(ImpressionAllActivity.this, true, true);
                    }

                    repostDialog.setUrl(comment.url);
                    repostDialog.setSite(comment.url);
                    repostDialog.setSiteUrl(comment.url);
                    ChatMessage chatMessage = ChatMessage.fromPoiComment(comment);
                    repostDialog.setChatMessage(chatMessage);

                    String poiCommentText = comment.getDesc();
                    String repostText;
                    // The owner's own comment, or any comment when no one is logged in, is shared
                    // as written. Anyone else's text gets a prefix formatted with the current user's name.
                    if (ChufabaApplication.getCurrentUser() == null || ChufabaApplication.getCurrentUser().main_account == comment.user_id) {
                        repostText = poiCommentText;
                    } else {
                        repostText = String.format(getString(R.string.common_repost_user_format), ChufabaApplication.getCurrentUser().name) + poiCommentText;
                    }
                    repostDialog.setText(repostText);
                    repostDialog.setResourceId(comment.id);
                    repostDialog.setResourceUUID(comment.uuid);
                    repostDialog.setResourceType(ResourceType.POI_COMMENT);
                    repostDialog.setUserLoginCallback(repostLoginCallback);
                    repostDialog.setTitle(getString(R.string.app_name));
                    // Image paths are prefixed with the image host: the first becomes the preview
                    // image and the whole array is passed along, with null entries left null. A
                    // comment with no images falls back to the share logo URL and a null array.
                    String imageUrl;
                    String[] imageArray = null;
                    List<String> images = comment.getImages();
                    if (!CommonUtils.isCollectionEmpty(images)) {
                        imageUrl = ApiUrls.imageHost + images.get(0);
                        imageArray = images.toArray(new String[images.size()]);
                        for (int i = 0; i < imageArray.length; i++) {
                            if (imageArray[i] != null) {
                                imageArray[i] = ApiUrls.imageHost + imageArray[i];
                            }
                        }
                    } else {
                        imageUrl = getString(R.string.share_logo_url);
                    }
                    repostDialog.setImageUrl(imageUrl);
                    repostDialog.setImageArray(imageArray);
                    repostDialog.show();
                }
            }
        }

        @Override
        public void onItemStart(int position) {
            // Logged in: toggle right away. Otherwise the position is parked in
            // pendingLikePosition and likeLoginCallback sends the like after login.
            if (ChufabaApplication.getCurrentUser() != null) {
                String authToken = ChufabaApplication.getCurrentUser().auth_token;
                toggleLike(position, authToken);
            } else {
                pendingLikePosition = position;
                showLoginDialog(likeLoginCallback);
            }
        }
    };

    /**
     * Called by the share dialog when sharing needs an account; once login succeeds the repost is
     * sent straight from the dialog kept in repostDialog.
     */
    private SimpleActionListener repostLoginCallback = new SimpleActionListener() {
        @Override
        public void onAction() {
            showLoginDialog(repostCallback);
        }
    };

    private LoginDialog.LoginCallback repostCallback = new LoginDialog.LoginCallback() {

        @Override
        public void start(Object data) {

        }

        @Override
        public void success(Object data) {
            if (repostDialog != null) {
                repostDialog.repostToChufaba();
            }
        }

        @Override
        public void cancel(Object data) {

        }
    };

    private LoginDialog.LoginCallback likeLoginCallback = new LoginDialog.LoginCallback() {

        // After login this sends a like, not a toggle, for the parked position; nothing is sent if
        // no position was parked.
        @Override
        public void success(Object data) {
            if (ChufabaApplication.getCurrentUser() != null) {
                String authToken = ChufabaApplication.getCurrentUser().auth_token;
                if (pendingLikePosition != -1) {
                    likeComment(pendingLikePosition, authToken);
                }
            }
        }

        @Override
        public void start(Object data) {

        }

        @Override
        public void cancel(Object data) {

        }
    };

    private LoginDialog.LoginCallback addLoginCallback = new LoginDialog.LoginCallback() {
        @Override
        public void start(Object data) {

        }

        @Override
        public void success(Object data) {
            if (ChufabaApplication.getCurrentUser() != null) {
                openCommentEditor();
            }
        }

        @Override
        public void cancel(Object data) {

        }
    };

    private ImageGroupView.ImageClickCallback imageClickListener = new ImageGroupView.ImageClickCallback() {
        @Override
        public void onImageClick(View v, int position) {
            // The clicked image view's tag carries the row index into comments, and position is
            // the image index within that row; an out-of-range image index falls back to the first
            // photo.
            if (v.getTag() instanceof Integer) {
                int index = (Integer) v.getTag();
                PoiCommentVO item = comments.get(index);
                if (item != null && item.getImages() != null && item.getImages().size() > 0) {
                    List<String> images = item.getImages();
                    if (position < 0 || position >= images.size()) {
                        position = 0;
                    }
                    Intent intent = new Intent(ImpressionAllActivity.this, PhotoViewActivity.class);
                    intent.putExtra(PhotoViewActivity.EXTRA_CURRENT_INDEX, position);
                    // The images are copied into a new ArrayList for the photo viewer's extra.
                    intent.putExtra(PhotoViewActivity.EXTRA_PHOTOS, new ArrayList<String>(item.getImages()));
                    startActivity(intent);
                }
            }
        }

        @Override
        public void onAddClick() {

        }
    };

    private PhotoViewPager.OnSingleTapListener pageTapListener = new PhotoViewPager.OnSingleTapListener() {
        @Override
        public void onSingleTap() {
            hideImageViewer();
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Only RESULT_OK results are handled; a cancelled editor or detail screen leaves the list
        // as is.
        if (resultCode == RESULT_OK) {
            // Editor result (request 101): when the result flag is set, the publish view is shown
            // with the saved comment, and the comment is put at the top unless an equal entry is
            // already listed.
            if (requestCode == 101 && intent != null && intent.hasExtra(PoiCommentEditActivity.EXTRA_POI_CMT_VO)) {
                boolean show = intent.getBooleanExtra(PoiCommentEditActivity.EXTRA_POI_CMT_RESULT, false);
                PoiComment poiComment = intent.getParcelableExtra(PoiCommentEditActivity.EXTRA_POI_CMT_VO);

                if (show) {
                    publishView.setPoiComment(poiComment);
                    publishView.startShowing();
                }
                if (poiComment != null && ChufabaApplication.getCurrentUser() != null) {
                    PoiCommentVO commentVO = poiComment.toPoiCommentVO(ChufabaApplication.getCurrentUser());
                    if (!comments.contains(commentVO)) {
                        comments.add(0, commentVO);
                        updateEmptyView();
                    }
                }
            } else if (102 == requestCode && intent != null && intent.hasExtra(PcCommentActivity.EXTRA_ADD_DATA)) {
                // Detail result (request 102): the comment id sent in openCommentDetail comes back
                // boxed, and the matching row is found by id. If the detail screen returns a
                // comment it replaces the row; if it returns none, the row is removed. Ids not
                // found in the list are ignored.
                int commentId = (Integer) intent.getSerializableExtra(PcCommentActivity.EXTRA_ADD_DATA);
                int pos = -1;
                int len = comments.size();
                for (int i = 0; i < len; i++) {
                    PoiCommentVO comment = comments.get(i);
                    if (comment != null && comment.id == commentId) {
                        pos = i;
                        break;
                    }
                }
                if (pos >= 0) {
                    PoiCommentVO commentVO = intent.getParcelableExtra(PcCommentActivity.EXTRA_COMMENT);
                    if (commentVO == null) {
                        comments.remove(pos);
                    } else {
                        comments.set(pos, commentVO);
                    }
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Chooses like or unlike from the row's current liked flag; the count the server returns, or 0
     * when it returns none, updates the model and the visible row. Failures are silent and leave
     * the row unchanged. The position is captured when the request starts, so it names whatever
     * row sits there when the reply arrives.
     */
    private void toggleLike(final int position, String authToken) {
        if (NetworkUtils.isNetworkConnected()) {
            if (comments != null && position >= 0 && position < comments.size()) {
                final PoiCommentVO comment = comments.get(position);
                if (!comment.liked) {
                    PoiCommentApi.likePoiComment(this, comment.uuid, authToken, new ResultCallback() {

                        public void handleLikeResult(int statusCode, Integer likes) {
                            markLiked(position, likes == null ? 0 : likes);
                        }

                        @Override
                        public void onSuccess(int statusCode,  Object content) {
                            handleLikeResult(statusCode, (Integer) content);
                        }

                        @Override
                        public void onFailure(int statusCode, Throwable t) {
                        }

                    });
                } else {
                    PoiCommentApi.unlikePoiComment(this,  comment.uuid, authToken, new ResultCallback() {

                        public void handleLikeResult(int statusCode, Integer likes) {
                            markUnliked(position, likes == null ? 0 : likes);
                        }

                        @Override
                        public void onSuccess(int statusCode,  Object content) {
                            handleLikeResult(statusCode, (Integer) content);
                        }

                        @Override
                        public void onFailure(int statusCode, Throwable t) {

                        }
                    });
                }
            }
        } else {
            ToastUtils.showMessage(getString(R.string.error_network_is_unavaible));
        }
    }

    /**
     * Sends a like without checking the network or the row's liked flag; used only to finish a
     * like that was parked until login.
     */
    private void likeComment(final int position, String authToken) {
        if (comments != null && position >= 0 && position < comments.size()) {
            final PoiCommentVO comment = comments.get(position);
            PoiCommentApi.likePoiComment(this, comment.uuid, authToken, new ResultCallback() {

                public void handleLikeResult(int statusCode, Integer likes) {
                    markLiked(position, likes == null ? 0 : likes);
                }

                @Override
                public void onSuccess(int statusCode,  Object content) {
                    handleLikeResult( statusCode, (Integer) content);
                }

                @Override
                public void onFailure(int statusCode, Throwable t) {

                }

            });
        }
    }

    /**
     * Updates the model first so the adapter shows the same state on rebind, then patches the
     * on-screen row directly instead of refreshing the whole list.
     */
    private void markLiked(int position, int likes) {
        if (comments != null && position >= 0 && position < comments.size()) {
            PoiCommentVO comment = comments.get(position);
            comment.liked = true;
            comment.likes = likes;
            updateLikeView(position, true, likes);
        }
    }

    private void updateLikeView(int position, boolean liked, int likes) {
        // Converts an adapter position to a child index among the visible rows: with position 12
        // and first visible 10, child 2 is updated. Off-screen rows give null and are skipped; the
        // adapter draws them from the updated model later.
        int adjustPos = position - listView.getFirstVisiblePosition();
        View view = listView.getChildAt(adjustPos);
        if (view != null) {
            TextView likeText = (TextView) view.findViewById(R.id.impression_all_item_useful_text);
            if (likeText != null) {
                // A zero or negative count shows empty text rather than a number.
                if (likes > 0) {
                    likeText.setText("" + likes);
                } else {
                    likeText.setText("");
                }
                if (liked) {
                    likeText.setTextColor(getResources().getColor(R.color.common_green));
                    likeText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.impression_usefull_checked, 0);
                } else {
                    likeText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.impression_usefull_unchecked, 0);
                    likeText.setTextColor(getResources().getColor(R.color.common_gray));
                }
            }
        }
    }

    private void markUnliked(int position, int likes) {
        if (comments != null && position >= 0 && position < comments.size()) {
            PoiCommentVO comment = comments.get(position);
            comment.liked = false;
            comment.likes = likes;
            updateLikeView(position, false, likes);
        }
    }

    /**
     * Opens the detail screen for a row, with addComment asking for the reply editor; the comment
     * id is sent separately so onActivityResult (request 102) can find the row again. Out-of-range
     * positions, including the footer, and null rows are ignored.
     */
    private void openCommentDetail(int position, boolean addComment) {
        if (position >= 0 && position < comments.size()) {
            PoiCommentVO comment = comments.get(position);
            if (comment != null) {
                startActivityForResult(new Intent(this, PcCommentActivity.class)
                                .putExtra(PcCommentActivity.EXTRA_COMMENT, comment)
                                .putExtra(PcCommentActivity.EXTRA_ADD_DATA, comment.id)
                                .putExtra(PcCommentActivity.EXTRA_ADD_COMMENT, addComment),
                        102);
            }
        }
    }

    /**
     * Only acts while the in-page photo pager is marked shown: clears its photos, hides it and
     * brings the action bar back.
     */
    private void hideImageViewer() {
        if (imageViewerShown) {
            imageViewerShown = false;
            photoViewPager.clearPhotos();
            photoViewPager.setVisibility(View.GONE);
            toggleActionBarWithNoAnimation(true);
        }
    }

    /**
     * Footer spinner mirrors loadingMore; call after every change to that flag.
     */
    private void updateLoadingView() {
        if (loadingMore) {
            footerProgress.setVisibility(View.VISIBLE);
        } else {
            footerProgress.setVisibility(View.GONE);
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes the in-page photo pager first when it is shown, and only otherwise leaves
        // the activity.
        if (this.imageViewerShown) {
            hideImageViewer();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void finish() {
        super.finish();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saves the location under the same key onCreate reads, so recreation reloads the same
        // place.
        outState.putParcelable(ImpressionAllActivity.EXTRA_LOCATION, location);
        super.onSaveInstanceState(outState);
    }
}
