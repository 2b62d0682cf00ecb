/*
 * Shows the current user's notifications in a pull-to-refresh list with paging, keeps their read
 * state in step locally and on the server, and turns taps into navigation or an inline reply box.
 * onResume reloads the first page through NotificationLoader with cursor 0 and marks everything
 * read; refreshCallback replaces the contents of the shared notifications list that the adapter
 * renders. Scrolling to the footer with at least eight items calls loadMore, which asks for the
 * page after the last item's id and appends it in loadMoreCallback. Item clicks dispatch on the
 * notification's category, and categories 5 and 6 open a reply bar whose send button posts a
 * comment for the item at selectedPosition. The flags isLoadingMore, isHidingNoMoreTip and
 * isAutoScrolling coordinate these asynchronous steps.
 */
package com.jalrarex.chufaba.moudles.common.notification;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.app.ChufabaApplication;
import com.jalrarex.chufaba.common.view.FeedFragmentSwipeRefreshLayout;
import com.jalrarex.chufaba.connection.CommentApi;
import com.jalrarex.chufaba.connection.NotificationApi;
import com.jalrarex.chufaba.connection.callback.ResultCallback;
import com.jalrarex.chufaba.db.DbHelper;
import com.jalrarex.chufaba.model.Notification;
import com.jalrarex.chufaba.model.VO.FindItemVO;
import com.jalrarex.chufaba.model.enumType.NotificationSubType;
import com.jalrarex.chufaba.moudles.base.BaseFragment;
import com.jalrarex.chufaba.moudles.comment.PcCommentActivity;
import com.jalrarex.chufaba.moudles.find.FindEventCommentActivity;
import com.jalrarex.chufaba.moudles.fund.FundActivity;
import com.jalrarex.chufaba.moudles.impression.detail.ImpressionDetailActivity;
import com.jalrarex.chufaba.moudles.journal.JournalDetailActivity;
import com.jalrarex.chufaba.moudles.plan.PlanDetailActivity;
import com.jalrarex.chufaba.moudles.recommend.RoutesDetailActivity;
import com.jalrarex.chufaba.moudles.setting.NotificationActivity;
import com.jalrarex.chufaba.moudles.setting.NotificationAdapter;
import com.jalrarex.chufaba.moudles.setting.NotificationDetailActivity;
import com.jalrarex.chufaba.moudles.user.ProfileActivity;
import com.jalrarex.chufaba.task.NotificationLoader;
import com.jalrarex.chufaba.util.NetworkUtils;
import com.jalrarex.chufaba.util.StringUtils2;
import com.jalrarex.chufaba.util.ToastUtils;
import com.jalrarex.chufaba.util.CommonUtils;

import java.util.ArrayList;
import java.util.List;

public class NotificationListFragment extends BaseFragment {
    private FeedFragmentSwipeRefreshLayout swipeRefreshLayout;
    private ListView listView;
    private View rootView;
    private TextView noDataView;
    private ProgressBar progressBar;
    private NotificationAdapter adapter;
    /**
     * Set when the no-more tip is shown and cleared only after collapseNoMoreTip restores it;
     * while true, loadMore does nothing, so paging is held back for about 3.3 seconds after each
     * request.
     */
    private boolean isHidingNoMoreTip = false;
    /**
     * The one list the adapter wraps; callbacks change it in place and then notify the adapter, so
     * it must not be swapped for a new list object.
     */
    private List<Notification> notifications = new ArrayList<>();
    private DbHelper<Notification> databaseManager = new DbHelper<>();
    private NotificationLoader repository;

    private View loadMoreFooter;
    private ProgressBar loadMoreProgressBar;
    private TextView loadMoreNoDataView;
    /**
     * Set when a page request starts and cleared in loadMoreCallback; onScroll checks it to avoid
     * stacking requests, and updateLoadMoreFooter shows the spinner from it.
     */
    private boolean isLoadingMore;
    private LinearLayout commentAddLayout;
    private TextView commentSendButton;
    private EditText commentEditText;
    /**
     * Index into notifications, without header views, of the item being replied to; it starts at 0
     * as an int field, so every read is bounds-checked against the list size.
     */
    private int selectedPosition;

