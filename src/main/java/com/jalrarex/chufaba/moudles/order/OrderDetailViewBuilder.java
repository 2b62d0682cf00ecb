/*
 * Builds the order detail screen from an Order. fillItems first refreshes the status header
 * through render, then inflates one block per order info entry and fills each section with a
 * product card, rows of styled text, or an empty layout. Status, price, id and time go through the
 * ViewCache binder, and other views are looked up through the activity's getViewById. The
 * activity, order and binder are fixed at construction, and fillItems can run again because it
 * clears the container before rebuilding.
 */
package com.jalrarex.chufaba.moudles.order;

import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.common.view.fresco.BaseSimpleDraweeView;
import com.jalrarex.chufaba.model.app_order_info.AppOrderInfo;
import com.jalrarex.chufaba.model.app_order_info.Product_;
import com.jalrarex.chufaba.model.app_order_info.Row;
import com.jalrarex.chufaba.model.app_order_info.Section;
import com.jalrarex.chufaba.model.orderDetail.Order;
import com.jalrarex.chufaba.moudles.order.views.NotifyTextView;
import com.jalrarex.chufaba.moudles.product.ProductDetailAcrivity;
import com.jalrarex.chufaba.util.DisplayUtil;
import com.jalrarex.chufaba.util.image.ImageUtils;
import com.jalrarex.common.base.ViewCache;

import java.util.List;

public class OrderDetailViewBuilder {
    private ViewCache binder;
    private OrderDetailActivity activity;
    private Order order;
    private LinearLayout container;
    /**
     * Computed once when the class loads. Every row text view gets at least this height, with
     * rowPadding above and below it.
     */
    private static final int minRowHeight = DisplayUtil.dpToPx(24.0F);
    private static final int rowPadding = DisplayUtil.dpToPx(3.0F);

    public OrderDetailViewBuilder(OrderDetailActivity activity, Order order, ViewCache binder) {
        this.activity = activity;
        this.order = order;
        this.binder = binder;
    }

    public void fillItems() {
        // Must be set before the loop, which appends every order info block here. A redraw (as
        // after a cancel) first drops the blocks of the last one.
        container = (LinearLayout) activity.getViewById(R.id.container);
        container.removeAllViews();
        // These two LayoutParams objects are shared by every row layout and every row text view
        // built in this call, not created per view.
        final LinearLayout.LayoutParams paramsLV = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        final LinearLayout.LayoutParams paramsTV = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        // The header is bound before any block is built, so it is refreshed even when the order
        // has no info entries.
        render();

        for (AppOrderInfo appOrderInfo : order.getAppOrderInfo()) {
            // Inflated with no parent, so the block is only attached to the screen when it is
            // added to the field container at the end of its loop.
            LinearLayout ll = (LinearLayout) View.inflate(activity, R.layout.order_detail_orther_item, null);
            TextView title = (TextView) findChildView(R.id.title, ll);
            title.setText(appOrderInfo.getTitle());

            for (Section section : appOrderInfo.getSections()) {
                LinearLayout view = new LinearLayout(activity);

                if (section.getProduct() != null) {
                    view = (LinearLayout) View.inflate(activity, R.layout.order_detail_product_item, null);
                    bindProduct(section.getProduct().getProduct(), view);
                    TextView tvamount = (TextView) findChildView(R.id.amount, view);

                    // Only the "youyou" vendor shows a count: an amount of 2 gives "台 * 2". Any
                    // other vendor gets an empty amount text.
                    if (section.getProduct().getVendor().equals("youyou")) {
                        tvamount.setText("台 * " + section.getProduct().getAmount());
                    } else {
                        tvamount.setText("");
                    }
                }

                if (section.getRows() != null && section.getRows().size() > 0) {
                    view = (LinearLayout) View.inflate(activity, R.layout.order_detail_section, null);
                    List<List<Row>> rows = section.getRows();
                    // This local shadows the container field, so row lines go into the section
                    // layout's own container and not straight onto the screen.
                    LinearLayout container = (LinearLayout) findChildView(R.id.container, view);

                    // Each inner list becomes one horizontal line and each Row one text view on
                    // it, so rows [[a,b],[c]] give two lines holding two views and one view.
                    for (List<Row> r : rows) {
                        LinearLayout lv = new LinearLayout(activity);
                        lv.setLayoutParams(paramsLV);
                        lv.setOrientation(LinearLayout.HORIZONTAL);

                        for (Row row : r) {
                            TextView tv = new TextView(activity);
                            tv.setLayoutParams(paramsTV);
                            tv.setText(row.getText());
                            tv.setMinHeight(minRowHeight);
                            // Color.parseColor throws IllegalArgumentException when the colour
                            // string cannot be parsed, which stops the whole build.
                            tv.setTextColor(Color.parseColor(row.getColor()));
                            // intValue drops the fraction before the size is applied in sp, so a
                            // size of 14.8 shows as 14.
                            tv.setTextSize(row.getSize().intValue());
                            tv.setPadding(0, rowPadding, 0, rowPadding);
                            lv.addView(tv);
                        }

                        container.addView(lv);
                    }
                }

                // A section with neither a product nor rows still adds the empty LinearLayout
                // created at the top of the loop.
                ll.addView(view);
            }

            // Here the name refers to the field set at the start of fillItems, because the
            // shadowing local is scoped to the rows branch.
            container.addView(ll);
        }
    }

