/*
 * Flattens the recommend groups of a Datum into one list of rows, each pairing a product with its
 * group's title list and group index, and binds them to product_recommend rows. A row shows a
 * header with up to three styled titles only when it starts a new group, so the stored group index
 * decides the layout. The base class receives datum.getProducts(), but the item count and binding
 * use only the flattened list. Taps open the product detail screen unless ProductActivity's
 * collapse() returns true.
 */
package com.jalrarex.chufaba.moudles.product.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.common.view.fresco.BaseSimpleDraweeView;
import com.jalrarex.chufaba.model.allProduct.Datum;
import com.jalrarex.chufaba.model.allProduct.Product;
import com.jalrarex.chufaba.model.allProduct.Recommend;
import com.jalrarex.chufaba.model.allProduct.Title;
import com.jalrarex.chufaba.moudles.product.ProductActivity;
import com.jalrarex.chufaba.moudles.product.ProductDetailAcrivity;
import com.jalrarex.chufaba.util.DisplayUtil;
import com.jalrarex.chufaba.util.ImageUtil;
import com.jalrarex.common.base.BaseRecycleAdapter;

import java.util.ArrayList;
import java.util.List;

public class RecommendProductAdapter extends BaseRecycleAdapter {

    private Datum datum;
    /**
     * Flattened rows in group order. They are built only in the constructor and not changed
     * afterwards, so the item count stays fixed.
     */
    private List<RecommendItem> items = new ArrayList<>();

    public RecommendProductAdapter(Context context, Datum datum) {
        super(context, datum.getProducts());
        this.datum = datum;
        if (datum != null && datum.getRecommends() != null) {
            // i is the group's position in getRecommends and is shared by all its products. For
            // example, groups of 2 and 3 products give indices 0,0,1,1,1, so headers show at
            // positions 0 and 2. A group with no products adds no rows but still advances i.
            int i = 0;
            for (Recommend recommend : datum.getRecommends()) {
                for (Product product : recommend.getProducts()) {
                    items.add(new RecommendItem(recommend.getTitle(), product, i));
                }
                i++;
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.product_recommend, viewGroup, false);
        return new RecommendViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        RecommendItem recommendItem = items.get(position);
        Product product = recommendItem.product;
        RecommendViewHolder viewHolder = (RecommendViewHolder) holder;
        // the group header is shown only on the first product of each recommend group
        if (position == 0 || items.get(position - 1).index.intValue() != recommendItem.index.intValue()) {
            viewHolder.header.setVisibility(View.VISIBLE);
            // Recycled holders may carry text from another group, so all three titles are cleared
            // before this group's titles are applied.
            viewHolder.mainTitle.setText("");
            viewHolder.title.setText("");
            viewHolder.recommend.setText("");
            if (recommendItem.titles != null && recommendItem.titles.size() > 0) {

                int i = 0;
                // Only the first three titles are used, mapped in order to mainTitle, title and
                // recommend, and further entries are skipped. Color.parseColor throws
                // IllegalArgumentException for a color string it cannot parse, and setTextSize
                // reads the size as scaled pixels.
                for (; i < recommendItem.titles.size(); i++) {
                    Title title = recommendItem.titles.get(i);
                    if (i == 0) {
                        viewHolder.mainTitle.setText(title.getText());
                        viewHolder.mainTitle.setTextSize(title.getSize());
                        viewHolder.mainTitle.setTextColor(Color.parseColor(title.getColor()));
                    } else if (i == 1) {
                        viewHolder.title.setText(title.getText());
                        viewHolder.title.setTextSize(title.getSize());
                        viewHolder.title.setTextColor(Color.parseColor(title.getColor()));
                    } else if (i == 2) {
                        viewHolder.recommend.setText(title.getText());
                        viewHolder.recommend.setTextSize(title.getSize());
                        viewHolder.recommend.setTextColor(Color.parseColor(title.getColor()));
                    }
                }
            }
        } else {
            // Rows inside a group hide the header with GONE so it takes no space.
            viewHolder.header.setVisibility(View.GONE);
        }
        // Requests the image at 328 by 185, each value passed through DisplayUtil.dpToPx.
        ImageUtil.displayImageResized(product.getImage(), viewHolder.image, DisplayUtil
                .dpToPx(328.0F), DisplayUtil
                .dpToPx(185.0F), null, null);
        viewHolder.desc.setText(product.getTitle());
        viewHolder.price.setText(product.getPrice() + "");
        viewHolder.unit.setText(" " + product.getUnit());
        // Appending an empty string turns the value into text; a null value becomes the text null.
        viewHolder.type.setText(product.getCategory() + "");
        viewHolder.destination.setText(product.getSubtitle() + "");
        viewHolder.itemView.setOnClickListener(new RecommendClickListener(items.get(position).product));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    class RecommendViewHolder extends RecyclerView.ViewHolder {

        View header;
        TextView mainTitle;
        BaseSimpleDraweeView image;
        TextView title;
        TextView desc;
        TextView price;
        TextView unit;
        TextView type;
        TextView destination;
        TextView recommend;

        public RecommendViewHolder(View view) {
            super(view);
            header = findView(R.id.header, view);
            image = findView(R.id.img, view);
            title = findView(R.id.title, view);
            price = findView(R.id.price, view);
            unit = findView(R.id.unit, view);
            destination = findView(R.id.destination, view);
            type = findView(R.id.type, view);
            recommend = findView(R.id.recommend, view);
            mainTitle = findView(R.id.main_title, view);
            desc = findView(R.id.desc, view);
        }
    }

    /**
     * One flattened row: the title list shared by its group, the product, and the group index used
     * to find where groups start.
     */
    class RecommendItem {
        List<Title> titles;
        Product product;
        Integer index;

        public RecommendItem(List<Title> titles, Product product, Integer index) {
            this.titles = titles;
            this.product = product;
            this.index = index;
        }
    }

    /**
     * Sends the product to ProductDetailAcrivity under EXTRA_PRODUCT only when ProductActivity's
     * collapse() returns false. A true result consumes the tap.
     */
    static class RecommendClickListener implements View.OnClickListener {

        Product product;

        public RecommendClickListener(Product product) {
            this.product = product;
        }

        @Override
        public void onClick(View v) {
            if (!((ProductActivity) v.getContext())
                    .collapse()) {
                Intent intent = new Intent(v.getContext(), ProductDetailAcrivity.class);
                intent.putExtra(ProductDetailAcrivity.EXTRA_PRODUCT, product);
                v.getContext().startActivity(intent);
            }
        }
    }
}