    /**
     * Y coordinates written by listTouchListener on each touch event; touchDownY keeps the value
     * from the latest ACTION_DOWN.
     */
    private float touchDownY;
    private float lastTouchY;
    /**
     * True while showCommentBox scrolls the list itself, so the scroll listener does not close the
     * reply bar it has just opened.
     */
    private boolean isAutoScrolling = false;

    public static NotificationListFragment newInstance() {
        return new NotificationListFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.notification_list_fragment_layout, container, false);
        // Inflated without a parent because it becomes a list footer in initViews, which needs
        // both this view and rootView to exist.
        loadMoreFooter = inflater.inflate(R.layout.view_load_more_footer, null);
        initViews();
        // Created after initViews; loadData checks it for null, and onResume runs later in the
        // lifecycle, so the first load sees it set.
        repository = new NotificationLoader(getActivity(), ChufabaApplication.getCurrentUser());
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on each resume: the first page is fetched asynchronously, while markAllAsRead works
        // at once on the rows already in memory and in the database.
        loadData();
        markAllAsRead();
    }


    private void initViews() {
        listView = (ListView) rootView.findViewById(R.id.notification_list_listview);
        listView.setOnScrollListener(scrollListener);
        // Returns false, so the list still scrolls and handles clicks as usual.
        listView.setOnTouchListener(listTouchListener);
        commentAddLayout = (LinearLayout) rootView.findViewById(R.id.comment_add_layout);
        commentEditText = (EditText) rootView.findViewById(R.id.comment_all_add_text);
        // Losing focus in the reply field closes the reply bar and the keyboard.
        commentEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View arg0, boolean hasFocus) {
                Log.w("onFocusChange  >", "onFocusChange :" + hasFocus);
                if (!hasFocus) {
                    hideCommentBox();
                }
            }
        });

        commentSendButton = (TextView) rootView.findViewById(R.id.comment_all_add_btn);
        commentSendButton.setOnClickListener(commentButtonListener);

        loadMoreProgressBar = (ProgressBar) loadMoreFooter.findViewById(R.id.loading_more_view);
        loadMoreNoDataView = (TextView) loadMoreFooter.findViewById(R.id.loading_more_no_data);
        loadMoreNoDataView.setText(getString(R.string.notification_list_no_data_more));
        // The footer is added before setAdapter, which older platform versions require for footer
        // views.
        listView.addFooterView(loadMoreFooter);
        listView.setOnScrollListener(scrollListener);

        adapter = new NotificationAdapter(getActivity(), notifications);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(itemClickListener);

        progressBar = (ProgressBar) rootView.findViewById(R.id.notification_list_progressbar);
        noDataView = (TextView) rootView.findViewById(R.id.notification_list_no_data);

        swipeRefreshLayout = (FeedFragmentSwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_layout);
        // Pull to refresh reloads from the first page, and refreshCallback clears the spinner when
        // results arrive.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                swipeRefreshLayout.setRefreshing(true);
                loadData();
            }
        });
    }

    /**
     * Cursor 0 asks for the first page; the result goes to refreshCallback, which replaces the
     * list and hides the progress bar shown here.
     */
    private void loadData() {
        if (repository != null) {
            progressBar.setVisibility(View.VISIBLE);
            repository.load(0, refreshCallback);
        }

    }

    /**
     * Posts the trimmed text to the selected item's link, addressed to its sender; if a refresh
     * has shrunk the list below selectedPosition, the click does nothing.
     */
    private View.OnClickListener commentButtonListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.comment_all_add_btn:
                    if (selectedPosition >= 0 && selectedPosition < notifications.size()) {
                        Notification notification = notifications.get(selectedPosition);
                        submitComment(notification.link, commentEditText.getText().toString().trim(), notification.from_user_id);
                    }
                    break;
            }
        }
    };

    private View.OnTouchListener listTouchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            lastTouchY = event.getY();
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                touchDownY = lastTouchY;
            }
            return false;
        }
    };

    private NotificationLoader.NotificationCallback refreshCallback = new NotificationLoader.NotificationCallback() {

        @Override
        public void onResult(List<Notification> result) {
            progressBar.setVisibility(View.GONE);
            noDataView.setVisibility(View.GONE);
            // Checked before the list is cleared, so the activity is told only when the list was
            // empty before this load, as on the first fill.
            if(notifications.size() == 0 && getActivity() instanceof NotificationActivity){
                ((NotificationActivity) getActivity()).onNotificationsLoaded();
            }
            // clear then addAll keeps the same list instance that the adapter holds.
            notifications.clear();
            notifications.addAll(result);
            adapter.notifyDataSetChanged();
            swipeRefreshLayout.setRefreshing(false);
        }
    };

    private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {

        // Any scroll state change closes the reply bar, except while showCommentBox is scrolling
        // on its own.
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            if (!isAutoScrolling) {
                hideCommentBox();
            }
        }

        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // totalItemCount includes the footer, so this is true once the footer comes into view;
            // for example 10 items plus footer give 11, and first 5 with 6 visible gives 11. The
            // minimum of 8 items keeps a short list from paging.
            if (firstVisibleItem + visibleItemCount == totalItemCount) {
                if (!isLoadingMore && notifications.size() >= 8) {
                    loadMore(true);
                }
            }
        }
    };

    private NotificationLoader.NotificationCallback loadMoreCallback = new NotificationLoader.NotificationCallback() {

        @Override
        public void onResult(List<Notification> result) {
            // Cleared on every result, so an empty or null page still lets a later scroll try
            // again.
            isLoadingMore = false;
            // An empty or null page leaves the list as it is; only the footer spinner is updated.
            if (result != null && result.size() > 0) {
                notifications.addAll(result);
                if (getActivity() instanceof NotificationActivity) {
                    ((NotificationActivity) getActivity()).onNotificationsLoaded();
                }
                adapter.notifyDataSetChanged();
            }
            updateLoadMoreFooter();
        }
    };

    /**
     * Called with showNoMoreTip true from onScroll: it shows the tip and locks paging until the
     * tip collapses; with false it only updates the footer spinner. It does nothing on an empty
     * list or while the tip is showing.
     */
    private void loadMore(boolean showNoMoreTip) {
        if (notifications.size() > 0) {
            // skip while the no-more tip is still shown
            if (!isHidingNoMoreTip) {
                if (NetworkUtils.isNetworkConnected()) {
                    isLoadingMore = true;
                    if (showNoMoreTip) {
                        isHidingNoMoreTip = true;
                        showNoMoreTip();
                    } else {
                        updateLoadMoreFooter();
                    }

                    // The last item's id is the paging cursor; for example a last id of 523 calls
                    // load(523, loadMoreCallback). Ids of 0 or less send no request.
                    int lastItemId = 0;
                    if (notifications.size() > 0) {
                        lastItemId = notifications.get(notifications.size() - 1).id;
                    }

                    if (lastItemId > 0 && repository != null) {
                        repository.load(lastItemId, loadMoreCallback);
                    }
                } else {
                    // Offline: only a toast is shown and no flag changes, so the next scroll to
                    // the bottom tries again.
                    ToastUtils.showMessage(getString(R.string.error_network_is_unavaible));
                }
            }
        }
        // Ends any pull-to-refresh spinner whatever branch ran above.
        swipeRefreshLayout.setRefreshing(false);
    }

    /**
     * Swaps the spinner for the no-more text, then collapses it after 3000 ms.
     */
    private void showNoMoreTip() {
        loadMoreProgressBar.setVisibility(View.GONE);
        loadMoreNoDataView.setVisibility(View.VISIBLE);
        loadMoreNoDataView.postDelayed(new Runnable() {
            @Override
            public void run() {
                collapseNoMoreTip();
            }
        }, 3000);
    }

    private void collapseNoMoreTip() {
        // The height is kept before the animation so it can be put back; for example 48 px
        // animates down to 0 over 300 ms, then the view is hidden and set to 48 again.
        final int height = loadMoreNoDataView.getHeight();
        ValueAnimator dropAnimator = ValueAnimator.ofInt(height, 0).setDuration(300);
        dropAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                ViewGroup.LayoutParams layoutParams = loadMoreNoDataView.getLayoutParams();
                layoutParams.height = (Integer) animation.getAnimatedValue();
                loadMoreNoDataView.setLayoutParams(layoutParams);
            }
        });

        dropAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (loadMoreNoDataView != null) {
                    // Posted to the view's queue so the reset runs after the last animation frame;
                    // restoring the height lets the next tip show at full size, and clearing
                    // isHidingNoMoreTip lets loadMore run again.
                    loadMoreNoDataView.post(new Runnable() {
                        @Override
                        public void run() {
                            loadMoreNoDataView.setVisibility(View.GONE);
                            ViewGroup.LayoutParams layoutParams = loadMoreNoDataView.getLayoutParams();
                            layoutParams.height = height;
                            loadMoreNoDataView.setLayoutParams(layoutParams);
                            isHidingNoMoreTip = false;
                        }
                    });
                }
            }
        });
        dropAnimator.start();
    }

    /**
     * Shows the footer spinner only while a page request is in flight.
     */
    private void updateLoadMoreFooter() {
        if (isLoadingMore) {
            loadMoreProgressBar.setVisibility(View.VISIBLE);
        } else {
            loadMoreProgressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Sets hasread to 1 on every stored notification row and on every item in memory, redraws,
     * then tells the server with the user's auth token and a null callback, so the server reply is
     * ignored. Without a current user only the local state changes.
     */
    public void markAllAsRead() {
        databaseManager.update(Notification.class, "hasread", 1);
        for (Notification record : notifications) {
            record.hasread = 1;
        }

        adapter.notifyDataSetChanged();

        if (ChufabaApplication.getCurrentUser() != null) {
            NotificationApi.markAllNotificationsAsRead(getActivity(), ChufabaApplication.getCurrentUser().auth_token, null);
        }
    }

    /**
     * Acts only on unread items: it updates the stored row with that id, the item in memory, the
     * visible row and the server, in that order.
     */
    private void markItemAsRead(int position) {
        Notification notification = notifications.get(position);
        if (notification != null && notification.hasread == 0) {
            databaseManager.update(Notification.class, "hasread", 1, "id", notification.id);
            notification.hasread = 1;

            // Adds the header count to turn the data index into a list position.
            hideUnreadIndicator(listView.getHeaderViewsCount() + position);

            if (ChufabaApplication.getCurrentUser() != null) {
                NotificationApi.markNotificationAsRead(getActivity(), notification.id, ChufabaApplication.getCurrentUser().auth_token, null);
            }
        }
    }

    /**
     * Turns a list position into a child index among the visible rows; for example position 12
     * with first visible 9 gives child 3. A row that is off screen gives a null child and is left
     * alone.
     */
    private void hideUnreadIndicator(int position) {
        int visiblePosition = position - listView.getFirstVisiblePosition();
        View child = listView.getChildAt(visiblePosition);
        if (child != null) {
            View indicator = child.findViewById(R.id.notification_item_unread_msg_indicator);
            if (indicator != null && indicator instanceof ImageView) {
                indicator.setVisibility(View.INVISIBLE);
            }
        }
    }

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            // Header and footer clicks give an index outside the list and are ignored by the check
            // below.
            position -= listView.getHeaderViewsCount();
            if (position < 0 || position >= notifications.size()) {
                return;
            }

            Notification notification = notifications.get(position);
            // The item is marked read before dispatching, so every handled category, including the
            // reply box, clears its unread state.
            markItemAsRead(position);

            switch (notification.category) {
                case 1:
                    // Category 1 links containing "/events/" open the event comment screen, and
                    // other links open the detail screen with the id and message as its title.
                    if (!notification.link.contains("/events/")) {
                        Intent intent = new Intent(getActivity(), NotificationDetailActivity.class);
                        intent.putExtra("notification_url", notification.link);
                        intent.putExtra("notification_id", notification.id);
                        intent.putExtra("notification_title", notification.message);
                        startActivity(intent);
                    } else {
                        Intent intent = new Intent(getActivity(), FindEventCommentActivity.class);
                        intent.putExtra("find_event_url", notification.link);
                        startActivity(intent);
                    }
                    break;
                case 2:
                case 3:
                    Intent intent = new Intent(getActivity(), ProfileActivity.class);
                    intent.putExtra(ProfileActivity.EXTRA_UID, notification.from_user_id);
                    startActivity(intent);
                    break;
                case 4:
                    // A link starting with "/" opens the detail screen; a blank or other link
                    // falls back to the sender's profile.
                    if (!StringUtils2.isBlank(notification.link) && notification.link.startsWith("/")) {
                        intent = new Intent(getActivity(), ImpressionDetailActivity.class);
                        intent.putExtra(PcCommentActivity.EXTRA_COMMENT_URL, notification.link);
                        startActivity(intent);
                    } else {
                        intent = new Intent(getActivity(), ProfileActivity.class);
                        intent.putExtra(ProfileActivity.EXTRA_UID, notification.from_user_id);
                        startActivity(intent);
                    }
                    break;
                case 5:
                case 6:
                    // No navigation here: the index is kept for the send button and the reply bar
                    // opens.
                    selectedPosition = position;
                    showCommentBox();
                    break;
                case 7:
                case 10:
                    if (!StringUtils2.isBlank(notification.link) && notification.link.startsWith("/")) {
                        intent = new Intent(getActivity(), JournalDetailActivity.class);
                        intent.putExtra("journal_url", notification.link);
                        startActivity(intent);
                    } else {
                        intent = new Intent(getActivity(), ProfileActivity.class);
                        intent.putExtra(ProfileActivity.EXTRA_UID, notification.from_user_id);
                        startActivity(intent);
                    }
                    break;
                case 8:
                    intent = new Intent(getActivity(), FindEventCommentActivity.class);
                    intent.putExtra("find_event_url", notification.link);
                    startActivity(intent);
                    break;
                case 9:
                    // Category 9 picks the screen by sub_category; a sub_category matching none of
                    // these branches does nothing.
                    if (notification.sub_category == NotificationSubType.JOURNAL.value()) {
                        intent = new Intent(getActivity(), JournalDetailActivity.class);
                        intent.putExtra("journal_url", notification.link);
                        startActivity(intent);
                    } else if (notification.sub_category == NotificationSubType.ROUTE.value()) {
                        intent = new Intent(getActivity(), RoutesDetailActivity.class);
                        FindItemVO findItemVO = new FindItemVO();
                        findItemVO.url = notification.link;
                        intent.putExtra("find_item", findItemVO);
                        startActivity(intent);
                    } else if (notification.sub_category == NotificationSubType.THEME.value()) {
                        intent = new Intent(getActivity(), RoutesDetailActivity.class);
                        FindItemVO findItemVO = new FindItemVO();
                        findItemVO.url = notification.link;
                        intent.putExtra("find_item", findItemVO);
                        startActivity(intent);
                    } else if (notification.sub_category == NotificationSubType.EVENT.value()) {
                        intent = new Intent(getActivity(), FindEventCommentActivity.class);
                        intent.putExtra("find_event_url", notification.link);
                        startActivity(intent);
                    } else if (notification.sub_category == NotificationSubType.POI_COMMENT.value()) {
                        intent = new Intent(getActivity(), PcCommentActivity.class);
                        intent.putExtra(PcCommentActivity.EXTRA_COMMENT_URL, notification.link);
                        startActivity(intent);
                    }
                    break;
                case 11:
                    if (!StringUtils2.isBlank(notification.link)) {
                        // The invitation id is the text after the last slash; for example "/x/42"
                        // gives "42". A link with no slash or ending in a slash fails the check
                        // and opens nothing.
                        int start = notification.link.lastIndexOf('/');
                        if (start >= 0 && start < notification.link.length() - 1) {
                            String invitationId = notification.link.substring(start + 1);
                            startActivity(new Intent(getActivity(), PlanDetailActivity.class).putExtra(PlanDetailActivity.PLAN_INVITATION_ID_EXTRA, invitationId).putExtra(PlanDetailActivity.PLAN_INVITATION_FROM_USER_NAME_EXTRA, notification.from_user_name));
                        }
                    }
                    break;
                case 15:
                    // Categories other than those listed above fall out of the switch with no
                    // action, after being marked read.
                    startActivity(new Intent(getActivity(), FundActivity.class));
                    break;
            }
        }
    };

    /**
     * Blank text after trimming shows a length toast and leaves the box open; with no current user
     * nothing is sent.
     */
    private void submitComment(String link, String comment, int to_user_id) {
        if (comment.length() < 1) {
            ToastUtils.showMessage(getString(R.string.comment_all_text_length_tip));
            return;
        }
        if (ChufabaApplication.getCurrentUser() != null) {
            CommentApi.postComment(getActivity(), link, 0, comment, to_user_id, ChufabaApplication.getCurrentUser().auth_token,
                    new ResultCallback() {
                        @Override
                        public void onSuccess(int statusCode, Object content) {
                            onCommentPosted(statusCode, (String) content);
                        }

                        @Override
                        public void onFailure(int statusCode, Throwable error) {
                            ToastUtils.showMessage(getString(R.string.comment_all_add_fail));
                            hideCommentBox();
                        }

                        // The shared success step: a success toast, then the bar closes.
                        public void onCommentPosted(int statusCode, String content) {
                            ToastUtils.showMessage(getString(R.string.comment_all_add_success));
                            hideCommentBox();
                        }
                    });
        }
    }

    /**
     * Sets the hint to a reply label with the sender's name when that name is not blank, otherwise
     * to a plain comment label.
     */
    private void updateCommentHint() {
        if (selectedPosition >= 0 && selectedPosition < notifications.size()) {
            Notification notification = notifications.get(selectedPosition);
            if (notification != null) {
                if (!StringUtils2.isBlank(notification.from_user_name)) {
                    commentEditText.setHint("回复" + notification.from_user_name);
                } else {
                    commentEditText.setHint("评论");
                }
            }
        }
    }

    /**
     * The bar and keyboard appear at once. After 200 ms the selected row is scrolled to the top,
     * and 250 ms later isAutoScrolling is cleared so user scrolls close the bar again.
     */
    private void showCommentBox() {
        isAutoScrolling = true;
        // Copied into a final local so the delayed scroll goes to the item chosen at click time,
        // even if selectedPosition changes before it runs.
        final int position = selectedPosition;
        listView.postDelayed(new Runnable() {
            @Override
            public void run() {
                listView.setSelectionFromTop(position + listView.getHeaderViewsCount(), 0);
                listView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        isAutoScrolling = false;
                    }
                }, 250);
            }
        }, 200);

        commentAddLayout.setVisibility(View.VISIBLE);
        updateCommentHint();
        CommonUtils.focusAndShowKeyboard(getActivity(), commentEditText);
    }

    /**
     * Called on focus loss, on user scrolls and after each comment result; it hides the keyboard
     * first, then the bar.
     */
    public void hideCommentBox() {
        CommonUtils.hideKeyboard(getActivity(), commentEditText);
        commentAddLayout.setVisibility(View.GONE);
    }
}