    /**
     * Public so the header can be refreshed without rebuilding the info blocks.
     */
    public void render() {
        bindOrderStatus();
    }

    private void bindProduct(final Product_ product, View view) {
        // 商品
        ImageUtils.displayImageResized(product.getImage(), (BaseSimpleDraweeView) findChildView(R.id.item_img, view), DisplayUtil.dpToPx(53.0F), DisplayUtil.dpToPx(40.0F), null, null);
        final TextView tvName = (TextView) findChildView(R.id.item_title, view);
        final TextView tvPrice = (TextView) findChildView(R.id.item_price, view);
        final TextView tvUnit = (TextView) findChildView(R.id.unit, view);
        tvName.setText(product.getTitle());
        tvPrice.setText("￥" + product.getPrice());
        tvUnit.setText(product.getUnit());

        // The item view itself takes the click, so each bound product opens its own detail.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(v.getContext(), ProductDetailAcrivity.class);
                // putExtra needs Product_ to be Serializable or Parcelable for the product to be
                // carried to the detail screen.
                intent.putExtra(ProductDetailAcrivity.EXTRA_PRODUCT, product);
                v.getContext().startActivity(intent);
            }
        });
    }

    private void bindOrderStatus() {
        // Concatenating with an empty string turns the number into text, and a null value shows as
        // "null".
        binder.setText(R.id.total_price, "" + order.getTotalPrice());
        binder.setText(R.id.order_id, "" + order.getId());
        // Only the text before the first space is kept, so "A B" shows as "A". A value with no
        // space is shown whole.
        binder.setText(R.id.order_time, "" + order.getCreatedAt().split(" ")[0]);

        // Status 3 shows the success text and hides the payment and cancel controls. Status 1 or 2
        // greys the progress out. Any other value shows a countdown.
        if (order.getStatus() == 3) {
            findView(R.id.success_green_line2).setVisibility(View.VISIBLE); //绿线
            findView(R.id.success_green_bar3).setVisibility(View.VISIBLE);
            NotifyTextView tvOrderNotifyTxt = (NotifyTextView) findView(R.id.order_notify_txt);
            tvOrderNotifyTxt.setSuccessText("预订成功！");
            binder.setTextColorRes(R.id.order_status_paid, R.color.common_green);

            // 隐藏底部栏
            activity.findViewById(R.id.pay_item).setVisibility(View.GONE);
            findView(R.id.bottom_preview).setVisibility(View.GONE);
            findView(R.id.cancel).setVisibility(View.GONE);
        } else if (order.getStatus() == 2 || order.getStatus() == 1) {
            // 已过期、已取消
            // 隐藏绿线、绿圈圈
            findView(R.id.success_green_line1).setVisibility(View.INVISIBLE);
            findView(R.id.success_green_bar1).setVisibility(View.INVISIBLE);
            findView(R.id.success_green_bar2).setVisibility(View.INVISIBLE);
            // 正在预定、付款核实变灰
            binder.setTextColorRes(R.id.order_status_book, R.color.common_gray);
            binder.setTextColorRes(R.id.order_status_paying, R.color.common_gray);

            NotifyTextView tvOrderNotifyTxt = (NotifyTextView) findView(R.id.order_notify_txt);
            // Status 1 gets the cancelled text and status 2 the expired text.
            tvOrderNotifyTxt.setSuccessText((order.getStatus() == 1) ? "订单已取消" : "订单已过期");
            tvOrderNotifyTxt.setTextColor(activity.getResources().getColor(R.color.color_999));

            // 隐藏底部栏
            findView(R.id.bottom_preview).setVisibility(View.GONE);
            findView(R.id.cancel).setVisibility(View.GONE);
            findView(R.id.pay_item).setVisibility(View.GONE);
        } else {
            NotifyTextView tvOrderNotifyTxt = (NotifyTextView) findView(R.id.order_notify_txt);
            // The minutes and seconds are read from the activity each time render runs, so every
            // redraw restarts the countdown from the activity's current values.
            tvOrderNotifyTxt.setCountdownMin(activity.getMinutes());
            tvOrderNotifyTxt.setCountdownSeccend(activity.getSeconds());
            // The cancel control is made visible only in this branch. The other two branches hide
            // it.
            findView(R.id.cancel).setVisibility(View.VISIBLE);
        }
    }

    /**
     * The return type is whatever the caller assigns to, so a mismatched view type fails with
     * ClassCastException at the call site.
     */
    private <T extends View> T findView(int viewId) {
        return activity.getViewById(viewId);
    }

    /**
     * The cast is unchecked, so a wrong target type fails where the result is used. The view must
     * already contain the child id, or the result is null.
     */
    public <T extends View> T findChildView(int id, View view) {
        return (T) view.findViewById(id);
    }
}
