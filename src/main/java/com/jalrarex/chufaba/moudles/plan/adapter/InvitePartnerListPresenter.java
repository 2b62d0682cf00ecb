/*
 * Feeds a RecyclerView of users from one of two sources, the signed-in user's friends when mode is
 * 1 and a keyword search otherwise, fetching one page at a time with the current row count as the
 * offset. Search box events post the keyword through a Handler that holds this adapter only
 * weakly, and applyKeyword then clears the old results and starts the first page. The loading flag
 * lets only one request run from loadData at a time. A successful page is appended and announced
 * as an inserted range, while each step reports a numeric state to the ListStateListener. Search
 * callbacks carry the keyword they were sent for, so a response for an older keyword is dropped.
 */
package com.jalrarex.chufaba.moudles.plan.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.ViewGroup;

import com.jalrarex.chufaba.app.ChufabaApplication;
import com.jalrarex.chufaba.common.view.TitleSearchView;
import com.jalrarex.chufaba.common.view.recyclerview.BaseRecyclerView;
import com.jalrarex.chufaba.common.viewholder.UserListItemViewHolder;
import com.jalrarex.chufaba.connection.ApiBase;
import com.jalrarex.chufaba.connection.ChufabaApi;
import com.jalrarex.chufaba.connection.UserApi;
import com.jalrarex.chufaba.connection.callback.ResultCallback;
import com.jalrarex.chufaba.connection.callback.TaggedResultCallback;
import com.jalrarex.chufaba.model.User;
import com.jalrarex.chufaba.model.VO.UserVO;
import com.jalrarex.chufaba.util.CommonUtils;
import com.loopj.android.http.RequestHandle;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Adapter that is also the search box callback and the load-more listener. Rows are read from
 * users in mode 1 and from searchResults in any other mode.
 */
public class InvitePartnerListPresenter extends RecyclerView.Adapter implements TitleSearchView.SearchCallback, BaseRecyclerView.LoadMoreListener {

    /**
     * Friend rows for mode 1; pages are appended, so its size is the offset of the next request.
     */
    private List<UserVO> users = new ArrayList<>();
    /**
     * Rows for the current keyword, emptied whenever a new keyword is applied.
     */
    private List<UserVO> searchResults = new ArrayList<>();

    private Context context;
    private int pageSize;
    /**
     * True from notifyLoadStart until a success or failure handler runs; while set, loadData does
     * nothing.
     */
    private boolean loading;

    /**
     * 1 reads friends; applyKeyword acts only when this is 2; any other value reads searchResults.
     */
    private int mode;
    private MessageHandler handler;
    /**
     * Last applied keyword, compared with the tag of each search response.
     */
    private String keyword;

    /**
     * Both handles are set to null once their response is handled; applyKeyword cancels only
     * searchRequest.
     */
    private RequestHandle userRequest;
    private RequestHandle searchRequest;

    //用于指示列表状态
    public static interface ListStateListener {
        /**
         * Codes sent by this adapter: 0 loading an empty list, 3 loading more, 2 first page empty,
         * 5 no further rows, Integer.MAX_VALUE rows added, 1 failure with an empty list, 4 failure
         * with rows shown.
         */
        public void onStateChanged(int state);
    }

    //item action listener
    private UserListItemViewHolder.ItemActionListener itemListener;
    /**
     * May be null; every state report checks it first.
     */
    private ListStateListener listener;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because createItemViewHolder makes only UserListItemViewHolder.
        bindItemViewHolder((UserListItemViewHolder)holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemViewHolder(parent, viewType);
    }

    @Override
    public void onLoadMore() {
        // Called by the list when it nears its end; ignored while a page is still loading.
        loadData();
    }

    private void loadData() {
        if (!loading) {
            notifyLoadStart();
            if (mode == 1) {
                User user = ChufabaApplication.getCurrentUser();
                // With no signed-in user the request still goes out, with a null token.
                String token = (user == null ? null : user.auth_token);
                // Arguments are offset then page size, e.g. 20 friends loaded with pageSize 20
                // asks for rows from 20; searchUsers takes them in the opposite order.
                userRequest = UserApi.getFriends(context, token, users.size(), pageSize, new ResultCallback() {
                    @Override
                    public void onSuccess(int statusCode, Object data) {
                        onUsersLoaded(statusCode, (List<UserVO>) data);
                    }

                    @Override
                    public void onFailure(int statusCode, Throwable error) {
                        userRequest = null;
                        onLoadFailure();
                    }

                    public void onUsersLoaded(int statusCode, List<UserVO> data) {
                        userRequest = null;
                        onLoadSuccess(data);
                    }
                });
            } else {
                searchRequest = ChufabaApi.searchUsers(context, keyword, pageSize, searchResults.size(), new TaggedResultCallback<SparseArray<List<UserVO>>, String>(keyword) {
                    @Override
                    public void onTaggedFailure(String key, int statusCode, Throwable error) {
                        // Stale responses are skipped: if "ab" replaced "a" while the "a" request
                        // ran, its tag no longer matches and neither rows nor state change.
                        if (InvitePartnerListPresenter.this.keyword != null && InvitePartnerListPresenter.this.keyword.equals(key)) {
                            searchRequest = null;
                            onLoadFailure();
                        }
                    }

                    @Override
                    public void onTaggedSuccess(String key, int statusCode, SparseArray<List<UserVO>> data) {
                        if (InvitePartnerListPresenter.this.keyword != null && InvitePartnerListPresenter.this.keyword.equals(key)) {
                            searchRequest = null;
                            // Only the first entry of the SparseArray is used as the page.
                            onLoadSuccess(data.valueAt(0));
                        }
                    }
                });
            }
        }
    }

