/*
 * Renders each voucher as a ticket: a large amount with a small "¥" sign, a background and text
 * color chosen by status, and a stack of info lines built anew on each bind. The info lines are
 * reason, minimum spend, expiry and category, each added only when present. A tap passes the row's
 * index to the listener given through `setClickListener`. The price and info blocks are placed at
 * fixed fractions of the content width.
 */
package com.jalrarex.chufaba.moudles.fund;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.common.dialog.SlideUpListDialog;
import com.jalrarex.chufaba.model.Voucher.Quan;
import com.jalrarex.chufaba.util.DisplayUtil;
import com.jalrarex.chufaba.util.StringUtils2;

import java.util.List;

public class VoucherAdapter extends RecyclerView.Adapter<VoucherAdapter.VoucherViewHolder> {

    private Context context;
    /**
     * Shared with `VoucherActivity`, which appends to it; item count and binding both read this
     * list directly.
     */
    private List<Quan> quans;
    private SlideUpListDialog.OnItemClickListener clickListener;

    public VoucherAdapter(Context context, List<Quan> quans) {
        this.context = context;
        this.quans = quans;
    }

    @Override
    public VoucherViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(context).inflate(R.layout.adapter_voucher, parent, false);
        return new VoucherViewHolder(v);
    }

    public void setClickListener(SlideUpListDialog.OnItemClickListener listener) {
        this.clickListener = listener;
    }

    @Override
    public void onBindViewHolder(final VoucherViewHolder holder, final int position) {
        int color = 0;
        SpannableString spannableString = new SpannableString("¥" + quans.get(position).getAmount());
        // `AbsoluteSizeSpan(size, true)` treats sizes as dp. For amount 50 the text is "¥50":
        // index 0..1 ("¥") gets 20dp and 1..3 ("50") gets 54dp.
        AbsoluteSizeSpan sizeSpan = new AbsoluteSizeSpan(20, true);
        spannableString.setSpan(sizeSpan, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        sizeSpan = new AbsoluteSizeSpan(54, true);
        spannableString.setSpan(sizeSpan, 1, spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        holder.priceView.setText(spannableString);

        // Recycled holders still hold the info lines of their last voucher; without this, lines
        // would pile up across binds.
        holder.infoLayout.removeAllViews();
        if (quans.get(position).getStatus() == 0) {
            holder.background.setImageResource(R.drawable.voucher_ticket1);
            color = context.getResources().getColor(R.color.common_white);
        } else if (quans.get(position).getStatus() == 1) {
            holder.background.setImageResource(R.drawable.voucher_ticket3);
            color = context.getResources().getColor(R.color.black_20);
        } else if (quans.get(position).getStatus() == 2) {
            holder.background.setImageResource(R.drawable.voucher_ticket2);
            color = context.getResources().getColor(R.color.black_20);
        } else if (quans.get(position).getStatus() == 3) {
            holder.background.setImageResource(R.drawable.voucher_ticket3);
            color = context.getResources().getColor(R.color.black_20);
        }

        holder.priceView.setTextColor(color);
        if (!StringUtils2.isBlank(quans.get(position).getReason())) {
            TextView infoView = new TextView(context);
            infoView.setTextColor(color);
            infoView.setTextSize(12);
            infoView.setText("· " + quans.get(position).getReason());
            holder.infoLayout.addView(infoView);
        }
        // A limit of 0 or less means no minimum spend, so no line is added.
        if (quans.get(position).getLimit() > 0) {
            TextView infoView = new TextView(context);
            infoView.setTextColor(color);
            infoView.setTextSize(12);
            // These padding values are raw pixels, not dp.
            infoView.setPadding(0, 5, 0, 5);
            infoView.setText("· 满¥" + quans.get(position).getLimit() + "可用");
            holder.infoLayout.addView(infoView);
        }
        if (!StringUtils2.isBlank(quans.get(position).getExpire())) {
            TextView infoView = new TextView(context);
            infoView.setTextColor(color);
            infoView.setTextSize(12);
            infoView.setText("· " + quans.get(position).getExpire() + "过期");
            holder.infoLayout.addView(infoView);
        }
        if (!StringUtils2.isBlank(quans.get(position).getCategory())) {
            TextView infoView = new TextView(context);
            infoView.setTextColor(color);
            infoView.setTextSize(12);
            infoView.setText("· " + quans.get(position).getCategory());
            holder.infoLayout.addView(infoView);
        }
        // Passes the bind-time position, the index into `quans` that `VoucherActivity.onClick`
        // reads directly; with no listener set, taps do nothing.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (VoucherAdapter.this.clickListener != null) {
                    VoucherAdapter.this.clickListener.onClick(position);
                }
            }
        });
        adjustLayout(holder.priceView, holder.infoLayout);

    }

    /**
     * Content width is the screen width minus 32dp, matching the activity's banner; the price
     * starts at a fifth of it and the info block at three fifths. E.g. 984px gives margins 196 and
     * 2952/5=590. Both views must have `RelativeLayout` parents, or the casts throw.
     */
    private void adjustLayout(TextView priceTextView, LinearLayout infoLayout) {
        //按屏幕宽度调整价格和信息区域的左边距
        RelativeLayout.LayoutParams relativeLayoutPrice = (RelativeLayout.LayoutParams) priceTextView.getLayoutParams();
        int maxLayout = DisplayUtil.getScreenWidth() - DisplayUtil.dpToPx(16 * 2);
        relativeLayoutPrice.setMargins(maxLayout / 5, 0, 0, 0);
        priceTextView.setLayoutParams(relativeLayoutPrice);

        RelativeLayout.LayoutParams relativeLayoutInfo = (RelativeLayout.LayoutParams) infoLayout.getLayoutParams();
        relativeLayoutInfo.setMargins(maxLayout * 3 / 5, 0, 0, 0);
        infoLayout.setLayoutParams(relativeLayoutInfo);
    }

    @Override
    public int getItemCount() {
        return quans.size();
    }

    /**
     * Caches the ticket's background, price and info container so each bind skips `findViewById`.
     */
    static class VoucherViewHolder extends RecyclerView.ViewHolder {
        private ImageView background;
        private TextView priceView;
        private LinearLayout infoLayout;

        public VoucherViewHolder(View itemView) {
            super(itemView);
            background = (ImageView) itemView.findViewById(R.id.item_img_background);
            priceView = (TextView) itemView.findViewById(R.id.item_txt_price);
            infoLayout = (LinearLayout) itemView.findViewById(R.id.item_linear_info);
        }
    }
}
