/*
 * A ListView adapter that shows users in one of two modes: a paged list of the current user's
 * friends for a plan, or paged keyword search results. It keeps both lists, and currentList points
 * at the one for the active mode. fetchPage asks the matching API for the next page, using that
 * list's size as the offset, then appendUsers adds the page and reports a numeric state to the
 * AdapterListener. Search text comes in through the TitleSearchView callbacks, which post a
 * message to a Handler that runs performSearch. Invitations go through sendInvitation and
 * InviteCallback, which may store a returned group id on the local plan before marking the user as
 * pending.
 */
package com.jalrarex.chufaba.moudles.partner;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.app.ChufabaApplication;
import com.jalrarex.chufaba.common.view.TitleSearchView;
import com.jalrarex.chufaba.common.view.fresco.BaseSimpleDraweeView;
import com.jalrarex.chufaba.connection.ApiBase;
import com.jalrarex.chufaba.connection.ChufabaApi;
import com.jalrarex.chufaba.connection.TravelApi;
import com.jalrarex.chufaba.connection.UserApi;
import com.jalrarex.chufaba.connection.callback.ResultCallback;
import com.jalrarex.chufaba.connection.callback.TaggedResultCallback;
import com.jalrarex.chufaba.model.Plan;
import com.jalrarex.chufaba.model.User;
import com.jalrarex.chufaba.model.VO.UserVO;
import com.jalrarex.chufaba.model.service.PlanService;
import com.jalrarex.chufaba.moudles.user.ProfileActivity;
import com.jalrarex.chufaba.util.CommonUtils;
import com.jalrarex.chufaba.util.DisplayUtil;
import com.jalrarex.chufaba.util.StringUtils2;
import com.jalrarex.chufaba.util.image.ImageUtils;
import com.loopj.android.http.RequestHandle;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class UserListAdapter extends BaseAdapter implements TitleSearchView.SearchCallback {
    private Context context;

    /**
     * In following mode rows show follow state. In search mode rows show invite state and the
     * button starts with a chat icon.
     */
    static final int MODE_FOLLOWING = 1;
    static final int MODE_SEARCH = 2;

    /**
     * May be null, so every call into it below is guarded.
     */
    private final AdapterListener listener;
    private final int planId;
    private final List<UserVO> allUsers = new ArrayList<UserVO>(50);
    private final List<UserVO> searchResults = new ArrayList<UserVO>(50);
    /**
     * Aliases one of the two final lists, so clear and addAll through currentList change that
     * underlying list.
     */
    private List<UserVO> currentList = allUsers;
    /**
     * The last keyword given to performSearch, and the tag that search replies are matched
     * against. It stays null until the first search.
     */
    private String searchKeyword;
    /**
     * Held so refresh, setMode and performSearch can cancel a request that is still in flight.
     */
    private RequestHandle listRequest, searchRequest;
    /**
     * Stops fetchPage from starting a second page request while one is pending. It is cleared by
     * appendUsers, showError, refresh, setMode and performSearch.
     */
    private boolean loading = false;
    private int mode = MODE_FOLLOWING;
    /**
     * Set only by detach; InviteCallback checks it and then leaves the adapter and listener alone.
     */
    private boolean detached = false;


    /**
     * mode is compared with MODE_FOLLOWING and MODE_SEARCH (1 and 2). The displayed list starts as
     * the list that belongs to that mode.
     */
    public UserListAdapter(final Context context, AdapterListener listener, final int mode, final int planId) {
        this.listener = listener;
        this.mode = mode;
        this.currentList = mode == MODE_SEARCH ? searchResults : allUsers;
        this.context = context;
        this.planId = planId;
    }

    private ItemClickListener itemListener = new ItemClickListener() {
        @Override
        public void onItemClick(int position) {
            // The position was stored when the row was bound, and the list may have been cleared
            // since by refresh or setMode, so a stale position is ignored.
            if (CommonUtils.isIndexOutOfBounds(position, currentList)) return;
            UserVO user = currentList.get(position);
            if (user != null) {
                context.startActivity(new Intent(context, ProfileActivity.class)
                        .putExtra(ProfileActivity.EXTRA_UID, user.id));
            }
        }

        @Override
        public void onFollowClick(int position) {
            // The adapter takes no action itself; the listener decides what a follow tap does, and
            // its boolean result is not used here.
            if (CommonUtils.isIndexOutOfBounds(position, currentList) || listener == null)
                return;
            UserVO user = currentList.get(position);
            listener.onFollowRequested(user);
        }
    };

    @Override
    public int getCount() {
        return currentList == null ? 0 : currentList.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // New rows keep their ViewHolder in the view tag, so recycled rows skip the findViewById
        // lookups.
        if (convertView == null) {
            convertView = LayoutInflater.from(this.context).inflate(R.layout.user_list_item_layout,
                    null, false);
            holder = new ViewHolder();
            holder.bindViews(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Rebinding also updates the holder's stored position, so clicks on a recycled row map to
        // the item it now shows.
        holder.bind(currentList.get(position), position);
        return convertView;
    }

    public void loadMore() {
        fetchPage();
    }

    private void fetchPage() {
        if (loading) return;
        showLoading();
        if (mode == MODE_FOLLOWING) {
            User user = ChufabaApplication.getCurrentUser();
            // The offset is the number of users already loaded, so with 20 shown the next request
            // starts at 20. The token is null when nobody is logged in.
            listRequest = UserApi.getFriends(context, user == null ? null : user.auth_token, currentList.size(), planId, new ResultCallback() {
                @Override
                public void onSuccess(int statusCode, Object object) {
                    // A page that lands after search mode was entered is dropped; setMode asks
                    // for it again on the way back.
                    if (mode != MODE_FOLLOWING) return;
                    onUsersLoaded(statusCode, (List<UserVO>) object);
                }

                @Override
                public void onFailure(int statusCode, Throwable throwable) {
                    if (mode != MODE_FOLLOWING) return;
                    listRequest = null;
                    showError();
                }

                public void onUsersLoaded(int code, List<UserVO> users) {
                    listRequest = null;
                    appendUsers(users);
                }
            });
        } else {
            // The offset comes from searchResults, and the callback is tagged with the keyword as
            // it was when the request was sent.
            searchRequest = ChufabaApi.searchUsers(context, searchKeyword, planId, searchResults.size(), new TaggedResultCallback<SparseArray<List<UserVO>>, String>(searchKeyword) {
                @Override
                public void onTaggedFailure(String tag, int statusCode, Throwable throwable) {
                    // Each request is tagged with the keyword it was sent for. Once the keyword
                    // or the mode has changed, a late reply is ignored and must not touch the
                    // current results or loading state.
                    if (mode != MODE_SEARCH || searchKeyword == null || !searchKeyword.equals(tag)) return;
                    searchRequest = null;
                    showError();
                }

                @Override
                public void onTaggedSuccess(String tag, int statusCode, SparseArray<List<UserVO>> users) {
                    if (mode != MODE_SEARCH || searchKeyword == null || !searchKeyword.equals(tag)) return;
                    searchRequest = null;
                    // Only the first entry of the reply's SparseArray is used, whatever its key.
                    appendUsers(users.valueAt(0));
                }
            });
        }
    }

    /**
     * Reports state 0 when nothing is shown yet, or 3 when more is being added below existing
     * rows.
     */
    private void showLoading() {
        loading = true;
        if (currentList.size() < 1) {
            if (listener != null) listener.onStateChanged(0);
        } else {
            if (listener != null) listener.onStateChanged(3);
        }
    }

    private void appendUsers(List<UserVO> users) {
        loading = false;
        // An empty page reports 2 if the list is still empty, or 5 otherwise. loading is cleared
        // either way, so a later loadMore asks for the same offset again.
        if (CommonUtils.isCollectionEmpty(users)) {
            if (listener != null)
                if (currentList.size() < 1) {
                    listener.onStateChanged(2);
                } else {
                    listener.onStateChanged(5);
                }
            return;
        } else {
            if (listener != null) {
                listener.onStateChanged(Integer.MAX_VALUE);
            }
        }
        final int posStart = currentList.size();
        // Appends to whichever list currentList points at, which is the list of the mode the reply
        // was accepted for.
        currentList.addAll(users);
        notifyDataSetChanged();

    }


    /**
     * Not static, so it reads the adapter's mode and itemListener directly.
     */
    class ViewHolder implements View.OnClickListener {
        BaseSimpleDraweeView avatar;
        ImageView vipBadge;
        TextView nameText;
        TextView descText;
        ImageView genderIcon;
        View followLayout;
        ImageView followIcon;
        TextView followText;
        private int position;

        public void bindViews(View convertView) {
            // The whole row and the follow area share this listener, and onClick tells them apart
            // by view id.
            convertView.setOnClickListener(this);
            avatar = (BaseSimpleDraweeView) convertView.findViewById(R.id.following_item_avatar);
            vipBadge = (ImageView) convertView.findViewById(R.id.user_list_item_vip_tag);
            nameText = (TextView) convertView.findViewById(R.id.following_item_name);
            descText = (TextView) convertView.findViewById(R.id.following_item_user_desc);
            genderIcon = (ImageView) convertView.findViewById(R.id.following_item_gender);
            followLayout = convertView.findViewById(R.id.following_item_follow_layout);
            followLayout.setOnClickListener(this);
            followIcon = (ImageView) convertView.findViewById(R.id.following_item_follow_image);
            followText = (TextView) convertView.findViewById(R.id.following_item_follow_text);
            // In search mode bind never sets this icon's image, so the chat icon set here is the
            // one shown when the invite state makes it visible.
            if (mode == MODE_SEARCH) {
                followIcon.setImageResource(R.drawable.profile_chat);
            }
        }

        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.following_item_follow_layout) {
                if (itemListener != null) itemListener.onFollowClick(position);
            } else {
                if (itemListener != null) itemListener.onItemClick(position);
            }
        }

        public void bind(final UserVO user, int position) {
            // A null user leaves the recycled row showing its previous data and its old position.
            if (user == null) return;
            this.position = position;
            ImageUtils.displayAvatar(user.avatar, avatar);
            vipBadge.setVisibility(user.vip ? View.VISIBLE : View.GONE);
            nameText.setText(user.name);
            if (StringUtils2.isBlank(user.getHighlights())) descText.setVisibility(View.GONE);
            else {
                descText.setVisibility(View.VISIBLE);
                descText.setText(user.getHighlights());
            }
            // Gender code 2 shows the female icon, 1 the male icon, and any other value hides the
            // icon.
            if (user.gender == 2) {
                genderIcon.setVisibility(View.VISIBLE);
                genderIcon.setImageResource(R.drawable.female);
            } else if (user.gender == 1) {
                genderIcon.setVisibility(View.VISIBLE);
                genderIcon.setImageResource(R.drawable.male);
            } else {
                genderIcon.setVisibility(View.GONE);
            }
            // A followed user gets a solid green button with white text; otherwise the button is
            // outlined with green text.
            if (mode == MODE_FOLLOWING) {
                followIcon.setVisibility(View.VISIBLE);
                if (user.followed) {
                    followLayout.setBackgroundResource(R.drawable.shape_green_solid);
                    followText.setTextColor(followText.getContext().getResources().getColor(R.color.common_white));
                    followText.setText("已关注");
                    followIcon.setImageResource(R.drawable.followed);
                } else {
                    followLayout.setBackgroundResource(R.drawable.shape_green_border_white_solid);
                    followText.setTextColor(followText.getContext().getResources().getColor(R.color.common_green));
                    followText.setText("关注");
                    followIcon.setImageResource(R.drawable.follow);
                }
            } else {
                // subscribed 1 shows a pending label, 2 shows an already-joined label, and any
                // other value shows the invite button with its icon.
                if (user.subscribed == 1) {
                    followText.setText("等待接受…");
                    followText.setTextColor(DisplayUtil.getCachedColor(followText.getContext().getResources(), R.color.common_green));
                    followIcon.setVisibility(View.GONE);
                    followLayout.setBackgroundResource(R.drawable.route_detail_activity_header_add_route_btn_bg);
                } else if (user.subscribed == 2) {
                    followText.setText("同行中");
                    followText.setTextColor(DisplayUtil.getCachedColor(followText.getContext().getResources(), R.color.color_999999));
                    followIcon.setVisibility(View.GONE);
                    followLayout.setBackgroundResource(R.drawable.invite_partner_joined_bg);
                } else {
                    followText.setText("邀请");
                    followText.setTextColor(DisplayUtil.getCachedColor(followText.getContext().getResources(), R.color.common_green));
                    followIcon.setVisibility(View.VISIBLE);
                    followLayout.setBackgroundResource(R.drawable.route_detail_activity_header_add_route_btn_bg);
                }
            }
        }
    }

    /**
     * Does nothing if toUser is null or no user is logged in; the reply is handled by
     * InviteCallback.
     */
    public void sendInvitation(final UserVO toUser) {
        if (toUser != null && ChufabaApplication.getCurrentUser() != null) {
            TravelApi.invitePartner(context, planId, toUser.id, ChufabaApplication.getCurrentUser().auth_token, new InviteCallback(this, toUser, planId));
        }
    }

    /**
     * Static and holding the adapter weakly, so a pending invite does not keep the adapter alive.
     * Its tag is the invited user.
     */
    private static class InviteCallback extends TaggedResultCallback<String, UserVO> {
        private final WeakReference<UserListAdapter> adapterRef;
        private final int planId;

        private InviteCallback(UserListAdapter adapter, UserVO instance, int planId) {
            super(instance);
            adapterRef = new WeakReference<UserListAdapter>(adapter);
            this.planId = planId;
        }

        @Override
        public void onTaggedFailure(UserVO user, int statusCode, Throwable throwable) {
            UserListAdapter adapter = adapterRef.get();
            // The reference is used once per reply and then dropped.
            adapterRef.clear();
            if (adapter == null || adapter.detached) return;
            if (adapter.listener != null) adapter.listener.onInviteFailed(user);
        }

        @Override
        public void onTaggedSuccess(UserVO user, int statusCode, String hxGroupId) {
            // The group id is stored before the adapter check, so it is saved even if the adapter
            // is gone. It is saved only when the plan exists locally, belongs to the current
            // user's main account, and holds a different id.
            if (!StringUtils2.isBlank(hxGroupId)) {
                PlanService service = new PlanService();
                Plan plan = service.getPlanByServerId(planId);
                User currentUser = ChufabaApplication.getCurrentUser();
                if (plan != null && currentUser != null &&
                        plan.uid == currentUser.main_account &&
                        !hxGroupId.equals(plan.hx_group_id)) {
                    plan.hx_group_id = hxGroupId;
                    service.update(plan, null, false);
                }
            }
            UserListAdapter adapter = adapterRef.get();
            adapterRef.clear();
            if (adapter == null || adapter.detached) return;
            // Changes the UserVO object itself, so any list holding it binds as pending
            // (subscribed 1) after the refresh below.
            user.subscribed = 1;
            user.hasAlreadySendInvitation = true;
            int pos = adapter.currentList.indexOf(user);
            if (pos < 0) {
                if (adapter.mode == MODE_FOLLOWING) {
                    adapter.searchResults.indexOf(user);
                } else {
                    adapter.allUsers.indexOf(user);
                }
            }
            adapter.notifyDataSetChanged();
            if (adapter.listener != null) adapter.listener.onInvited(user);
        }
    }

    public void detach() {
        detached = true;
    }

    public void retry() {
        fetchPage();
    }

    /**
     * Only the list for the current mode is emptied. loading is reset so that the cancelled
     * request does not block the new first page.
     */
    public void refresh() {
        loading = false;
        ApiBase.cancel(listRequest);
        listRequest = null;
        ApiBase.cancel(searchRequest);
        searchRequest = null;
        currentList.clear();
        fetchPage();
    }

    /**
     * Switching modes always empties the search results; the friends list is kept.
     */
    public void setMode(int mode) {
        if (mode == this.mode) return;
        this.mode = mode;
        loading = false;
        ApiBase.cancel(listRequest);
        ApiBase.cancel(searchRequest);
        searchRequest = null;
        searchResults.clear();
        if (this.mode == MODE_FOLLOWING) {
            currentList = allUsers;
            // A friends page cancelled when search mode was entered is asked for again.
            if (listRequest != null) fetchPage();
        } else {
            currentList = searchResults;
        }
        notifyDataSetChanged();
    }

    public int getMode() {
        return mode;
    }


    public interface ItemClickListener {
        void onItemClick(int position);

        void onFollowClick(int position);
    }

    public interface AdapterListener {
        /**
         * 0 loading, 1 load failed, 2 empty, 3 loading more, 4 loading more failed,
         * 5 nothing more, Integer.MAX_VALUE loaded.
         */
        void onStateChanged(int state);

        /**
         * 关注
         */
        boolean onFollowRequested(UserVO user);

        /**
         * 邀请
         */
        void onInvited(UserVO user);

        void onInviteFailed(UserVO user);
    }

    @Override
    public void searchSubmit(String keyword) {
        // An empty submitted keyword is ignored.
        if (!TextUtils.isEmpty(keyword))
            postSearch(100, keyword, 0L);
    }

    @Override
    public void searchValueChanged(String newText) {
        // Clearing the text posts an empty search, which empties the results. Other text changes
        // do nothing until submit.
        if (TextUtils.isEmpty(newText)) postSearch(100, "", 0L);
    }

    @Override
    public void searchValueClear() {
    }

    private SearchHandler searchHandler;

    /**
     * Removing pending messages with the same what means only the most recent keyword is handled.
     * Both callers pass a delay of 0.
     */
    private void postSearch(int what, String keyword, long delay) {
        if (searchHandler == null) {
            searchHandler = new SearchHandler(this);
        }
        searchHandler.removeMessages(what);
        Message m = searchHandler.obtainMessage(what, keyword);
        searchHandler.sendMessageDelayed(m, delay);
    }

    /**
     * Holds the adapter weakly so queued messages do not keep it alive. With no looper given, it
     * runs on the looper of the thread that first calls postSearch.
     */
    private static class SearchHandler extends Handler {
        private final WeakReference<UserListAdapter> adapterRef;

        private SearchHandler(UserListAdapter adapter) {
            adapterRef = new WeakReference<>(adapter);
        }

        @Override
        public void handleMessage(Message msg) {
            final UserListAdapter adapter = adapterRef.get();
            if (adapter == null) return;
            switch (msg.what) {
                case 100:
                    // Only message 100 is handled, and a null keyword is treated as empty.
                    adapter.performSearch(msg.obj == null ? "" : msg.obj.toString());
                    break;
            }
        }
    }

    private void performSearch(String keyword) {
        // Outside search mode the keyword is not even stored.
        if (mode != MODE_SEARCH) return;
        this.searchKeyword = keyword;
        // An empty keyword clears the results without a request. A reply still in flight is then
        // dropped, because its tag no longer matches searchKeyword.
        if (TextUtils.isEmpty(keyword)) {
            searchResults.clear();
            notifyDataSetChanged();
        } else {
            // loading is reset and the old search cancelled so fetchPage starts a fresh first page
            // for the new keyword.
            loading = false;
            ApiBase.cancel(searchRequest);
            searchRequest = null;
            searchResults.clear();
            fetchPage();
        }
    }

    /**
     * Reports 1 when the list is empty, or 4 when loading more failed below existing rows.
     */
    private void showError() {
        loading = false;
        if (currentList.size() < 1) {
            if (listener != null) listener.onStateChanged(1);
        } else {
            if (listener != null) listener.onStateChanged(4);
        }
    }
}
