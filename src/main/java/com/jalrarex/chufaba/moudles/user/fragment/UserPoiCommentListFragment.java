/*
 * Shows a user's point-of-interest comments in a list that scrolls beneath a parent profile
 * header. For the logged-in user the comments come from the local PoiCommentService store, are
 * reloaded when a comment-changed broadcast arrives, and have their like counts merged in from
 * PoiCommentApi. For another user the comments are handed in through setComments and further pages
 * are fetched from UserApi as the list reaches its end. The comments list backs the adapter, and
 * the row position stored in view tags and ViewHolder links each click, dialog and network
 * callback back to its entry. A transparent header view of adjustable height, together with
 * applyScrollY and setScrollY, keeps the list aligned with the parent's scroll position.
 */
package com.jalrarex.chufaba.moudles.user.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.github.ksoichiro.android.observablescrollview.ObservableListView;
import com.github.ksoichiro.android.observablescrollview.ScrollUtils;
import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.app.ChufabaApplication;
import com.jalrarex.chufaba.common.callback.PoiCommentListener;
import com.jalrarex.chufaba.common.dialog.CommonDialog2;
import com.jalrarex.chufaba.common.dialog.LoginDialog;
import com.jalrarex.chufaba.common.view.ImageGroupView;
import com.jalrarex.chufaba.common.view.fresco.BaseSimpleDraweeView;
import com.jalrarex.chufaba.connection.PoiCommentApi;
import com.jalrarex.chufaba.connection.UserApi;
import com.jalrarex.chufaba.connection.callback.ApiUrls;
import com.jalrarex.chufaba.connection.callback.ResultCallback;
import com.jalrarex.chufaba.model.User;
import com.jalrarex.chufaba.model.VO.PoiCommentLikeVO;
import com.jalrarex.chufaba.model.VO.PoiCommentVO;
import com.jalrarex.chufaba.model.service.CustomPoiService;
import com.jalrarex.chufaba.model.service.PoiCommentService;
import com.jalrarex.chufaba.moudles.comment.PcCommentActivity;
import com.jalrarex.chufaba.moudles.common.PhotoEditViewActivity;
import com.jalrarex.chufaba.moudles.impression.detail.ImpressionDetailActivity;
import com.jalrarex.chufaba.moudles.journal.JournalDetailActivity;
import com.jalrarex.chufaba.moudles.location.LocationDetailActivity;
import com.jalrarex.chufaba.moudles.sync.SyncService;
import com.jalrarex.chufaba.moudles.topic.view.TopicListView;
import com.jalrarex.chufaba.task.SyncTaskManager;
import com.jalrarex.chufaba.util.BroadcastActions;
import com.jalrarex.chufaba.util.CommonUtils;
import com.jalrarex.chufaba.util.DisplayUtil;
import com.jalrarex.chufaba.util.LogUtils;
import com.jalrarex.chufaba.util.NetworkUtils;
import com.jalrarex.chufaba.util.StringUtils2;
import com.jalrarex.chufaba.util.ToastUtils;
import com.jalrarex.chufaba.util.image.ImageUtils;
import com.jalrarex.common.base.FlexibleSpaceWithImageBaseFragment;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The fragment runs in one of two modes chosen by isCurrentUser: the own-list mode reads local
 * data and listens for broadcasts, while the other-user mode pages from the server. Any code that
 * changes comments must then call adapter.notifyDataSetChanged and updateEmptyView.
 */
public class UserPoiCommentListFragment extends FlexibleSpaceWithImageBaseFragment {
    /**
     * Final and only ever cleared and refilled, so the adapter and the async callbacks all keep
     * seeing the same list instance.
     */
    private final List<PoiCommentVO> comments = new ArrayList<>();
    private ObservableListView listView;
    private CommentAdapter adapter;
    View headerView;
    private RelativeLayout emptyLayout;
    private TextView emptyTipView;
    /**
     * Server-side total passed to setComments; the scroll listener stops calling loadMore once
     * comments.size() reaches it.
     */
    private int totalCount;
    private boolean isCurrentUser = false;
    private ProfileFragment.TabCountListener profileCallback;
    private int userId;
    private ProgressBar loadingBar;
    /**
     * List position of a like attempted while logged out, kept so loginCallback can send the like
     * after login succeeds.
     */
    private int pendingLikePosition;
    private LoginDialog loginDialog;

    /**
     * When login succeeds, the remembered position is liked through sendLike, which always sends a
     * like and never an unlike.
     */
    private LoginDialog.LoginCallback loginCallback = new LoginDialog.LoginCallback() {
        @Override
        public void success(Object callbackObject) {
            if (ChufabaApplication.getCurrentUser() != null && pendingLikePosition != -1) {
                String token = ChufabaApplication.getCurrentUser().auth_token;
                sendLike(pendingLikePosition, token);
            }
        }

        @Override
        public void start(Object callbackObject) {
        }

        @Override
        public void cancel(Object callbackObject) {
        }
    };

    private PoiCommentListener commentActionCallback;
    /**
     * Computed once in initViews after the spacer header and the loading footer are both added.
     * With one of each it is 2, so 20 comments give the ListView a totalItemCount of 22.
     */
    private int headerFooterCount;

