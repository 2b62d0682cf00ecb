/*
 * Uses PlanDiscoveryView's card layout and adds a branch for Product items. setData fills the card
 * either through the product path here or through the parent, then always installs a tap handler
 * that picks the screen by the item's class and type. Route and theme pages receive the whole item
 * under find_item; a journal receives only its URL under journal_url.
 */
package com.jalrarex.chufaba.common.view.discovery;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.common.view.fresco.BaseSimpleDraweeView;
import com.jalrarex.chufaba.model.VO.IFindItemVO;
import com.jalrarex.chufaba.model.VO.discovery.DiscoveryItemVO;
import com.jalrarex.chufaba.model.allProduct.Product;
import com.jalrarex.chufaba.moudles.journal.JournalDetailActivity;
import com.jalrarex.chufaba.moudles.product.ProductDetailAcrivity;
import com.jalrarex.chufaba.moudles.recommend.RoutesDetailActivity;
import com.jalrarex.chufaba.moudles.recommend.ThemesDetailActivity;
import com.jalrarex.chufaba.moudles.plan.view.PlanDiscoveryView;
import com.jalrarex.chufaba.util.ImageUtil;

/**
 * Discovery card that shows products as well: a product gets its picture, title and subtitle; every
 * other item is shown as PlanDiscoveryView shows it. A tap opens the item as the discovery banners
 * do: a product its detail, a route, theme or journal (type 1, 2, 3) its page.
 */
public class DiscoveryCardView extends PlanDiscoveryView {

    public DiscoveryCardView(Context context) {
        super(context);
    }

    public DiscoveryCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setData(final IFindItemVO item) {
        // A product goes to the overload below. A call made with a Product-typed argument goes
        // there directly and skips the tap handler set next.
        if (item instanceof Product) {
            setData((Product) item);
        } else {
            super.setData(item);
        }
        // Each call installs a new listener that replaces the last one, so the card always opens
        // its current item. A discovery item of any other type, or any other kind of item, builds
        // no intent, and the tap does nothing.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = null;
                if (item instanceof Product) {
                    intent = new Intent(getContext(), ProductDetailAcrivity.class).putExtra(ProductDetailAcrivity.EXTRA_PRODUCT, (Product) item);
                } else if (item instanceof DiscoveryItemVO && item.getType() == 3) {
                    intent = new Intent(getContext(), JournalDetailActivity.class).putExtra("journal_url", item.getUrl());
                } else if (item instanceof DiscoveryItemVO && item.getType() == 1) {
                    intent = new Intent(getContext(), RoutesDetailActivity.class).putExtra("find_item", (DiscoveryItemVO) item);
                } else if (item instanceof DiscoveryItemVO && item.getType() == 2) {
                    intent = new Intent(getContext(), ThemesDetailActivity.class).putExtra("find_item", (DiscoveryItemVO) item);
                }
                if (intent != null) {
                    getContext().startActivity(intent);
                }
            }
        });
    }

    public void setData(Product product) {
        // Looks up the parent's card views by id, so the parent's layout must already be in place.
        ImageUtil.displayImage(product.getImage(), (BaseSimpleDraweeView) findViewById(R.id.discovery_card_item_bg));
        ((TextView) findViewById(R.id.discovery_card_item_title)).setText(String.valueOf(product.getTitle()));
        TextView subTitleView = (TextView) findViewById(R.id.discovery_card_item_highlights);
        // A missing subtitle shows as empty text; the line is made visible either way.
        subTitleView.setText(product.getSubtitle() != null ? product.getSubtitle() : "");
        subTitleView.setVisibility(VISIBLE);
        // The avatar, its tag and both badge images have no product data, so they are hidden. The
        // parent's setData is not called for products.
        findViewById(R.id.discovery_card_item_avatar).setVisibility(GONE);
        findViewById(R.id.discovery_card_item_avatar_tag_img).setVisibility(GONE);
        findViewById(R.id.discovery_card_item_essence_image).setVisibility(GONE);
        findViewById(R.id.discovery_card_item_special_image).setVisibility(GONE);
    }
}
