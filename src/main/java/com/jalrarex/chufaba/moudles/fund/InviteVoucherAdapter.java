/*
 * Binds a list of invited users to rows showing each user's avatar, name and a reward line. Rows
 * whose buy value is set and non-zero show the reward amount in one color; the rest show a gray
 * "not spent" label. The adapter keeps the caller's list rather than a copy, so `getItemCount`
 * follows that list and any change to it needs a `notify...` call to be redrawn.
 */
package com.jalrarex.chufaba.moudles.fund;

import android.content.Context;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.model.InviteVoucher.User;
import com.jalrarex.chufaba.util.image.ImageUtils;

import java.util.List;

public class InviteVoucherAdapter extends RecyclerView.Adapter<InviteVoucherAdapter.InviteVoucherViewHolder> {

    private Context context;
    private List<User> users;

    public InviteVoucherAdapter(Context context, List<User> users) {
        this.context = context;
        this.users = users;
    }

    @Override
    public InviteVoucherViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(context).inflate(R.layout.adapter_invite_voucher, parent, false);
        return new InviteVoucherViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final InviteVoucherViewHolder holder, final int position) {
        // The stored avatar value is turned into a URL by `ImageUtils.toImageUrl` with `false` and
        // parsed into a `Uri`, which the Fresco view loads.
        holder.avatar.setImageURI(Uri.parse(ImageUtils.toImageUrl(users.get(position).getUser().getAvatar(), false)));
        holder.name.setText(users.get(position).getUser().getName());
        // The null check comes first because `getBuy()` returns a boxed number and comparing a
        // null one with 0 would throw on unboxing; both null and 0 take the gray branch.
        if (users.get(position).getBuy() != null && users.get(position).getBuy() != 0) {
            holder.price.setTextColor(context.getResources().getColor(R.color.destination));
            holder.price.setText("奖励" + users.get(position).getAmount() + "元");
        } else {
            holder.price.setTextColor(context.getResources().getColor(R.color.common_dark_gray));
            holder.price.setText("未消费");
        }
    }

    @Override
    public int getItemCount() {
        return users.size();
    }

    /**
     * Holds the three row views, looked up once when a row is inflated, so each bind skips
     * `findViewById`.
     */
    static class InviteVoucherViewHolder extends RecyclerView.ViewHolder {
        private SimpleDraweeView avatar;
        private TextView name;
        private TextView price;

        public InviteVoucherViewHolder(View itemView) {
            super(itemView);
            avatar = (SimpleDraweeView) itemView.findViewById(R.id.user_avatar);
            name = (TextView) itemView.findViewById(R.id.user_name);
            price = (TextView) itemView.findViewById(R.id.user_price);
        }
    }
}
