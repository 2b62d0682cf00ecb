/*
 * A read-only product summary row: image, title, and then either a chosen package and date or a
 * price and unit. setItem picks the layout: a non-empty title2 selects
 * order_item_productinfo_lixing, otherwise order_item_product_info. reset then fills the fields of
 * the layout that was chosen, so it has to run after setItem.
 */
package com.jalrarex.chufaba.moudles.order.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.common.view.fresco.BaseSimpleDraweeView;
import com.jalrarex.chufaba.model.orderWriteInfo.Item;
import com.jalrarex.chufaba.util.DisplayUtil;
import com.jalrarex.chufaba.util.image.ImageUtils;

import org.apache.commons.lang3.StringUtils;

public class ProductItem extends BaseOrderItemView {

    public ProductItem(Context context) {
        super(context);
    }

    public ProductItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ProductItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void init() {
        super.init();
        // The view has the price layout as content before any item is set.
        setContentView(R.layout.order_item_product_info);
    }

    @Override
    public void setItem(Item item) {
        super.setItem(item);
        if (!StringUtils.isEmpty(item.getTitle2())) {
            setContentView(R.layout.order_item_productinfo_lixing);
        } else {
            setContentView(R.layout.order_item_product_info);
        }
    }

    @Override
    public void reset() {
        // The image is loaded resized to 80 by 60 dp.
        ImageUtils.displayImageResized(item.getImage(), (BaseSimpleDraweeView) findView(R.id.item_img), DisplayUtil.dpToPx(80), DisplayUtil.dpToPx(60), null, null);
        ((TextView) findView(R.id.item_title)).setText(item.getTitle());
        // Repeats setItem's title2 test, so the fields looked up here belong to the layout
        // inflated there. The combo line shows title1 and the date line shows title2, each after a
        // fixed label.
        if (!StringUtils.isEmpty(item.getTitle2())) {
            TextView combo = (TextView) findView(R.id.item_combo);
            TextView date = (TextView) findView(R.id.item_date);
            combo.setText("已选择套餐：" + item.getTitle1());
            date.setText("已选择日期：" + item.getTitle2());
        } else {
            ((TextView) findView(R.id.item_price)).setText("￥" + item.getPrice());
            ((TextView) findView(R.id.unit)).setText(item.getUnit());
        }
    }
}