    /**
     * Reports 0 when nothing is shown yet, otherwise 3, so the view can pick a full-screen or
     * footer indicator.
     */
    private void notifyLoadStart() {
        loading = true;
        //notify list state
        if (getItemCount() < 1) {
            if (listener != null) {
                listener.onStateChanged(0);
            }
        } else {
            if (listener != null) {
                listener.onStateChanged(3);
            }
        }
    }

    /**
     * Rows go into the list the current mode reads; e.g. 10 rows plus a page of 5 notifies an
     * insert at 10 with count 5.
     */
    private void onLoadSuccess(List<UserVO> list) {
        loading = false;
        //notify list state
        if (CommonUtils.isCollectionEmpty(list)) {
            if (listener != null) {
                if (getItemCount() < 1) {
                    listener.onStateChanged(2);
                } else {
                    listener.onStateChanged(5);
                }
            }
        } else {
            if (listener != null) {
                // The state is sent before the rows are added, so the listener's getItemCount
                // still returns the old size.
                listener.onStateChanged(Integer.MAX_VALUE);
            }
            List<UserVO> rows = (mode == 1 ? users : searchResults);
            int size = rows.size();
            rows.addAll(list);
            notifyItemRangeInserted(size, list.size());
        }
    }

    /**
     * Chooses 1 or 4 by whether any rows are already shown; rows loaded earlier are kept.
     */
    private void onLoadFailure() {
        loading = false;
        if (getItemCount() < 1) {
            if (listener != null) {
                listener.onStateChanged(1);
            }
        } else {
            if (listener != null) {
                listener.onStateChanged(4);

            }
        }
    }

    public UserListItemViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        // Every row gets the same holder kind; viewType is not used.
        return UserListItemViewHolder.create(context, parent, itemListener, 2);
    }

    public void bindItemViewHolder(UserListItemViewHolder holder, int position) {
        // Picks the list with the same rule as getItemCount so positions stay in range.
        UserVO userVO = (mode == 1 ? users : searchResults).get(position);
        holder.bind(userVO, position);

    }

    @Override
    public int getItemCount() {
        return (mode == 1 ? users : searchResults).size();
    }


    @Override
    public void searchSubmit(String text) {
        // Submitting text searches at once; submitting an empty box is ignored.
        if (!TextUtils.isEmpty(text)) {
            sendSearchMessage(MessageHandler.WHAT_KEYWORD, text, 0L);
        }
    }

    @Override
    public void searchValueChanged(String text) {
        // Only clearing the text acts here, posting an empty keyword that empties the results;
        // typed text waits for submit.
        if (TextUtils.isEmpty(text)) {
            sendSearchMessage(MessageHandler.WHAT_KEYWORD, "", 0L);
        }
    }

    @Override
    public void searchValueClear() {

    }

    /**
     * The handler is created on first use; removing queued messages of the same kind first means
     * only the latest keyword is applied.
     */
    private void sendSearchMessage(int what, String keyword, long delay) {
        if (handler == null) handler = new MessageHandler(this);
        handler.removeMessages(what);
        Message msg = handler.obtainMessage(what, keyword);
        handler.sendMessageDelayed(msg, delay);
    }

    /**
     * Outside mode 2 keywords are ignored; an empty keyword only clears, with no request.
     */
    private void applyKeyword(String keyword) {
        if (mode == 2) {
            this.keyword = keyword;
            if (TextUtils.isEmpty(keyword)) {
                searchResults.clear();
                notifyDataSetChanged();
            } else {
                // Clearing loading is needed because a previous search may still be marked
                // running, and loadData would otherwise return without sending.
                loading = false;
                ApiBase.cancel(searchRequest);
                searchRequest = null;
                searchResults.clear();
                notifyDataSetChanged();
                loadData();
            }
        }
    }

    /**
     * The weak reference lets a queued message outlive the adapter; if it has been collected, the
     * message is dropped.
     */
    private static class MessageHandler extends Handler {
        public static final int WHAT_KEYWORD = 100;

        private final WeakReference<InvitePartnerListPresenter> presenterRef;

        private MessageHandler(InvitePartnerListPresenter presenter) {
            presenterRef = new WeakReference<>(presenter);
        }

        @Override
        public void handleMessage(Message msg) {
            InvitePartnerListPresenter presenter = presenterRef.get();
            if (presenter != null) {
                switch (msg.what) {
                    case WHAT_KEYWORD:
                        // A null payload is treated as an empty keyword, which clears the results.
                        presenter.applyKeyword(msg.obj == null ? "" : msg.obj.toString());
                        break;
                    default:
                        break;
                }
            }
        }
    }
}
