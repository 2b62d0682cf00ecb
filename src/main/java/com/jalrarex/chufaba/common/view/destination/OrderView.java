/*
 * Builds its three children in code and keeps the last Product given to setData. That product both
 * fills the children and is what a tap sends to ProductDetailAcrivity under EXTRA_PRODUCT.
 */
package com.jalrarex.chufaba.common.view.destination;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.common.view.fresco.BaseSimpleDraweeView;
import com.jalrarex.chufaba.model.allProduct.Product;
import com.jalrarex.chufaba.moudles.product.ProductDetailAcrivity;
import com.jalrarex.chufaba.util.DisplayUtil;
import com.jalrarex.chufaba.util.image.ImageUtils;

/**
 * Product card of a destination: picture on top (4:5 of the width), then the title and the price.
 * A tap opens the product.
 */
public class OrderView extends LinearLayout implements View.OnClickListener {

    private BaseSimpleDraweeView imageView;
    private TextView titleView;
    private TextView priceView;
    private Product product;

    public OrderView(Context context) {
        super(context);
        initViews(context);
    }

    public OrderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    private void initViews(Context context) {
        setOrientation(VERTICAL);
        imageView = new BaseSimpleDraweeView(context);
        // Fresco's ratio is width over height, so 5/4 makes the picture 80 pixels tall at 100
        // pixels wide.
        imageView.setAspectRatio(5f / 4f);
        addView(imageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        titleView = new TextView(context);
        titleView.setTextSize(14);
        titleView.setTextColor(getResources().getColor(R.color.common_black));
        titleView.setMaxLines(2);
        titleView.setPadding(0, DisplayUtil.dpToPx(6), 0, 0);
        addView(titleView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        priceView = new TextView(context);
        priceView.setTextSize(13);
        priceView.setTextColor(getResources().getColor(R.color.common_light_red));
        addView(priceView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        // The whole card is the click target, not just the picture.
        setOnClickListener(this);
    }

    public void setData(Product product) {
        this.product = product;
        ImageUtils.displayImage(product.getImage(), imageView);
        titleView.setText(product.getTitle());
        // Without a price the line is hidden rather than left empty. intValue drops the fraction:
        // a price of 199.9 with no unit shows ¥199, and a null unit adds nothing.
        if (product.getPrice() != null) {
            String unit = product.getUnit() != null ? product.getUnit() : "";
            priceView.setText("¥" + product.getPrice().intValue() + unit);
            priceView.setVisibility(VISIBLE);
        } else {
            priceView.setVisibility(GONE);
        }
    }

    @Override
    public void onClick(View v) {
        // Before setData has been called there is no product, and a tap does nothing.
        if (product != null) {
            Intent intent = new Intent(getContext(), ProductDetailAcrivity.class);
            intent.putExtra(ProductDetailAcrivity.EXTRA_PRODUCT, product);
            getContext().startActivity(intent);
        }
    }
}
