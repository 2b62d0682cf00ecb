/*
 * A travel-guide card built from an inflated layout: an image, a name, a second name in a font
 * loaded from the app's assets, and a line counting the guide's routes and themes. setData stores
 * the Guide and fills the views; until it is called, taps do nothing. A click opens the
 * destination screen with the guide's id. applyTextColors is an optional restyle that drops the
 * text shadows and switches to dark text and a faint divider.
 */
package com.jalrarex.chufaba.common.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.model.Destination.Guide;
import com.jalrarex.chufaba.moudles.destination.DestinationInfoActivity;

/**
 * 旅行指南 view
 */
public class StrategyView extends LinearLayout implements View.OnClickListener {

    private SimpleDraweeView imageDrawee;
    private TextView tvStrategyName;
    private TextView tvStrategyNameEn;
    private TextView descText;
    private Guide guide;

    public StrategyView(Context context) {
        super(context);
        initViews(context);
    }

    public StrategyView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public StrategyView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews(context);
    }

    private void initViews(Context context) {
        // Attaches the inflated children to this view itself, so the findViewById calls below
        // search this card.
        LayoutInflater.from(context).inflate(R.layout.view_strategy, this, true);
        imageDrawee = (SimpleDraweeView) findViewById(R.id.view_strategry_item_drawee);
        descText = (TextView) findViewById(R.id.strategy_txt_desc);
        tvStrategyName = (TextView) findViewById(R.id.strategy_txt_title);
        tvStrategyNameEn = (TextView) findViewById(R.id.strategy_txt_subtitle);

        // The typeface is loaded from assets again for every card constructed.
        Typeface typeface = Typeface.createFromAsset(context.getAssets(),
                "fonts/Rundkursiv.ttf");
        tvStrategyNameEn.setTypeface(typeface);
        setOnClickListener(this);
    }

    /**
     * The guide must be non-null; its getters are called straight away, and the reference is kept
     * for onClick.
     */
    public void setData(Guide guide) {
        this.guide = guide;
        imageDrawee.setImageURI(Uri.parse(guide.getImg()));
        tvStrategyName.setText(guide.getName());
        tvStrategyNameEn.setText(guide.getNameEn());
        // Builds a line such as "3篇行程,5篇去处" from the route and theme counts.
        descText.setText(guide.getRouteCount() + "篇行程"
                + "," + guide.getThemeCount() + "篇去处");
    }

    /**
     * Changes only the picture; the stored guide and click target stay as they were.
     */
    public void setImageUrl(String url) {
        imageDrawee.setImageURI(Uri.parse(url));
    }

    public void applyTextColors() {
        tvStrategyName.setShadowLayer(0, 0, 0, 0);
        tvStrategyNameEn.setShadowLayer(0, 0, 0, 0);
        tvStrategyName.setTextColor(getResources().getColor(R.color.common_black));
        tvStrategyNameEn.setTextColor(getResources().getColor(R.color.color_999));
        descText.setTextColor(getResources().getColor(R.color.color_999));
        findViewById(R.id.strategy_view_line).setBackgroundColor(getResources().getColor(R.color.black_10));
    }

    @Override
    public void onClick(View v) {
        // No guide means setData was never called, so the tap is ignored.
        if (guide != null) {
            Context context = getContext();
            Intent intent = new Intent(context, DestinationInfoActivity.class);
            intent.putExtra(DestinationInfoActivity.EXTRA_DESTINATION_ID, guide.getId());
            context.startActivity(intent);
        }
    }
}
