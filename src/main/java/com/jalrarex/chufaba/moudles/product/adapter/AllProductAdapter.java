/*
 * Binds a list of Product objects to rows of the product_item layout, showing image, title, price,
 * unit, subtitle and an optional struck-through discount. The list may be null, in which case no
 * rows are counted or bound. setProducts swaps the list and redraws every row. Each bound row gets
 * its own listener holding that row's product, which opens the product detail screen; inside
 * ProductActivity it does so only when collapse() returns false.
 */
package com.jalrarex.chufaba.moudles.product.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.common.view.fresco.BaseSimpleDraweeView;
import com.jalrarex.chufaba.model.allProduct.Product;
import com.jalrarex.chufaba.moudles.product.ProductActivity;
import com.jalrarex.chufaba.moudles.product.ProductDetailAcrivity;
import com.jalrarex.chufaba.util.DisplayUtil;
import com.jalrarex.chufaba.util.ImageUtil;
import com.jalrarex.common.base.BaseRecycleAdapter;

import java.util.List;

public class AllProductAdapter extends BaseRecycleAdapter<Product> {

    public AllProductAdapter(Context context, List<Product> data) {
        super(context, data);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.product_item, viewGroup, false);
        return new ProductViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (data != null) {
            Product product = data.get(position);
            ProductViewHolder viewHolder = (ProductViewHolder) holder;
            // Requests the image resized to 86 by 64, each value passed through
            // DisplayUtil.dpToPx, with both trailing options left null.
            ImageUtil.displayImageResized(product.getImage(), viewHolder.image, DisplayUtil
                    .dpToPx(86.0F), DisplayUtil
                    .dpToPx(64.0F), null, null);
            viewHolder.title.setText(product.getTitle());
            viewHolder.price.setText(product.getPrice() + "");
            viewHolder.unit.setText(" " + product.getUnit());
            // Holders are recycled, so both branches set the paint flags. A present discount gets
            // strike-through plus anti-aliasing, and an absent one clears all flags so an earlier
            // strike-through does not carry over.
            if (product.getDiscount() != null) {
                viewHolder.subPrice.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
                viewHolder.subPrice.setText("\uffe5" + product.getDiscount() + " ");
                viewHolder.subPrice.setVisibility(View.VISIBLE);
            } else {
                viewHolder.subPrice.getPaint().setFlags(0);
                viewHolder.subPrice.setText("");
            }
            viewHolder.destination.setText(product.getSubtitle());
            // Sets the final subPrice text, replacing what either branch above wrote. It is the
            // discount after the currency prefix with no trailing space, or an empty string.
            viewHolder.subPrice.setText(product.getDiscount() == null ? "" : "\uffe5" + product.getDiscount());
            // The listener keeps this position's product, so a later tap opens the item that was
            // bound here.
            viewHolder.itemView.setOnClickListener(new ProductClickListener(data.get(position)));
        }
    }

    @Override
    public int getItemCount() {
        return data != null ? data.size() : 0;
    }

    /**
     * Replaces the backing list, which may be null, and redraws all rows; ProductFragment passes
     * its filtered lists here.
     */
    public void setProducts(List<Product> products) {
        this.data = products;
        notifyDataSetChanged();
    }

    static class ProductViewHolder extends RecyclerView.ViewHolder {
        TextView subPrice;
        BaseSimpleDraweeView image;
        TextView title;
        TextView price;
        TextView unit;
        TextView destination;

        public ProductViewHolder(View itemView) {
            super(itemView);
            image = findView(R.id.item_img, itemView);
            title = findView(R.id.item_title, itemView);
            price = findView(R.id.item_price, itemView);
            unit = findView(R.id.unit, itemView);
            subPrice = findView(R.id.sub_price, itemView);
            destination = findView(R.id.destination, itemView);
        }
    }

    /**
     * Opens ProductDetailAcrivity with the product placed under EXTRA_PRODUCT.
     */
    static class ProductClickListener implements View.OnClickListener {

        Product product;

        public ProductClickListener(Product product) {
            this.product = product;
        }

        @Override
        public void onClick(View v) {
            // Inside ProductActivity a tap first calls collapse(); when that returns true the tap
            // is consumed and no detail screen opens. Any other context opens the detail screen
            // directly.
            if (v.getContext() instanceof ProductActivity) {
                if (!((ProductActivity) v.getContext())
                        .collapse()) {
                    Intent intent = new Intent(v.getContext(), ProductDetailAcrivity.class);
                    intent.putExtra(ProductDetailAcrivity.EXTRA_PRODUCT, product);
                    v.getContext().startActivity(intent);
                }
            } else {
                Intent intent = new Intent(v.getContext(), ProductDetailAcrivity.class);
                intent.putExtra(ProductDetailAcrivity.EXTRA_PRODUCT, product);
                v.getContext().startActivity(intent);
            }


        }
    }
}