    /**
     * The id is stored under "uid" and read back in onCreate with -1 as the default.
     */
    public static UserPoiCommentListFragment newInstance(int userId) {
        UserPoiCommentListFragment fragment = new UserPoiCommentListFragment();
        Bundle args = new Bundle();
        args.putInt("uid", userId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Only the presence of the "cu" key is checked in onCreate, through containsKey; the stored
     * value is never read.
     */
    public static UserPoiCommentListFragment newInstanceForCurrentUser() {
        UserPoiCommentListFragment fragment = new UserPoiCommentListFragment();
        Bundle args = new Bundle();
        args.putInt("cu", 123);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        if (arguments != null) {
            isCurrentUser = arguments.containsKey("cu");
            if (!isCurrentUser) {
                userId = arguments.getInt("uid", -1);
            }
        }

        // A parent fragment, when present, must be a ProfileFragment because it is cast without a
        // check. Its isCurrentUser value wins over whatever the arguments said.
        if (getParentFragment() != null) {
            isCurrentUser = ((ProfileFragment)getParentFragment()).isCurrentUser;
        } else {
            // With no parent, the header is set to 10 px. The view does not exist yet, so the
            // override only stores the height, and initViews reads it later.
            setHeaderHeight(10);
        }

        // Local comments are loaded only once per instance, when logged in and nothing is loaded
        // yet.
        if (isCurrentUser && ChufabaApplication.getCurrentUser() != null) {
            if (comments.size() < 1) {
                reloadUserData();
            }
        }

        if (isCurrentUser) {
            // Uses the application context and a filter with just poiCommentChangedAction, so
            // loginReceiver only ever sees that action.
            LocalBroadcastManager.getInstance(ChufabaApplication.getContext()).registerReceiver(
                loginReceiver,
                new IntentFilter(BroadcastActions.poiCommentChangedAction));
        }
    }

    @Override
    public void onDestroy() {
        if (isCurrentUser) {
            LocalBroadcastManager.getInstance(ChufabaApplication.getContext())
                .unregisterReceiver(loginReceiver);
        }

        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.common_list_view_layout, container, false);
        initViews(view);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        updateEmptyTip();
    }

    /**
     * The adapter count is comments.size() only, with header and footer excluded, so the custom
     * empty layout appears exactly when there are no comments. This does nothing before initViews
     * creates the adapter.
     */
    private void updateEmptyView() {
        if (adapter != null) {
            if (adapter.getCount() > 0) {
                emptyLayout.setVisibility(View.GONE);
            } else {
                emptyLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    private void updateEmptyTip() {
        if (emptyTipView != null) {
            if (ChufabaApplication.getCurrentUser() != null) {
                emptyTipView.setText("暂无印象");
            } else {
                emptyTipView.setText("登陆写印象");
            }
        }
    }

    @Override
    public void setHeaderHeight(int height) {
        super.setHeaderHeight(height);

        if (getView() != null && headerView != null) {
            AbsListView.LayoutParams lp = new AbsListView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, height);
            headerView.setLayoutParams(lp);
            listView.removeHeaderView(headerView);
            listView.addHeaderView(headerView);

            // 让空视图位于header之下
            if (emptyLayout.getLayoutParams() != null) {
                // The cast requires emptyLayout's parent to be a FrameLayout.
                FrameLayout.LayoutParams param = (FrameLayout.LayoutParams)emptyLayout.getLayoutParams();
                param.topMargin = height;

                emptyLayout.setLayoutParams(param);
            }
        }
    }

    /**
     * The order matters: the header is added first so it takes list position 0, the footer
     * follows, headerFooterCount is counted after both, and only then is the adapter set. On older
     * platform versions, headers must be added before setAdapter.
     */
    private void initViews(View view) {
        // setup adapter
        adapter = new CommentAdapter();

        listView = (ObservableListView)view.findViewById(R.id.scroll);
        headerView = new View(getActivity());
        // Captured as a final value so the layout runnable below uses the header height from
        // creation time, even if setHeaderHeight changes it later.
        final int initialHeaderHeight = headerHeight;
        AbsListView.LayoutParams lp = new AbsListView.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, initialHeaderHeight);
        headerView.setLayoutParams(lp);
        headerView.setBackgroundColor(getResources().getColor(R.color.transparent));
        headerView.setClickable(true);

        listView.addHeaderView(headerView);

        ProfileFragment fragment = (ProfileFragment)getParentFragment();
        if (fragment != null) {
            // Touch interception is handed to the parent's root view so drags can move the profile
            // header as well as the list.
            ViewGroup tabContainer = (ViewGroup)fragment.getViewById(R.id.root);
            listView.setTouchInterceptionViewGroup(tabContainer);
        }

        Bundle arguments = getArguments();
        if (arguments != null && arguments.containsKey("ARG_SCROLL_Y")) {
            final int scrollY = arguments.getInt("ARG_SCROLL_Y", 0);
            ScrollUtils.addOnGlobalLayoutListener(listView, new Runnable() {
                @SuppressLint("NewApi")
                @Override
                public void run() {
                    // Only the remainder within the header height is applied. For example, scrollY
                    // 250 with a 200 px header gives an offset of 50, so the header starts 50 px
                    // above the top.
                    final int offset = scrollY % initialHeaderHeight;
                    listView.setSelectionFromTop(0, -offset);
                }
            });
            applyScrollY(scrollY, view);
        } else {
            applyScrollY(0, view);
        }

        listView.setScrollViewCallbacks(this);

        // empty view
        emptyLayout = (RelativeLayout)view.findViewById(R.id.commonpoi_relative_default);

        // footer view
        View footerView = View.inflate(getActivity(), R.layout.view_footer, null);
        loadingBar = (ProgressBar)footerView.findViewById(R.id.loading_more_view);
        loadingBar.setVisibility(View.GONE);
        // Added as not selectable, so taps on the spinner row never reach itemClickListener.
        listView.addFooterView(footerView, null, false);
        headerFooterCount = listView.getHeaderViewsCount() + listView.getFooterViewsCount();
        listView.setOnScrollListener(scrollListener);

        TextView emptyTip = (TextView)view.findViewById(R.id.common_list_view_empty_tip);
        emptyTip.setText(getString(R.string.poi_comment_fragment_empty_tip));

        // The ListView's own empty view is the tip text; the separate emptyLayout is shown and
        // hidden by updateEmptyView.
        listView.setEmptyView(view.findViewById(R.id.common_list_view_empty_tip));
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(itemClickListener);

        emptyTipView = (TextView)view.findViewById(R.id.commonpoi_txt_default);
        updateEmptyTip();
        updateEmptyView();

        applyScrollY(arguments != null ? arguments.getInt("ARG_SCROLL_Y", 0) : 0, view);
    }

    /**
     * Fetches like data for all of the user's comments in one call, keyed by comment uuid, and
     * merges it through applyLikes. On failure nothing changes and the existing counts remain.
     * Logged out, no request is made.
     */
    private void loadLikes() {
        User user = ChufabaApplication.getCurrentUser();
        if (user != null) {
            PoiCommentApi.getPoiCommentLikes(getActivity(), user.auth_token,
                    new ResultCallback<Map<String, PoiCommentLikeVO>>() {
                        @Override
                        public void onSuccess(int statusCode,
                                              Map<String, PoiCommentLikeVO> likeMap) {
                            handleLikesLoaded(statusCode, likeMap);
                        }

                        @Override
                        public void onFailure(int statusCode, Throwable throwable) {
                        }

                        public void handleLikesLoaded(int statusCode,
                                                      Map<String, PoiCommentLikeVO> likeMap) {
                            applyLikes(likeMap);
                            adapter.notifyDataSetChanged();
                            updateEmptyView();
                        }
                    });
        }
    }

    /**
     * Only comments with a non-blank uuid that appears in the map get their likes, liked and
     * comments fields overwritten; the others keep their values. A null map still refreshes the
     * list.
     */
    private void applyLikes(Map<String, PoiCommentLikeVO> likeMap) {
        if (likeMap != null) {
            for (PoiCommentVO comment : comments) {
                if (!StringUtils2.isBlank(comment.uuid) &&
                        likeMap.containsKey(comment.uuid)) {
                    PoiCommentLikeVO vo = likeMap.get(comment.uuid);
                    if (vo != null) {
                        comment.likes = vo.likes;
                        comment.liked = vo.liked;
                        comment.comments = vo.comments;
                    }
                }
            }
        }

        adapter.notifyDataSetChanged();
        updateEmptyView();
    }

    /**
     * Used for another user's profile. It replaces the whole list and sets the paging total. If it
     * is called before the view exists, the adapter is null and the new data shows once getView
     * runs.
     */
    public void setComments(int totalCount, List<PoiCommentVO> newComments) {
        this.totalCount = totalCount;
        comments.clear();
        if (newComments != null) {
            comments.addAll(newComments);
        }
        if (adapter != null) {
            adapter.notifyDataSetChanged();
            updateEmptyView();
        }
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
    }

    /**
     * A logged-out tap remembers the position and opens the login dialog instead of sending a
     * request.
     */
    private void likeOrLogin(int position) {
        if (ChufabaApplication.getCurrentUser() != null) {
            String token = ChufabaApplication.getCurrentUser().auth_token;
            likeComment(position, token);
        } else {
            pendingLikePosition = position;
            showLoginDialog();
        }
    }

    /**
     * Toggles the like: a comment not yet liked is liked, and a liked one is unliked. The server
     * reply is the new like count, and a null reply is stored as 0. Offline, a toast is shown and
     * nothing is sent.
     */
    private void likeComment(final int position, final String token) {
        if (!NetworkUtils.isNetworkConnected()) {
            ToastUtils.showMessage(getString(R.string.error_network_is_unavaible));
            return;
        }

        if (position >= 0 && position < comments.size()) {
            PoiCommentVO comment = comments.get(position);
            if (!comment.liked) {
                PoiCommentApi.likePoiComment(getActivity(), comment.uuid, token,
                        new ResultCallback<Integer>() {
                            @Override
                            public void onSuccess(int statusCode, Integer data) {
                                handleLikeSuccess(statusCode, data);
                            }

                            @Override
                            public void onFailure(int statusCode, Throwable throwable) {
                                ToastUtils.showMessage("出错了");
                            }

                            public void handleLikeSuccess(int statusCode, Integer data) {
                                updateLikeState(position, true,
                                        data == null ? 0 : data.intValue());
                            }
                        });
            } else {
                PoiCommentApi.unlikePoiComment(getActivity(), comment.uuid, token,
                        new ResultCallback<Integer>() {
                            @Override
                            public void onSuccess(int statusCode, Integer data) {
                                handleLikeSuccess(statusCode, data);
                            }

                            @Override
                            public void onFailure(int statusCode, Throwable throwable) {
                                ToastUtils.showMessage("出错了");
                            }

                            public void handleLikeSuccess(int statusCode, Integer data) {
                                updateLikeState(position, false,
                                        data == null ? 0 : data.intValue());
                            }
                        });
            }
        }
    }

    /**
     * The dialog is built once and reused, and it is only shown when it is not already showing.
     */
    private void showLoginDialog() {
        if (loginDialog == null) {
            loginDialog = new LoginDialog(getActivity(), loginCallback);
        }

        if (!loginDialog.isShowing()) {
            loginDialog.show();
        }
    }

    /**
     * Sends a like only, with no network check, for the position remembered before login.
     */
    private void sendLike(final int position, final String token) {
        if (position >= 0 && position < comments.size()) {
            PoiCommentVO comment = comments.get(position);
            if (comment != null) {
                PoiCommentApi.likePoiComment(getActivity(), comment.uuid, token,
                        new ResultCallback<Integer>() {
                            @Override
                            public void onSuccess(int statusCode, Integer data) {
                                handleLikeSuccess(statusCode, data);
                            }

                            @Override
                            public void onFailure(int statusCode, Throwable throwable) {
                                ToastUtils.showMessage("出错了");
                            }

                            public void handleLikeSuccess(int statusCode, Integer data) {
                                updateLikeState(position, true,
                                        data == null ? 0 : data.intValue());
                            }
                        });
            }
        }
    }

    /**
     * Updates the model and redraws just the matching visible row instead of rebinding the whole
     * list.
     */
    private void updateLikeState(int position, boolean liked, int count) {
        if (position >= 0 && position < comments.size()) {
            PoiCommentVO comment = comments.get(position);
            comment.liked = liked;
            comment.likes = count;

            refreshItemView(position);
        }
    }

    /**
     * Finds the visible row whose ViewHolder.position matches and repeats getView's binding for
     * the like and comment-count widgets only. The header has no ViewHolder tag and is skipped.
     * Rows off screen are left alone, and getView redraws them from comments when they scroll back
     * into view.
     */
    private void refreshItemView(int position) {
        for (int i = -1; i < listView.getChildCount(); i++) {
            View view = listView.getChildAt(i);
            if (view != null) {
                ViewHolder tag = (ViewHolder)view.getTag();
                if (tag != null && tag.position == position) {
                    PoiCommentVO item = comments.get(position);
                    if (item.likes > 0) {
                        tag.usefulText.setText(String.valueOf(item.likes));
                    } else {
                        tag.usefulText.setText("");
                    }

                    if (item.liked) {
                        tag.usefulText.setTextColor(getResources().getColor(R.color.common_green));
                        tag.usefulText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.impression_usefull_checked, 0, 0, 0);
                    } else {
                        tag.usefulText.setTextColor(getResources().getColor(R.color.common_gray));
                        tag.usefulText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.impression_usefull_unchecked, 0, 0, 0);
                    }

                    if (item.comments > 0) {
                        tag.commentCountText.setText(String.valueOf(item.comments));
                    } else {
                        tag.commentCountText.setText("");
                    }

                    break;
                }
            }
        }
    }

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // ListView positions count the header rows too. With one spacer header, tapping the
            // first comment gives 1, which becomes index 0 in comments.
            position = position - listView.getHeaderViewsCount();

