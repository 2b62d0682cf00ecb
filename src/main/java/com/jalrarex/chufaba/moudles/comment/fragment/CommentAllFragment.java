/*
 * Shows a pageable list of comments fetched through a pluggable CommentDataSource, and lets a
 * logged-in user post, reply to and delete comments from an input bar under the list. Pages are
 * requested by the id of the last loaded comment. Results arrive through callbacks that append to
 * one shared list, which the adapter reads directly and is told to redraw. An empty-view tip and a
 * list footer show loading, no-data and error states. The type argument chooses a full mode, or a
 * compact mode with a title header and a count fetched on creation. The data source must be set
 * before the view is created, or nothing is loaded.
 */
package com.jalrarex.chufaba.moudles.comment.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.app.ChufabaApplication;
import com.jalrarex.chufaba.common.dialog.LoginDialog;
import com.jalrarex.chufaba.connection.callback.ResultCallback;
import com.jalrarex.chufaba.connection.callback.TaggedResultCallback;
import com.jalrarex.chufaba.model.VO.CommentVO;
import com.jalrarex.chufaba.moudles.base.BaseFragment;
import com.jalrarex.chufaba.moudles.comment.CommentAdapter;
import com.jalrarex.chufaba.util.CommonUtils;
import com.jalrarex.chufaba.util.DisplayUtil;
import com.jalrarex.chufaba.util.NetworkUtils;
import com.jalrarex.chufaba.util.StringUtils2;
import com.jalrarex.chufaba.util.ToastUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class CommentAllFragment extends BaseFragment {
    /**
     * Argument keys are prefixed with the class name so they cannot clash with other keys in the
     * same Bundle.
     */
    private static final String ARG_COMMENT_URL = CommentAllFragment.class.getName() + "comment_url";
    private static final String ARG_TYPE = CommentAllFragment.class.getName() + "type";
    private static final int TYPE_NORMAL = 1;
    private static final int TYPE_LIMIT = 2;

    private View rootView;
    private ListView listView;
    private View footerView;
    private ProgressBar loadingProgress, footerProgress;
    private TextView emptyTipView, footerNoDataView, headerTitleView;
    private LinearLayout addTotalLayout, addLayout;
    private TextView notLoginTipView, sendButton;
    private EditText commentEditText;
    private ViewGroup.LayoutParams footerLayoutParams;

    private ValueAnimator collapseAnimator;

    /**
     * The same list object is handed to the adapter, so every add or remove here must be followed
     * by notifyDataSetChanged for the rows to change.
     */
    private final ArrayList<CommentVO> comments = new ArrayList<CommentVO>();
    /**
     * Collects the non-blank poi_comment_uuid of each comment removed after a successful delete.
     */
    private ArrayList<String> deletedUuids = new ArrayList<String>();

    private Activity activity;
    private CommentAdapter commentAdapter;
    private LoginDialog loginDialog;

    /**
     * Last footer state applied: 1 loading, 2 no more data, 3 idle; state 2 reads it to decide
     * whether to show the no-more tip.
     */
    private int footerState;

    private String commentUrl;
    private int fragmentType;
    /**
     * Guards against overlapping page requests, and is also held true while the no-more tip is on
     * screen so scrolling cannot start another load.
     */
    private boolean loading = false;
    private boolean showEmptyTip = true;
    private boolean readOnly = false;
    private boolean hideLoadingText = false;    // 加载中不显示文字
    private boolean loadCountOnCreate = false;  // 创建视图时加载评论总数
    private int commentCount;
    /**
     * Rows in the list that are not comments; onScroll subtracts it from the adapter total to
     * check the adapter is in step with the comment list.
     */
    private int headerFooterCount;  // 加入 header, footer 的数量
    private CommentVO replyTarget;
    private CommentDataSource dataSource;

    private ResultCallback<List<CommentVO>> commentsCallback = new
            ResultCallback<List<CommentVO>>() {

        @Override
        public void onSuccess(int id, List<CommentVO> result) {
            // Handles a page result by routing it to onCommentsLoaded, which clears the loading
            // flag and appends.
            onCommentsLoaded(id, result);
        }

        @Override
        public void onFailure(int id, Throwable error) {
            loading = false;
            setFooterState(3);
            // Clearing loading first lets the user retry by scrolling or tapping the tip.
            if (comments.size() == 0) {
                // With no data at all, a failed load shows the retryable network error tip.
                updateEmptyState(3);
            } else {
                updateEmptyState(4);    // 已经有数据的情况下隐藏
                ToastUtils.showMessage(getString(R.string.comment_all_get_comment_fail));
            }
        }

        public void onCommentsLoaded(int id, List<CommentVO> result) {
            loading = false;
            updateEmptyState(4);    // 隐藏空提示

            // An empty page ends paging: with nothing loaded at all it shows the no-data tip,
            // otherwise it asks the footer for the no-more state, which only shows its tip if the
            // footer was loading.
            if (CommonUtils.isCollectionEmpty(result)) {
                if (CommonUtils.isCollectionEmpty(comments)) {
                    updateEmptyState(2);
                    setFooterState(3);
                } else {
                    setFooterState(2);
                }
            } else {
                setFooterState(3);
                // Appends after existing items because pages are requested by the id of the last
                // item, so each page continues from the end.
                comments.addAll(result);
                commentAdapter.notifyDataSetChanged();
            }
        }
    };

    private ResultCallback<Integer> countCallback = new ResultCallback<Integer>() {

        @Override
        public void onSuccess(int id, Integer result) {
            onCountLoaded(id, result);
        }

        @Override
        public void onFailure(int id, Throwable error) {
            // A failed count is treated as zero, which hides the title header.
            commentCount = 0;
            updateHeaderVisibility();
        }

        public void onCountLoaded(int id, Integer result) {
            commentCount = result;
            updateHeaderVisibility();
        }
    };

    /**
     * States are 1 loading, 2 no data, 3 error; any other value, such as 4, only hides the spinner
     * and clears the retry tag and leaves the text as it was. Texts for 2 and 3 are set only in
     * TYPE_NORMAL.
     */
    private void updateEmptyState(int state) {
        loadingProgress.setVisibility(View.GONE);
        // The tag marks the tip as tappable for a retry; it is cleared on every call and set again
        // only in the error state.
        emptyTipView.setTag(null);
        switch (state) {
            case 1:     // loading
                // With hideLoadingText set, the loading state shows nothing, since the spinner was
                // already hidden above.
                if (!hideLoadingText) {
                    emptyTipView.setText("");
                    loadingProgress.setVisibility(View.VISIBLE);
                }
                break;
            case 2:     // no data
                if (fragmentType == TYPE_NORMAL) {
                    emptyTipView.setText(getString(R.string.comment_all_no_data));
                }
                break;
            case 3: // Error
                if (fragmentType == TYPE_NORMAL) {
                    emptyTipView.setText(getString(R.string.error_network_unavailable_tip));
                    // Any non-null tag makes a tap on this tip call loadNextPage in clickListener.
                    emptyTipView.setTag(1);
                }
                break;
        }
    }

    private void updateHeaderVisibility() {
        // The title header exists only in TYPE_LIMIT, so in other modes this does nothing.
        if (headerTitleView != null) {
            if (commentCount < 1) {
                headerTitleView.setVisibility(View.GONE);
            } else {
                headerTitleView.setVisibility(View.VISIBLE);
            }
        }
    }

    private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {

        @Override
        public void onScrollStateChanged(AbsListView absListView, int scrollState) {
            // Any scroll the user starts drops the keyboard and cancels a pending reply, unless
            // scrollToReply is moving the list itself.
            if (!scrollingToReply) {
                hideKeyboard();
                resetInputHint();
            }
        }

        @Override
        public void onScroll(AbsListView absListView, int firstVisibleItem, int
                visibleItemCount, int totalItemCount) {

            // Loads the next page only when all of these hold: the finger has moved up since it
            // went down, the list is not at the top, the last row is visible, and the adapter
            // holds exactly the loaded comments. For example, with one header, one footer and 20
            // comments, a total of 22 minus 2 equals 20.
            int dataCount = comments.size();
            if (touchY < touchDownY && firstVisibleItem != 0 && totalItemCount > 0 &&
                    (firstVisibleItem + visibleItemCount == totalItemCount) &&
                    (totalItemCount - headerFooterCount == dataCount)) {
                loadNextPage();
            }
        }
    };

    private float touchDownY, touchY;

    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            // Records the finger position for onScroll; returning false leaves the touch to the
            // list so scrolling still works.
            touchY = event.getY();
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                touchDownY = touchY;
            }
            return false;
        }
    };

    private View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.comment_all_empty_tip:
                    // Only the error state tags this view, so a tap on the no-data or loading tip
                    // does nothing.
                    if (view.getTag() != null) {
                        loadNextPage();
                    }
                    break;
                case R.id.comment_all_not_login_tip:
                    showCommentLoginDialog();   // 点击登录
                    break;
                case R.id.comment_all_add_btn:  // 点击发送
                    if (ChufabaApplication.getCurrentUser() == null) {
                        showCommentLoginDialog();
                    } else {
                        // Trimmed text is sent, so input made only of spaces becomes empty and is
                        // rejected by sendComment with a length tip.
                        String text = commentEditText.getText() != null ? commentEditText.getText()
                                .toString().trim() : "";
                        sendComment(text);
                    }
                    break;
            }
        }
    };

    private TextWatcher inputWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            updateSendButton();
        }
    };
    /**
     * Starts at 0, matching neither state, so the first updateSendButton call always applies a
     * background.
     */
    private int sendButtonState = 0; // 1 表示禁用， 2 表示可用

    private LoginDialog.LoginCallback loginDialogCallback = new LoginDialog.LoginCallback() {
        @Override
        public void success(Object result) {
            // After a login the input bar switches from the login tip to the editor, and the rows
            // are redrawn.
            updateAddPanel();
            commentAdapter.notifyDataSetChanged();
        }

        @Override
        public void start(Object type) {
        }

        @Override
        public void cancel(Object type) {
        }
    };

    private CommentAdapter.OnCommentActionListener adapterListener = new CommentAdapter
            .OnCommentActionListener() {

        @Override
        public void onReplyComment(CommentVO commentVO) {
            // The target is stored even when the user is not logged in, so the reply hint and ids
            // stay available after logging in.
            replyTarget = commentVO;
            if (commentVO != null) {
                if (ChufabaApplication.getCurrentUser() != null) {
                    scrollToReply();
                } else {
                    showCommentLoginDialog();
                }
            }
        }

        @Override
        public void onDeleteComment(int commentId) {
            // Deletes are ignored without a logged-in user.
            if (ChufabaApplication.getCurrentUser() != null) {
                deleteComment(commentId);
            }
        }
    };

    /**
     * Net number of comments posted minus comments deleted in this fragment, read by callers
     * through getPendingCount.
     */
    private AtomicInteger pendingCount = new AtomicInteger(0);
    private int footerHeight = 0;
    /**
     * Headers added through addHeaderView are kept here so initViews can add them again each time
     * the view is created.
     */
    private final List<View> headerViews = new ArrayList<View>();
    private boolean scrollingToReply = false;
    /**
     * Set when scrollToReply is called before the list exists; initViews runs the scroll after the
     * view is built.
     */
    private boolean pendingReplyScroll = false;

    /**
     * Builds the fragment with its URL and type in the arguments, so both survive the fragment
     * being recreated by the system.
     */
    public static CommentAllFragment newInstance(String url, int type) {
        CommentAllFragment fragment = new CommentAllFragment();
        Bundle args = new Bundle();
        args.putString(ARG_COMMENT_URL, url);
        args.putInt(ARG_TYPE, type);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        commentUrl = getArguments().getString(ARG_COMMENT_URL);
        // A missing type reads as 0, which matches neither constant, so that mode gets no
        // empty-tip text and no title header.
        fragmentType = getArguments().getInt(ARG_TYPE, 0);
        // Compact mode fetches the total count when the view is created and shows no loading
        // spinner.
        if (fragmentType == TYPE_LIMIT) {
            readOnly = true;
            showEmptyTip = false;
            loadCountOnCreate = true;
            hideLoadingText = true;
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.comment_all_fragment_layout, container, false);
        initViews();

        // The comment list is a field and outlives the view, so a recreated view reuses loaded
        // comments instead of fetching the first page again.
        if (comments.size() == 0) {
            loadNextPage();
        }

        // The count is requested only if a data source was set before the view was created.
        if (loadCountOnCreate && dataSource != null) {
            dataSource.loadCommentCount(countCallback);
        }
        return rootView;
    }

    private void initViews() {
        emptyTipView = (TextView) rootView.findViewById(R.id.comment_all_empty_tip);
        loadingProgress = (ProgressBar) rootView.findViewById(R.id.comment_all_progressbar);
        listView = (ListView) rootView.findViewById(R.id.comment_all_listview);
        footerView = View.inflate(getActivity(), R.layout.view_load_more_footer, null);
        footerProgress = (ProgressBar) footerView.findViewById(R.id.loading_more_view);
        footerNoDataView = (TextView) footerView.findViewById(R.id.loading_more_no_data);
        footerNoDataView.setText(getString(R.string.comment_all_no_data_more));
        // Keeps the tip's layout params so the collapse animation can change their height and
        // restore it later.
        footerLayoutParams = footerNoDataView.getLayoutParams();
        listView.addFooterView(footerView);
        listView.setOnScrollListener(scrollListener);
        listView.setOnTouchListener(touchListener);

        commentAdapter = new CommentAdapter(getActivity(), commentUrl, comments);
        commentAdapter.setListener(adapterListener);

        // Headers are added before setAdapter below, which older ListView versions require.
        if (headerViews.size() > 0) {
            for (View headerView : headerViews) {
                listView.addHeaderView(headerView);
            }
        }

        if (fragmentType == TYPE_LIMIT) {
            // In compact mode a built title header stands in for the empty view, which is why
            // setEmptyView is used only in the other branch.
            listView.setBackgroundColor(getResources().getColor(R.color.common_empty_color));

            // 标题
            headerTitleView = new TextView(getActivity());
            headerTitleView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams
                    .MATCH_PARENT, DisplayUtil.dpToPx(36)));
            headerTitleView.setGravity(Gravity.BOTTOM);
            headerTitleView.setPadding(DisplayUtil.dpToPx(16), 0, 0, 0);
            headerTitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            headerTitleView.setTextColor(getResources().getColor(R.color.common_dark_gray));

            headerTitleView.setText("评论");
            // The header starts hidden until a count of at least one arrives.
            updateHeaderVisibility();
            listView.addHeaderView(headerTitleView);
        } else {
            listView.setEmptyView(emptyTipView);
        }
        listView.setAdapter(commentAdapter);

        // Counted after every header and the footer have been added; addHeaderView recounts when a
        // header is added later.
        headerFooterCount = listView.getHeaderViewsCount() + listView.getFooterViewsCount();

        // 新添评论
        addTotalLayout = (LinearLayout) rootView.findViewById(R.id.comment_all_add_total_layout);
        addLayout = (LinearLayout) rootView.findViewById(R.id.comment_all_add_layout);
        commentEditText = (EditText) rootView.findViewById(R.id.comment_all_add_text);
        notLoginTipView = (TextView) rootView.findViewById(R.id.comment_all_not_login_tip);
        sendButton = (TextView) rootView.findViewById(R.id.comment_all_add_btn);

        addLayout.setOnClickListener(clickListener);    // 单独绑定整个文本框的点击事件
        commentEditText.addTextChangedListener(inputWatcher);
        notLoginTipView.setOnClickListener(clickListener);
        emptyTipView.setOnClickListener(clickListener);
        sendButton.setOnClickListener(clickListener);

        updateAddPanel();
        updateSendButton();

        if (pendingReplyScroll) {
            // 视图创建前请求过回复，现在执行
            pendingReplyScroll = false;
            // Delayed so the list has time to lay out before scrolling to the reply.
            listView.postDelayed(new Runnable() {

                @Override
                public void run() {
                    scrollToReply();
                }
            }, 300);
        }
    }

    private void loadNextPage() {
        if (!loading) {     // 防止重复加载
            int startId = 0;
            if (comments.size() > 0) {
                // The id of the last loaded comment is the cursor for the next page; 0 requests
                // the first page.
                startId = comments.get(comments.size() - 1).id;
                updateEmptyState(4);    // 将空提示层隐藏
                setFooterState(1);      // 显示加载中
            } else {
                updateEmptyState(1);    // 显示加载中空视图
            }

            // 检查网络状态
            if (NetworkUtils.isNetworkConnected()) {
                // loading is set only when a request is really made; with no data source it stays
                // true and stops further loads.
                loading = true;
                if (dataSource != null) {
                    // 加载数据
                    dataSource.loadComments(startId, commentsCallback);
                }
            } else {
                // Without a network, existing comments stay and a toast is shown; with none
                // loaded, the retryable error tip is shown and loading stays false.
                if (comments.size() > 0) {
                    ToastUtils.showMessage(getString(R.string.error_network_is_unavaible));
                } else {
                    updateEmptyState(3);
                }
                setFooterState(3);  // 状态恢复
            }
        }
    }

    private void updateSendButton() {
        // 检查输入是否为空
        Editable editable = commentEditText.getText();
        // sendButtonState skips repeat work, so the background is only replaced when the text goes
        // from empty to non-empty or back.
        if (editable != null && editable.length() > 0) {
            if (sendButtonState != 2) {
                sendButtonState = 2;
                sendButton.setClickable(true);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    sendButton.setBackground(getResources().getDrawable(R.drawable
                            .common_text_press_btn_bg));
                } else {
                    sendButton.setBackgroundDrawable(getResources().getDrawable(R.drawable
                            .common_text_press_btn_bg));
                }
            }
        } else {
            if (sendButtonState != 1) {
                sendButtonState = 1;
                sendButton.setClickable(false);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    sendButton.setBackground(getResources().getDrawable(R.drawable
                            .common_text_press_gray_btn_bg));
                } else {
                    sendButton.setBackgroundDrawable(getResources().getDrawable(R.drawable
                            .common_text_press_gray_btn_bg));
                }
            }
        }
    }

    private void resetInputHint() {
        String defaultHint = "评论";
        // Skips setHint when the hint already matches, because this runs on every scroll state
        // change.
        if (!defaultHint.equals(commentEditText.getHint())) {
            commentEditText.setHint(defaultHint);
        }
        // Clearing the target makes the next send a plain comment with reply ids 0.
        replyTarget = null; // 清除回复目标
    }

    private void updateInputHint() {
        String replyPrefix = "回复";
        String hintText = "评论";
        // The reply hint is used only when the target has a sender id and a non-blank name;
        // otherwise the plain comment hint stays.
        if (replyTarget != null && replyTarget.from_id != 0 && !StringUtils2.isBlank(replyTarget.from_name)) {
            hintText = replyPrefix + replyTarget.from_name;
        }
        commentEditText.setHint(hintText);
    }

    private void showCommentLoginDialog() {
        // 显示登录界面对话框
        if (loginDialog == null) {
            loginDialog = new LoginDialog(getActivity(), loginDialogCallback);
        }
        if (!loginDialog.isShowing()) {
            loginDialog.show();
        }
    }

    private void updateAddPanel() {
        // 未登录时，显示登录文本框，点击可弹出登录界面
        if (ChufabaApplication.getCurrentUser() == null) {
            notLoginTipView.setVisibility(View.VISIBLE);
            addLayout.setVisibility(View.GONE);
            addTotalLayout.setBackgroundColor(getResources().getColor(R.color.common_light_gray));
        } else {
            addTotalLayout.setBackgroundColor(getResources().getColor(R.color.common_empty_color));
            notLoginTipView.setVisibility(View.GONE);
            addLayout.setVisibility(View.VISIBLE);
        }
    }

    private void sendComment(final String content) {
        if (dataSource == null) {
            return;
        }

        // 检查通过后，调用 API 添加到服务器
        if (content.length() >= 1) {
            // With no reply target, both ids go to the server as 0.
            int replyToUserId = replyTarget == null ? 0 : replyTarget.from_id;
            int replyId = replyTarget == null ? 0 : replyTarget.id;
            hideKeyboard();
            dataSource.postComment(content, replyId, replyToUserId, new
                    TaggedResultCallback<String, CommentVO>(replyTarget) {

                @Override
                public void onTaggedFailure(CommentVO tag, int id, Throwable error) {
                    ToastUtils.showMessage(getString(R.string.comment_all_add_fail));
                }

                @Override
                public void onTaggedSuccess(CommentVO tag, int id, String result) {
                    int commentId = -1;
                    try {
                        // The server result must parse as a positive id; a non-number leaves -1
                        // and is treated as a failure.
                        commentId = Integer.parseInt(result);
                    } catch (NumberFormatException e) {
                        // ignore
                    }
                    if (commentId > 0) {
                        commentEditText.setText("");
                        resetInputHint();
                        // These counters change only after the server confirms, so a failed post
                        // leaves the count and header as they were.
                        pendingCount.incrementAndGet();
                        commentCount++;
                        updateHeaderVisibility();

                        CommentVO vo = new CommentVO();
                        vo.id = commentId;
                        vo.content = content;
                        // The new row is built on the client with the current time and user, so it
                        // shows without another fetch.
                        vo.time = CommonUtils.formatDate(new Date(), "yyyy-MM-dd HH:mm:ss");

                        // 添加用户信息
                        vo.from_id = ChufabaApplication.getCurrentUser().main_account;
                        vo.from_name = ChufabaApplication.getCurrentUser().name;
                        vo.from_avatar = ChufabaApplication.getCurrentUser().avatar;
                        vo.vipUser = ChufabaApplication.getCurrentUser().vip;

                        // 是否是回复其他用户
                        if (tag != null) {
                            vo.to_id = tag.from_id;
                            vo.to_name = tag.from_name;
                            vo.to_avatar = tag.from_avatar;
                        }

                        // Inserted at the front and scrolled to the first row after the headers,
                        // so the user sees the new comment at the top.
                        comments.add(0, vo);
                        commentAdapter.notifyDataSetChanged();
                        listView.smoothScrollToPositionFromTop(
                                listView.getHeaderViewsCount(), 0);
                        ToastUtils.showMessage(getString(R.string.comment_all_add_success));
                    } else {
                        ToastUtils.showMessage(getString(R.string.comment_all_add_fail));
                    }
                }
            });
        } else {
            ToastUtils.showMessage(getString(R.string.comment_all_text_length_tip));
        }
    }

    private void deleteComment(int id) {
        if (dataSource != null) {
            dataSource.deleteComment(id, new TaggedResultCallback<String, Integer>(id) {

                @Override
                public void onTaggedFailure(Integer tag, int id, Throwable error) {
                    ToastUtils.showMessage(getString(R.string.comment_all_delete_fail));
                }

                @Override
                public void onTaggedSuccess(Integer tag, int id, String result) {
                    // Only the exact result "ok" counts as a successful delete; anything else
                    // shows the failure toast.
                    if (!"ok".equals(result)) {
                        ToastUtils.showMessage(getString(R.string.comment_all_delete_fail));
                    } else {
                        pendingCount.decrementAndGet();
                        ToastUtils.showMessage(getString(R.string.comment_all_delete_success));

                        // Removes by the tag id captured when the request was sent.
                        removeCommentLocally(tag);
                        commentCount--;
                        updateHeaderVisibility();

                        // 更新列表 UI
                        commentAdapter.notifyDataSetChanged();
                        // Deleting the last comment shows the no-data tip, and in TYPE_NORMAL the
                        // empty view appears.
                        if (CommonUtils.isCollectionEmpty(comments)) {
                            updateEmptyState(2);
                        }
                    }
                }
            });
        }
    }

    /**
     * Removes every comment with the given id. The index moves on only when nothing was removed,
     * so back-to-back matches are not skipped.
     */
    private void removeCommentLocally(int id) {
        int index = 0;
        while (index < comments.size()) {
            if (comments.get(index) != null && comments.get(index).id == id) {
                String uuid = comments.get(index).poi_comment_uuid;
                if (!StringUtils2.isBlank(uuid)) {
                    deletedUuids.add(uuid);
                }
                comments.remove(index);
            } else {
                index++;
            }
        }
    }

    private void setFooterState(int status) {
        // Both footer views are hidden first, so each state starts from a blank footer.
        footerProgress.setVisibility(View.GONE);
        footerNoDataView.setVisibility(View.GONE);
        switch (status) {
            case 1:     // 加载中
                footerState = status;
                footerProgress.setVisibility(View.VISIBLE);
                break;
            case 2:     // 没有更多数据
                // The no-more tip shows only after a load-more that was in progress, so a repeat
                // empty result does not show it again.
                if (footerState == 1) {
                    showFooterNoDataTip();  // 显示无数据提醒，并延时收回
                }
                footerState = status;
                break;
            case 3:     // 恢复
                footerState = status;
                break;

        }
    }

    private void showFooterNoDataTip() {
        // 显示无数据提醒（3秒后收起）
        footerNoDataView.setVisibility(View.VISIBLE);

        // Holding loading true here stops onScroll from asking for more while the tip is visible;
        // onAnimationEnd releases it.
        loading = true; // 收起动画结束前不再加载
        footerNoDataView.postDelayed(
                new Runnable() {
                    @Override
                    public void run() {
                        collapseNoDataTip();
                    }
                }
                , 3000);
    }

    private void collapseNoDataTip() {
        // Cancelling a running collapse also runs its end listener, which resets loading and
        // restores the footer.
        if (collapseAnimator != null) { // 检查这个 animator 是否正在执行，可以先取消
            collapseAnimator.cancel();
        }

        // The full height is measured once, on the first collapse, while the tip is still laid out
        // at its natural size.
        if (footerHeight <= 0) {
            footerHeight = footerNoDataView.getHeight();
        }

        collapseAnimator = ValueAnimator.ofInt(footerHeight, 0).setDuration(300);
        collapseAnimator.addUpdateListener(
                new ValueAnimator.AnimatorUpdateListener() {

                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        // Shrinks the tip step by step from the measured height to 0 over 300 ms.
                        footerLayoutParams.height = (Integer) animation.getAnimatedValue();
                        footerNoDataView.setLayoutParams(footerLayoutParams);
                    }
                }
        );
        collapseAnimator.addListener(new AnimatorListenerAdapter() {

            @Override
            public void onAnimationCancel(Animator animation) {
                super.onAnimationCancel(animation);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                loading = false;
                collapseAnimator = null;
                // Resets the touch positions, so onScroll needs a new upward drag before it loads
                // again.
                touchY = touchDownY = 0;
                if (footerNoDataView != null) {
                    // Posted so the footer is reset and the tip gets its full height back after
                    // the animation is done, ready for the next time it is shown.
                    footerNoDataView.post(new Runnable() {
                        @Override
                        public void run() {
                            setFooterState(3);
                            footerLayoutParams.height = footerHeight;
                            footerNoDataView.setLayoutParams(footerLayoutParams);
                        }
                    });
                }
            }
        });
        collapseAnimator.start();
    }

    public void hideKeyboard() {
        // Falls back from the current activity to the attached one, then to the application
        // context, so the keyboard can still be hidden after the fragment is detached.
        Context context = null;
        if (getActivity() != null) {
            context = getActivity();
        } else if (activity != null) {
            context = activity;
        } else if (ChufabaApplication.getContext() != null) {
            context = ChufabaApplication.getContext();
        }
        CommonUtils.hideKeyboard(context, commentEditText);
    }

    public int getPendingCount() {
        return pendingCount.get();
    }

    public ArrayList<CommentVO> getPreviewComments() {
        // With three or fewer items, this returns the live list itself; otherwise it returns a new
        // list of the first three. For example, five comments give a new list of the first three.
        return comments.size() <= 3 ? comments : new ArrayList<CommentVO>(comments.subList(0, 3));
    }

    public int getCommentCount() {
        return commentCount;
    }

    public void addHeaderView(View view) {
        // A view is added only once; before the list exists it is just stored, and initViews adds
        // it later.
        if (view != null && !headerViews.contains(view)) {
            headerViews.add(view);
            if (listView != null) {
                listView.addHeaderView(view);
                headerFooterCount = listView.getHeaderViewsCount() + listView.getFooterViewsCount();
            }
        }
    }

    public void scrollToReply() {
        if (listView == null) {
            // 视图尚未创建，等创建后再滚动
            pendingReplyScroll = true;
            return;
        }

        // 找到回复的评论
        int position = comments.indexOf(replyTarget);
        if (position < 0) {
            // With the target not found, -1 plus the header count lands on the row just above the
            // first comment. With no comments at all, it becomes 100, offset by the headers as
            // well.
            position = -1;
            if (comments.size() < 1) {
                position = 100;
            }
        }

        // Blocks onScrollStateChanged from clearing the keyboard and reply target until 250 ms
        // after this scroll starts.
        scrollingToReply = true;
        CommonUtils.focusAndShowKeyboard(getActivity(), commentEditText);   // 显示软键盘
        updateInputHint();  // 显示回复

        final int pos = position;
        // The scroll waits 450 ms, which lets the keyboard open before the list moves.
        listView.postDelayed(new Runnable() {
            @Override
            public void run() {
                listView.smoothScrollToPositionFromTop(pos + listView.getHeaderViewsCount(), 0, 0);
                listView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        scrollingToReply = false;
                    }
                }, 250);
            }
        }, 450);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the URL under the same key used for the arguments.
        outState.putString(ARG_COMMENT_URL, commentUrl);
    }

    public void setDataSource(CommentDataSource source) {
        this.dataSource = source;
    }

    public interface CommentDataSource {

        /**
         * start is the id of the last loaded comment, or 0 for the first page; an empty result
         * ends paging.
         */
        void loadComments(int start, ResultCallback<List<CommentVO>> callback);

        void loadCommentCount(ResultCallback<Integer> callback);

        /**
         * replyId and replyToId are 0 for a plain comment; the result must be the new comment id
         * as a decimal string.
         */
        void postComment(String text, int replyId, int replyToId, ResultCallback<String> callback);

        /**
         * The result must be exactly "ok" for the fragment to remove the comment locally.
         */
        void deleteComment(int id, ResultCallback<String> callback);
    }
}
