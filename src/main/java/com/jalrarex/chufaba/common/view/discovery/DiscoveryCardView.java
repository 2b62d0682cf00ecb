package com.jalrarex.chufaba.common.view.discovery;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.common.view.fresco.BaseSimpleDraweeView;
import com.jalrarex.chufaba.model.VO.IFindItemVO;
import com.jalrarex.chufaba.model.allProduct.Product;
import com.jalrarex.chufaba.moudles.plan.view.PlanDiscoveryView;
import com.jalrarex.chufaba.util.ImageUtil;

/**
 * Discovery card that shows products as well: a product gets its picture, title and subtitle; every
 * other item is shown as PlanDiscoveryView shows it.
 */
public class DiscoveryCardView extends PlanDiscoveryView {

    public DiscoveryCardView(Context context) {
        super(context);
    }

    public DiscoveryCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setData(IFindItemVO item) {
        if (item instanceof Product) {
            setData((Product) item);
        } else {
            super.setData(item);
        }
    }

    public void setData(Product product) {
        ImageUtil.displayImage(product.getImage(), (BaseSimpleDraweeView) findViewById(R.id.discovery_card_item_bg));
        ((TextView) findViewById(R.id.discovery_card_item_title)).setText(String.valueOf(product.getTitle()));
        TextView subTitleView = (TextView) findViewById(R.id.discovery_card_item_highlights);
        subTitleView.setText(product.getSubtitle() != null ? product.getSubtitle() : "");
        subTitleView.setVisibility(VISIBLE);
        findViewById(R.id.discovery_card_item_avatar).setVisibility(GONE);
        findViewById(R.id.discovery_card_item_avatar_tag_img).setVisibility(GONE);
        findViewById(R.id.discovery_card_item_essence_image).setVisibility(GONE);
        findViewById(R.id.discovery_card_item_special_image).setVisibility(GONE);
    }
}
