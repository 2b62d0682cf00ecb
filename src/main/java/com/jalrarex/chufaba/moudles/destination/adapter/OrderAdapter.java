/*
 * Shows Product entries as OrderView cards. Each bind passes the product to its card, then sets
 * the card's size and margins by position: a wider leading margin on the first card, a wider
 * trailing margin on the last, and an 8 dp gap elsewhere.
 */
package com.jalrarex.chufaba.moudles.destination.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.jalrarex.chufaba.common.view.destination.OrderView;
import com.jalrarex.chufaba.model.allProduct.Product;
import com.jalrarex.chufaba.util.DisplayUtil;

import java.util.List;

public class OrderAdapter extends RecyclerView.Adapter {
    private Context context;
    /**
     * The field has no default list, so the constructor must receive a non-null list or
     * getItemCount fails.
     */
    private List<Product> products;

    public OrderAdapter(Context context, List<Product> products) {
        this.context = context;
        this.products = products;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((OrderViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    public OrderViewHolder createHolder(ViewGroup parent, int viewType) {
        OrderView orderView = new OrderView(context);
        return new OrderViewHolder(orderView);
    }

    public void bindHolder(OrderViewHolder viewHolder, int position) {
        viewHolder.orderView.setData(products.get(position));
        int width = (DisplayUtil.getScreenWidth() - DisplayUtil.dpToPx(39.0F)) / 2;
        // The width matches the impression cards, and 80 dp is added to the height. On a 1080 px
        // screen at 3 px per dp, the width is 481 and the height is 384 + 240 = 624.
        int height = width * 4 / 5 + DisplayUtil.dpToPx(80.0F);
        // With one product, this branch is taken, so the only card gets the leading margin but not
        // the 15 dp trailing margin.
        if (position == 0) {
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(width, height);
            layoutParams.setMargins(DisplayUtil.dpToPx(15.0F), 0, DisplayUtil.dpToPx(8.0F), 0);
            viewHolder.orderView.setLayoutParams(layoutParams);
        } else if (position == products.size() - 1) {
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(width, height);
            layoutParams.setMargins(0, 0, DisplayUtil.dpToPx(15.0F), 0);
            viewHolder.orderView.setLayoutParams(layoutParams);
        } else {
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(width, height);
            layoutParams.setMargins(0, 0, DisplayUtil.dpToPx(8.0F), 0);
            viewHolder.orderView.setLayoutParams(layoutParams);
        }
    }

    @Override
    public int getItemCount() {
        return products.size();
    }

    class OrderViewHolder extends RecyclerView.ViewHolder {
        OrderView orderView;

        public OrderViewHolder(View itemView) {
            super(itemView);
            orderView = (OrderView) itemView;
        }
    }
}