            // In topic-selection mode, a tap asks for confirmation and passes the index through
            // the dialog as its argument instead of opening the detail screen.
            if (commentActionCallback != null) {
                if (getActivity() != null) {
                    CommonDialog2 dialog = new CommonDialog2(getActivity());
                    dialog.setShowTitle(false);
                    dialog.setConfirmListener(dialogClickListener);
                    dialog.setMessage("确定选择此印象参与话题？");
                    dialog.showWithArgument(Integer.valueOf(position));
                }
            } else {
                openDetail(position, false);
            }
        }
    };

    /**
     * Runs on confirm. The index returned from the dialog is checked against the list again before
     * the comment is handed to the callback.
     */
    private CommonDialog2.OnDialogButtonClickListener dialogClickListener = new CommonDialog2.OnDialogButtonClickListener() {
        @Override
        public void onClick(Object argument) {
            if (argument != null && argument instanceof Integer && commentActionCallback != null) {
                int position = Integer.valueOf(argument.toString());
                if (position >= 0 && position < comments.size()) {
                    PoiCommentVO item = comments.get(position);
                    if (item != null) {
                        commentActionCallback.onCommentSelected(item);
                    }
                }
            }
        }
    };

    /**
     * Opens the detail screen with the comment as a Parcelable extra. Request code 101 is what
     * onActivityResult matches to apply changes made there. autoFocusComment is true when the
     * comment-count button was tapped.
     */
    private void openDetail(int position, boolean autoFocusComment) {
        if (position >= 0 && position < comments.size()) {
            PoiCommentVO info = comments.get(position);
            if (info != null) {
                Intent intent = new Intent(getActivity(), ImpressionDetailActivity.class)
                    .putExtra(PcCommentActivity.EXTRA_COMMENT, info)
                    .putExtra(BroadcastActions.pcLikeChangedAction, true)
                    .putExtra(PcCommentActivity.EXTRA_ADD_COMMENT, autoFocusComment);

             // Editing is offered only on the user's own list.
             if (isCurrentUser) {
                 intent.putExtra(PcCommentActivity.EXTRA_EDITABLE, true);
             }
             startActivityForResult(intent, 101);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 101 && data != null) {
            if (resultCode == Activity.RESULT_OK) {
                PoiCommentVO info = (PoiCommentVO) data.getParcelableExtra(PcCommentActivity.EXTRA_COMMENT);
                if (info != null) {
                    int position = 0;
                    for (PoiCommentVO item : comments) {
                        if (item.uuid != null && item.uuid.equals(info.uuid)) {
                            if (item.liked != info.liked || item.comments != info.comments) {
                                item.liked = info.liked;
                                item.likes = info.likes;
                                item.comments = info.comments;

                                refreshItemView(position);
                            }

                            break;
                        }
                        position++;
                    }
                }
            }
        }
    }

    /**
     * One row per comment. The listeners are shared by all rows and recover their target from the
     * tag of the clicked view, which getView rewrites on every bind.
     */
    private class CommentAdapter extends BaseAdapter {
        /**
         * Created on first use by showPublishDialog and reused after that.
         */
        private CommonDialog2 syncDialog;

        private View.OnClickListener likeClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The tag is the row's index in comments, set in getView.
                Integer position = (Integer)view.getTag();
                if (position != null) {
                    likeOrLogin(position.intValue());
                }
            }
        };

        private View.OnClickListener journalClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tag is the comment's journalUrl; a null tag makes the tap do nothing.
                if (v.getTag() != null) {
                    Intent intent = new Intent(getActivity(), JournalDetailActivity.class)
                            .putExtra("journal_url", (String)v.getTag());
                    startActivity(intent);
                }
            }
        };

        private View.OnClickListener locationClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tag is the comment itself. A positive poi_id opens the location by id,
                // passed as a string. Otherwise a location object is built from the comment
                // through CustomPoiService.
                if (v.getTag() != null) {
                    PoiCommentVO item = (PoiCommentVO)v.getTag();

                    Intent intent = new Intent(getActivity(), LocationDetailActivity.class);
                    if (item.poi_id > 0) {
                        intent.putExtra("location_id", "" + item.poi_id);
                    } else {
                        intent.putExtra(
                            "location_entity",
                            new CustomPoiService().toLocation(item));
                    }
                    startActivity(intent);
                }
            }
        };

        private View.OnClickListener commentCountClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the detail screen with the comment box focused, using the index stored in
                // the tag.
                openDetail(((Integer)v.getTag()).intValue(), true);
            }
        };

        private View.OnClickListener statusClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPublishDialog(v);
            }
        };

        /**
         * The argument is the status view that was tapped. It is hidden at once, and its tag gives
         * the comment index. Status 1 simply starts syncing. Otherwise, if the store allows
         * publishing, the comment is marked published and syncing starts only when that update
         * succeeds. If publishing is not allowed, mobile-network sync is allowed for that
         * comment's uuid.
         */
        private CommonDialog2.OnDialogButtonClickListener publishDialogCallback = new CommonDialog2.OnDialogButtonClickListener() {
            @Override
            public void onClick(Object argument) {
                ((View)argument).setVisibility(View.GONE);

                PoiCommentVO info = comments.get((Integer)((View)argument).getTag());
                if (info != null) {
                    if (info.status == 1) {
                        SyncService.start();
                    } else {
                        PoiCommentService poiCommentService = new PoiCommentService();
                        boolean shouldPublish = poiCommentService.checkPoiCommentPublishStatus(info.uuid);
                        if (shouldPublish) {
                            boolean result = poiCommentService.updateStatusPublished(info.uuid);
                            if (result) {
                                SyncService.start();
                            }
                        } else {
                            SyncTaskManager.getInstance().allowMobileSync(info.uuid);
                        }
                    }
                }
            }
        };

        private ImageGroupView.ImageClickCallback imageClickCallback = new ImageGroupView.ImageClickCallback() {
            @Override
            public void onImageClick(View view, int position) {
                // The tag holds the comment index, and position is the tapped image within it.
                // Both are bounds-checked before the viewer is opened with a copy of the photo
                // list.
                int commentPosition = (Integer)view.getTag();
                if (commentPosition < 0 || commentPosition >= comments.size()) {
                    return;
                }

                PoiCommentVO info = comments.get(commentPosition);
                if (info == null) {
                    return;
                }

                List<String> photos = info.getImages();
                if (CommonUtils.isCollectionEmpty(photos)
                    || position < 0
                    || position >= photos.size()) {
                    return;
                }

                Intent intent = new Intent(getActivity(), PhotoEditViewActivity.class)
                        .putStringArrayListExtra(PhotoEditViewActivity.EXTRA_PHOTOS, new ArrayList<>(photos))
                        .putExtra(PhotoEditViewActivity.EXTRA_CURRENT_INDEX, position)
                        .putExtra(PhotoEditViewActivity.EXTRA_INFO, info.extra_info)
                        .putExtra(PhotoEditViewActivity.EXTRA_POI_INFO, info);
                startActivity(intent);
            }

            @Override
            public void onAddClick() {
            }
        };

        public CommentAdapter() {
        }

        @Override
        public int getCount() {
            return comments.size();
        }

        @Override
        public Object getItem(int i) {
            return comments.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup viewGroup) {
            ViewHolder vh;
            if (convertView == null) {
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.impression_my_list_item, null);
                vh = new ViewHolder();
                vh.avatarView = (BaseSimpleDraweeView)convertView.findViewById(R.id.impression_my_item_location_avatar);
                vh.poiLayout = convertView.findViewById(R.id.poi_layout);
                vh.ratingBar = (RatingBar)convertView.findViewById(R.id.impression_my_item_rating);
                vh.ratingText = (TextView)convertView.findViewById(R.id.impression_my_item_rating_text);
                vh.nameText = (TextView)convertView.findViewById(R.id.impression_my_item_location_name);
                vh.commentText = (TextView)convertView.findViewById(R.id.impression_my_item_comment);
                vh.dateText = (TextView)convertView.findViewById(R.id.impression_my_item_date);
                vh.planText = (TextView)convertView.findViewById(R.id.impression_my_item_plan_name);
                vh.topicsView = (TopicListView)convertView.findViewById(R.id.pc_topics);

                vh.planText.setOnClickListener(journalClickListener);
                vh.usefulText = (TextView)convertView.findViewById(R.id.impression_my_item_useful_text);
                vh.usefulText.setOnClickListener(likeClickListener);
                vh.commentCountText = (TextView)convertView.findViewById(R.id.impression_my_item_comment_count_text);
                vh.commentCountText.setOnClickListener(commentCountClickListener);
                vh.imageGroup = (ImageGroupView)convertView.findViewById(R.id.impression_my_image_list_group);
                vh.imageGroup.setImageClickCallback(imageClickCallback);
                vh.cityText = (TextView)convertView.findViewById(R.id.poi_city);
                vh.arrowView = (ImageView)convertView.findViewById(R.id.impression_my_item_arrow);
                vh.statusText = (TextView)convertView.findViewById(R.id.impression_my_item_status);

                if (isCurrentUser) {
                    vh.statusText.setOnClickListener(statusClickListener);
                }

                convertView.setTag(vh);
            } else {
                vh = (ViewHolder)convertView.getTag();
                if (vh == null) {
                    convertView = LayoutInflater.from(getActivity()).inflate(R.layout.impression_my_list_item, null);
                    vh = new ViewHolder();
                    vh.avatarView = (BaseSimpleDraweeView)convertView.findViewById(R.id.impression_my_item_location_avatar);
                    vh.poiLayout = convertView.findViewById(R.id.poi_layout);
                    vh.ratingBar = (RatingBar)convertView.findViewById(R.id.impression_my_item_rating);
                    vh.ratingText = (TextView)convertView.findViewById(R.id.impression_my_item_rating_text);
                    vh.nameText = (TextView)convertView.findViewById(R.id.impression_my_item_location_name);
                    vh.commentText = (TextView)convertView.findViewById(R.id.impression_my_item_comment);
                    vh.dateText = (TextView)convertView.findViewById(R.id.impression_my_item_date);
                    vh.planText = (TextView)convertView.findViewById(R.id.impression_my_item_plan_name);
                    vh.topicsView = (TopicListView)convertView.findViewById(R.id.pc_topics);

                    vh.planText.setOnClickListener(journalClickListener);
                    vh.usefulText = (TextView)convertView.findViewById(R.id.impression_my_item_useful_text);
                    vh.usefulText.setOnClickListener(likeClickListener);
                    vh.commentCountText = (TextView)convertView.findViewById(R.id.impression_my_item_comment_count_text);
                    vh.commentCountText.setOnClickListener(commentCountClickListener);
                    vh.imageGroup = (ImageGroupView)convertView.findViewById(R.id.impression_my_image_list_group);
                    vh.imageGroup.setImageClickCallback(imageClickCallback);
                    vh.cityText = (TextView)convertView.findViewById(R.id.poi_city);
                    vh.arrowView = (ImageView)convertView.findViewById(R.id.impression_my_item_arrow);
                    vh.statusText = (TextView)convertView.findViewById(R.id.impression_my_item_status);

                    if (isCurrentUser) {
                        vh.statusText.setOnClickListener(statusClickListener);
                    }

                    convertView.setTag(vh);
                }
            }

            // Tags and the holder position are rewritten on every bind because a recycled row may
            // have shown a different index before.
            if (isCurrentUser) {
                vh.statusText.setTag(Integer.valueOf(position));
            }
            vh.imageGroup.setTag(Integer.valueOf(position));
            vh.usefulText.setTag(Integer.valueOf(position));
            vh.commentCountText.setTag(Integer.valueOf(position));
            vh.position = position;

            PoiCommentVO item = comments.get(position);
            if (item != null) {
                loadCategoryIcon(vh.avatarView, item.poi_category);
                vh.ratingBar.setRating(item.rating);
                // A positive rating shows its label from CommonUtils; zero or below shows a fixed
                // "not rated" text.
                if (item.rating > 0) {
                    vh.ratingText.setText(CommonUtils.getRatingLabel(item.rating));
                } else {
                    vh.ratingText.setText("暂未评星");
                }

                vh.nameText.setText(item.poi_name);
                vh.poiLayout.setTag(item);
                vh.poiLayout.setOnClickListener(locationClickListener);

                if (!StringUtils2.isBlank(item.desc)) {
                    vh.commentText.setVisibility(View.VISIBLE);
                    vh.commentText.setText(item.desc);
                } else {
                    vh.commentText.setVisibility(View.GONE);
                }

                // 只有当前用户自己的列表且viewStatus不为1时显示状态，其他情况显示箭头
                if (isCurrentUser) {
                    if (item.viewStatus == 1) {
                        vh.statusText.setVisibility(View.GONE);
                        vh.arrowView.setVisibility(View.VISIBLE);
                    } else {
                        vh.statusText.setVisibility(View.VISIBLE);
                        vh.arrowView.setVisibility(View.GONE);
                    }
                } else {
                    vh.statusText.setVisibility(View.GONE);
                    vh.arrowView.setVisibility(View.VISIBLE);
                }

                // Reformats created_at from date-time to a dotted date-only form. A blank result,
                // for example from an unparsable value, clears the text so a recycled row shows no
                // stale date.
                String date = CommonUtils.reformatDate(item.created_at, "yyyy-MM-dd HH:mm:ss", "yyyy.MM.dd");
                if (!StringUtils2.isBlank(date)) {
                    vh.dateText.setText(date);
                } else {
                    vh.dateText.setText("");
                }
                if (item.plan_name != null) {
                    vh.planText.setText(item.plan_name);
                } else {
                    vh.planText.setText("");
                }
                // journalClickListener reads this tag and does nothing when it is null.
                vh.planText.setTag(item.journalUrl);

                if (item.likes > 0) {
                    vh.usefulText.setText(String.valueOf(item.likes));
                } else {
                    vh.usefulText.setText("");
                }

                if (item.liked) {
                    vh.usefulText.setTextColor(getResources().getColor(R.color.common_green));
                    vh.usefulText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.impression_usefull_checked, 0, 0, 0);
                } else {
                    vh.usefulText.setTextColor(getResources().getColor(R.color.common_gray));
                    vh.usefulText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.impression_usefull_unchecked, 0, 0, 0);
                }

                if (item.comments > 0) {
                    vh.commentCountText.setText(String.valueOf(item.comments));
                } else {
                    vh.commentCountText.setText("");
                }

                // The location line appears only when both city and country are non-blank, joined
                // by a space.
                if (!StringUtils2.isBlank(item.city) && !StringUtils2.isBlank(item.country)) {
                    vh.cityText.setVisibility(View.VISIBLE);
                    vh.cityText.setText(item.city + " " + item.country);
                } else {
                    vh.cityText.setVisibility(View.GONE);
                }

                if (!StringUtils2.isBlank(item.topics)) {
                    vh.topicsView.setVisibility(View.VISIBLE);
                    vh.topicsView.setData(item.topics);
                } else {
                    vh.topicsView.setVisibility(View.GONE);
                }

                vh.imageGroup.setImages(item.getImages());
            }

            return convertView;
        }

        /**
         * The dialog is configured once. The tapped status view travels as the argument so
         * publishDialogCallback can hide it and read its index.
         */
        private void showPublishDialog(View v) {
            if (syncDialog == null) {
                syncDialog = new CommonDialog2(getActivity());
                syncDialog.setShowTitle(false);
                syncDialog.setMessage("未发布成功的印象示例App将在wifi环境下为您重新发布");
                syncDialog.setCancelText("稍后");
                syncDialog.setConfirmText("立即发布");
                syncDialog.setConfirmListener(publishDialogCallback);
            }

            syncDialog.showWithArgument(v);
        }

        /**
         * A category string that contains the API image host is loaded as a remote image. Three
         * known category names map to their own drawables, and any other name, or a blank value,
         * falls back to the generic category icon.
         */
        private void loadCategoryIcon(BaseSimpleDraweeView imageView, String category) {
            int resId = R.drawable.location_category_more_rec_v2;
            if (!StringUtils2.isBlank(category)) {
                if (category.contains(ApiUrls.imageHost)) {
                    ImageUtils.displayImage(category, imageView);
                } else {
                    if ("景点".equals(category)) {
                        resId = R.drawable.location_category_sight_rec_v2;
                    } else if ("住宿".equals(category)) {
                        resId = R.drawable.location_category_hotel_rec_v2;
                    } else if ("美食".equals(category)) {
                        resId = R.drawable.location_category_food_rec_v2;
                    }

                    ImageUtils.displayResImage(resId, imageView);
                }
            } else {
                ImageUtils.displayResImage(R.drawable.location_category_more_rec_v2, imageView);
            }
        }
    }

    /**
     * position holds the adapter index of the last bind, and refreshItemView and the listeners
     * rely on it to reach the right comment.
     */
    private class ViewHolder {
        int position;
        BaseSimpleDraweeView avatarView;
        TextView nameText;
        TextView cityText;
        RatingBar ratingBar;
        TextView ratingText;
        TextView commentText;
        TextView dateText;
        TextView planText;
        ImageGroupView imageGroup;
        TextView usefulText;
        TextView commentCountText;
        TopicListView topicsView;
        View poiLayout;
        TextView statusText;
        ImageView arrowView;
    }

    /**
     * After each local reload, this receives the number of comments so the parent can update its
     * tab count.
     */
    public void setProfileCallback(ProfileFragment.TabCountListener callback) {
        this.profileCallback = callback;
    }

    /**
     * Reloads only while userDataLoaded is false; a received comment-changed broadcast sets it to
     * true.
     */
    public void refreshOnShow() {
        if (!userDataLoaded) {
            updateEmptyTip();
            reloadUserData();
        }
    }

    /**
     * Only acts in own-list mode. The post to the main looper runs the work on a later main-thread
     * pass, after the caller returns. The local store replaces the list, likes are requested only
     * when there is at least one comment, and the new count goes to the parent.
     */
    private void reloadUserData() {
        LogUtils.debug("TAG", "resetUserData");

        if (isCurrentUser) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    List<PoiCommentVO> data = new PoiCommentService().getPoiCommentVOListOfCurrentUser();
                    comments.clear();
                    if (data != null) {
                        comments.addAll(data);
                    }
                    final boolean requestLike = comments.size() > 0;
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                        updateEmptyView();
                    }
                    if (requestLike) {
                        loadLikes();
                    }

                    if (profileCallback != null) {
                        profileCallback.onCountChanged(comments.size());
                    }
                }
            });
        }
    }

    /**
     * Empties the own list and resets userDataLoaded so the next refreshOnShow loads again. The
     * adapter must already exist, because it is used without a null check.
     */
    public void clearUserData() {
        if (isCurrentUser) {
            userDataLoaded = false;
            comments.clear();
            adapter.notifyDataSetChanged();
            updateEmptyView();
        }
    }

    private boolean userDataLoaded = false;

    /**
     * Ignores the broadcast when logged out. Otherwise it handles the comment-changed action by
     * marking data as loaded and reloading from the local store.
     */
    private BroadcastReceiver loginReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (ChufabaApplication.getCurrentUser() == null) {
                return;
            }

            String action = intent.getAction();
            if (BroadcastActions.poiCommentChangedAction.equals(action)) {
                if (isCurrentUser && ChufabaApplication.getCurrentUser() != null) {
                    userDataLoaded = true;
                }
                reloadUserData();
            }
        }
    };

    public void setCommentActionCallback(PoiCommentListener callback) {
        this.commentActionCallback = callback;
    }

    /**
     * Paging applies only to other users' lists, where isCurrentUser is false.
     */
    private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView absListView, int i) {
        }

        @Override
        public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            if (!isCurrentUser) {
                int count = comments.size();
                // A page is requested when the list is not at the top, the last adapter row is
                // visible, and every comment is already counted. Example: 20 comments, 2 header
                // and footer rows and totalCount 35, with first visible row 15 and 7 visible rows,
                // gives 22 == 22, and 20 < 35 so loadMore runs.
                if (firstVisibleItem != 0 && totalItemCount > 0 && firstVisibleItem + visibleItemCount == totalItemCount
                        && totalItemCount - headerFooterCount == count) {
                    if (count < totalCount) {
                        loadMore();
                    }
                }
            }
        }
    };

    /**
     * Guards against overlapping page requests while the scroll listener keeps firing.
     */
    private boolean loadingMore = false;

    /**
     * The cursor is the id of the last loaded comment, so comments must not be empty here. A
     * returned page is appended; an empty page only hides the spinner, and any later scroll can
     * ask again.
     */
    private void loadMore() {
        if (!loadingMore) {
            showLoadingMore();

            PoiCommentVO last = comments.get(comments.size() - 1);
            if (last != null) {
                UserApi.getUserPoiComments(getActivity(), userId, last.id,
                        new ResultCallback<List<PoiCommentVO>>() {
                            @Override
                            public void onSuccess(int statusCode,
                                                  List<PoiCommentVO> data) {
                                handleMoreComments(statusCode, data);
                            }

                            @Override
                            public void onFailure(int statusCode,
                                                  Throwable throwable) {
                                ToastUtils.showMessage("出错了");
                                hideLoadingMore();
                            }

                            public void handleMoreComments(int statusCode,
                                    List<PoiCommentVO> data) {
                                hideLoadingMore();
                                if (!CommonUtils.isCollectionEmpty(data)) {
                                    comments.addAll(data);
                                    adapter.notifyDataSetChanged();
                                    updateEmptyView();
                                }
                            }
                        });
            }
        }
    }

    /**
     * The spinner's visibility and the loadingMore flag always change together here and in
     * hideLoadingMore.
     */
    private void showLoadingMore() {
        loadingBar.setVisibility(View.VISIBLE);
        loadingMore = true;
    }

    private void hideLoadingMore() {
        loadingBar.setVisibility(View.GONE);
        loadingMore = false;
    }

    @Override
    public void setScrollY(int scrollY, int threshold) {
        View view = getView();
        if (view == null) {
            return;
        }

        ObservableListView listView = (ObservableListView) view.findViewById(R.id.scroll);
        if (listView == null) {
            return;
        }

        View firstVisibleChild = listView.getChildAt(0);
        if (firstVisibleChild != null) {
            int position = 0;
            int offset = scrollY;

            if (threshold < scrollY) {
                int itemHeight = firstVisibleChild.getHeight();
                position = scrollY / itemHeight;
                offset = scrollY % itemHeight;
            }

            listView.setSelectionFromTop(position, -offset);
        }
    }

    @Override
    protected void applyScrollY(int scrollY, View rootView) {
        View backgroundView = rootView.findViewById(R.id.list_background);
        int fragmentContentHeight = DisplayUtil.dpToPx(240.0F);
        int newTranslationY = Math.max(0, fragmentContentHeight + (-scrollY));
        com.nineoldandroids.view.ViewHelper.setTranslationY(backgroundView, newTranslationY);

        ProfileFragment fragment = (ProfileFragment)getParentFragment();
        if (fragment != null) {
            ObservableListView listView = (ObservableListView) rootView.findViewById(R.id.scroll);
            fragment.syncScroll(scrollY, listView);
        }
    }
}
