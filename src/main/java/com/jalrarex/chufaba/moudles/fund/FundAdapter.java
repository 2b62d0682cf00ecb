/*
 * Binds fund log entries to rows that show the date, the reason, the amount and an income or
 * expense label. The list is held by reference, so the owning activity adds entries to that same
 * list and calls notifyDataSetChanged to show them.
 */
package com.jalrarex.chufaba.moudles.fund;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.model.FundModel.Log;

import java.util.List;

public class FundAdapter extends RecyclerView.Adapter<FundAdapter.ItemViewHolder> {
    private Context context;
    private List<Log> logs;

    public FundAdapter(Context context, List<Log> logs) {
        this.context = context;
        this.logs = logs;
    }


    @Override
    public FundAdapter.ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.adapter_fund, parent, false);
        return new ItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ItemViewHolder holder, int position) {
        holder.dateText.setText(logs.get(position).getDate());
        holder.infoText.setText(logs.get(position).getReason());

        // The amount is printed as an unsigned float: -25.5 gives ¥25.5 and 30 gives ¥30.0, with
        // the symbol at 18sp and the digits at 24sp.
        SpannableString spansDeposit = new SpannableString("¥" + Math.abs(logs.get(position).getAmount().floatValue()));
        spansDeposit.setSpan(new AbsoluteSizeSpan(18, true), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spansDeposit.setSpan(new AbsoluteSizeSpan(24, true), 1, spansDeposit.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        // Zero counts as income; only a negative amount gets the expense label and color.
        if (logs.get(position).getAmount() >= 0.0F) {
            holder.balanceText.setTextColor(context.getResources().getColor(R.color.destination));
            holder.balanceText.setText("收入");
            holder.moneyText.setTextColor(context.getResources().getColor(R.color.destination));
        } else {
            holder.balanceText.setTextColor(context.getResources().getColor(R.color.fund_balance));
            holder.balanceText.setText("支出");
            holder.moneyText.setTextColor(context.getResources().getColor(R.color.fund_balance));
        }
        holder.moneyText.setText(spansDeposit);
    }

    @Override
    public int getItemCount() {
        return logs.size();
    }

    /**
     * Holds the four text views, found once per inflated row, so binding does not search the row
     * again.
     */
    static class ItemViewHolder extends RecyclerView.ViewHolder {
        private TextView dateText;
        private TextView infoText;
        private TextView moneyText;
        private TextView balanceText;

        public ItemViewHolder(View view) {
            super(view);
            balanceText = (TextView) view.findViewById(R.id.item_balance);
            dateText = (TextView) view.findViewById(R.id.item_date);
            moneyText = (TextView) view.findViewById(R.id.item_money);
            infoText = (TextView) view.findViewById(R.id.item_info);
        }
    }
}
