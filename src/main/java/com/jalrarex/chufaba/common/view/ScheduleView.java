/*
 * Booking bar that shows an image, a name, a price and a button for one of two product kinds, and
 * opens a page for that product when tapped. bindProduct fills it from a hotel subscription
 * product, and setData fills it from a summary product. onClick checks them in that order: it
 * opens WebViewActivity with the product URL, or failing that ProductDetailAcrivity.
 */
package com.jalrarex.chufaba.common.view;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.common.view.fresco.BaseSimpleDraweeView;
import com.jalrarex.chufaba.model.HotelSubscribe.Product;
import com.jalrarex.chufaba.moudles.product.ProductDetailAcrivity;
import com.jalrarex.chufaba.moudles.setting.WebViewActivity;
import com.jalrarex.chufaba.util.image.ImageUtils;

/**
 * 预订条
 */
public class ScheduleView extends LinearLayout implements View.OnClickListener {

    private BaseSimpleDraweeView imageView;
    private TextView nameView;
    private TextView priceView;
    private Button actionButton;

    /**
     * Whichever of these is non-null decides what a tap opens. product wins when both are set,
     * because setting one does not clear the other.
     */
    private Product product;
    private com.jalrarex.chufaba.model.allProduct.Product summaryProduct;
    private String buttonText;

    public ScheduleView(Context context) {
        super(context);
        initViews(context);
    }

    public ScheduleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public ScheduleView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews(context);
    }

    private void initViews(Context context) {
        LayoutInflater.from(context).inflate(R.layout.view_location_schedule, this, true);

        imageView = (BaseSimpleDraweeView) findViewById(R.id.item_drawee);
        nameView = (TextView) findViewById(R.id.item_txt_name);
        priceView = (TextView) findViewById(R.id.item_txt_price);
        actionButton = (Button) findViewById(R.id.item_btn_schedule);
        actionButton.setOnClickListener(this);
        // The bar and its button share one handler, so a tap anywhere on the bar does the same as
        // the button.
        setOnClickListener(this);

    }

    /**
     * A null product still sets the name and falls back to the default button label, while the
     * image and price keep what they showed before. The chosen label is stored because onClick
     * reuses it as the web page title.
     */
    public void bindProduct(Product product, String locationName) {
        this.product = product;

        nameView.setText(locationName);

        if (product != null && product.getImage() != null) {
            imageView.setImageURI(Uri.parse(product.getImage()));
        }

        if (product != null && product.getMinPrice() != null) {

            // The amount is wrapped in a green font tag and parsed as HTML, so only the price is
            // coloured.
            priceView.setText(Html.fromHtml("<font color =#33cc99>¥" + product.getMinPrice() + "</font>起"));
        }

        if (product != null && "booking".equals(product.getVendor())) {
            buttonText = "Booking预订";
        } else {
            buttonText = "携程预订";
        }
        actionButton.setText(buttonText);

    }

    /**
     * Expects a non-null product. Shows its price followed by the product's own unit, with a fixed
     * button label.
     */
    public void setData(com.jalrarex.chufaba.model.allProduct.Product product) {

        this.summaryProduct = product;
        nameView.setText(product.getTitle());
        ImageUtils.displayImage(product.getImage(), imageView);

        priceView.setText(Html.fromHtml("<font color =#33cc99>¥" + product.getPrice() + "</font>" + product.getUnit()));

        actionButton.setText("预订");

    }

    @Override
    public void onClick(View v) {
        Intent intent = null;
        if (product != null) {
            intent = new Intent(getContext(), WebViewActivity.class);
            intent.putExtra(WebViewActivity.EXTRA_TITLE, buttonText);
            intent.putExtra(WebViewActivity.EXTRA_URL, product.getUrl());
            intent.putExtra(WebViewActivity.EXTRA_IS_BOOKING, true);
        } else if (summaryProduct != null) {
            intent = new Intent(getContext(), ProductDetailAcrivity.class);
            intent.putExtra(WebViewActivity.EXTRA_TITLE, "预订");
            intent.putExtra(WebViewActivity.EXTRA_URL, summaryProduct.getUrl());
            intent.putExtra(ProductDetailAcrivity.EXTRA_PRODUCT, summaryProduct);
        }
        // With neither product bound, a tap is ignored.
        if (intent != null) {
            getContext().startActivity(intent);
        }
    }

}
