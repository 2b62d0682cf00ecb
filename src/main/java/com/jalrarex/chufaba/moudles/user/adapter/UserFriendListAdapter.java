/*
 * Binds a list of IUser entries to RecyclerView rows, each drawn by a new FriendItemView. A row
 * shows one avatar for a plain user or an avatar list for a group, plus the name. Tapping a row
 * reports that row's adapter position to an optional ItemClickListener.
 */
package com.jalrarex.chufaba.moudles.user.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.jalrarex.chufaba.common.callback.ItemClickListener;
import com.jalrarex.chufaba.model.service.IUser;
import com.jalrarex.chufaba.moudles.user.view.FriendItemView;

import java.util.List;

public class UserFriendListAdapter extends RecyclerView.Adapter {

    private List<IUser> users = null;

    private ItemClickListener itemClickListener;

    /**
     * Keeps the position last bound in onBindViewHolder, so a click reports the row it currently
     * shows rather than the one it was created for.
     */
    class FriendViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public FriendItemView friendView;
        public int position;

        public FriendViewHolder(FriendItemView itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
            this.friendView = itemView;
        }

        @Override
        public void onClick(View v) {

            // The listener is optional; while none is set, taps are ignored.
            if (itemClickListener != null) {
                itemClickListener.onItemClick(position);
            }
        }
    }

    public UserFriendListAdapter(List<IUser> users){
        this.users = users;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        FriendItemView friendView = new FriendItemView(parent.getContext());
        return new FriendViewHolder(friendView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder vh, int position) {

        // Out-of-range positions and null entries are skipped. A recycled view then keeps whatever
        // it showed before, including its old position.
        if (position >= 0 && position < users.size()) {
            IUser user = users.get(position);
            if (user != null) {
                FriendViewHolder viewHolder = (FriendViewHolder)vh;
                viewHolder.position = position;
                if (!user.isGroup()) {
                    viewHolder.friendView.setAvatar(user.getAvatar());
                } else {
                    viewHolder.friendView.setAvatarList(user.getAvatarList());
                }

                viewHolder.friendView.setName(user.getName());
            }
        }
    }

    @Override
    public int getItemCount() {
        // A null list gives zero rows, so RecyclerView never calls onBindViewHolder on it.
        return users != null ? users.size() : 0;
    }

    public void setItemClickListener(ItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }
}
