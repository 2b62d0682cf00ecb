/*
 * Binds one RecyclerView row per order, showing the first item's product image, title, price and
 * unit, the order total, a relative creation time and a status button. Tapping the row, or the
 * button while payment is pending, opens OrderDetailActivity with the order passed as the
 * Parcelable extra "orderDetail". Each bind creates a fresh click listener that holds that row's
 * position.
 */
package com.jalrarex.chufaba.moudles.order.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.common.view.fresco.BaseSimpleDraweeView;
import com.jalrarex.chufaba.model.allProduct.Product;
import com.jalrarex.chufaba.model.orderDetail.Item;
import com.jalrarex.chufaba.model.orderDetail.Order;
import com.jalrarex.chufaba.moudles.order.OrderDetailActivity;
import com.jalrarex.chufaba.util.DisplayUtil;
import com.jalrarex.chufaba.util.TimeAgoFormatter;
import com.jalrarex.chufaba.util.image.ImageUtils;
import com.jalrarex.common.base.BaseRecycleAdapter;

import java.text.SimpleDateFormat;
import java.util.List;

public class OrdersAdapter extends BaseRecycleAdapter<Order> {

    public OrdersAdapter(Context context, List<Order> data) {
        super(context, data);
        this.context = context;
        this.data = data;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated against the parent without attaching, so the RecyclerView adds the row itself.
        View view = LayoutInflater.from(context).inflate(R.layout.my_orders_item, parent, false);
        return new OrderViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        Order order = data.get(position);
        OrderViewHolder viewHolder = (OrderViewHolder) holder;
        // Only the first item is shown; an order with no items throws here.
        Product product = order.getItems().get(0).getProduct();
        // The image is requested at 53 by 40 dp to suit the thumbnail.
        ImageUtils.displayImageResized(product.getImage(), viewHolder.image, DisplayUtil.dpToPx(53.0F), DisplayUtil.dpToPx(40.0F), null, null);
        viewHolder.title.setText(product.getTitle());
        viewHolder.price.setText("￥" + product.getPrice());
        viewHolder.unit.setText(product.getUnit());
        viewHolder.totalPrice.setText("￥" + order.getTotalPrice());
        try {
            // createdAt must match yyyy-MM-dd HH:mm:ss; if parsing fails, the error is printed and
            // the date view keeps whatever text it had.
            String s = TimeAgoFormatter.formatTimeAgo(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(order.getCreatedAt()));
            viewHolder.date.setText(s);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Captures the position as it was at bind time.
        OrderClickListener orderClickListener = new OrderClickListener(position);
        // Status 0 shows a green "pay now" button that opens the detail screen. Statuses 1, 2 and
        // 3 show "cancelled", "expired" and "completed" labels on a transparent background, with
        // clicks removed. Any other value leaves the button as the recycled holder last had it.
        switch (order.getStatus()) {
            case 0:
                viewHolder.submitButton.setText("立即支付");
                viewHolder.submitButton.setBackgroundResource(R.drawable.common_e6_green_selector);
                viewHolder.submitButton.setTextColor(context.getResources().getColor(R.color.common_white));
                viewHolder.submitButton.setOnClickListener(orderClickListener);
                break;
            case 1:
                viewHolder.submitButton.setText("已取消");
                viewHolder.submitButton.setBackgroundResource(R.drawable.transparent);
                viewHolder.submitButton.setTextColor(context.getResources().getColor(R.color.color_999));
                viewHolder.submitButton.setOnClickListener(null);
                break;
            case 2:
                viewHolder.submitButton.setText("已过期");
                viewHolder.submitButton.setBackgroundResource(R.drawable.transparent);
                viewHolder.submitButton.setTextColor(context.getResources().getColor(R.color.color_999));
                viewHolder.submitButton.setOnClickListener(null);
                break;
            case 3:
                viewHolder.submitButton.setText("已完成");
                viewHolder.submitButton.setBackgroundResource(R.drawable.transparent);
                viewHolder.submitButton.setTextColor(context.getResources().getColor(R.color.common_green));
                viewHolder.submitButton.setOnClickListener(null);
                break;
        }

        // The whole row opens the detail screen whatever the status.
        viewHolder.itemView.setOnClickListener(orderClickListener);
    }

    @Override
    public long getItemId(int position) {
        // The id is narrowed to int before being returned as a long.
        return data.get(position).getId().intValue();
    }

    /**
     * Looks up each row view once, so binding needs no repeated searches.
     */
    class OrderViewHolder extends RecyclerView.ViewHolder {
        BaseSimpleDraweeView image;
        TextView title;
        Button submitButton;
        TextView price;
        TextView unit;
        TextView totalPrice;
        TextView date;

        public OrderViewHolder(View itemView) {
            super(itemView);
            image = (BaseSimpleDraweeView) findView(R.id.item_img, itemView);
            title = (TextView) findView(R.id.item_title, itemView);
            submitButton = (Button) findView(R.id.submit, itemView);
            price = (TextView) findView(R.id.item_price, itemView);
            unit = (TextView) findView(R.id.unit, itemView);
            totalPrice = (TextView) findView(R.id.total_price, itemView);
            date = (TextView) findView(R.id.date, itemView);
        }
    }

    /**
     * The button id check separates the pay button from a row tap, and both branches open the same
     * detail screen.
     */
    class OrderClickListener implements View.OnClickListener {
        private int position;

        public OrderClickListener(int position) {
            this.position = position;
        }

        @Override
        public void onClick(View v) {

            if (R.id.submit == v.getId()) {
                Intent intent = new Intent(context, OrderDetailActivity.class);
                // The cast requires Order to implement Parcelable; otherwise it throws
                // ClassCastException.
                intent.putExtra("orderDetail", (Parcelable) data.get(position));
                context.startActivity(intent);

            } else {
                Intent intent = new Intent(context, OrderDetailActivity.class);
                intent.putExtra("orderDetail", (Parcelable) data.get(position));
                context.startActivity(intent);
            }

        }
    }

}
