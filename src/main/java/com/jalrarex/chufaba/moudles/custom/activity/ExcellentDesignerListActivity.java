/*
 * Shows a paged list of designers, either the recommended designers or the designers of one
 * studio, chosen by the designerListType extra that enter puts in the Intent. The base list class
 * drives paging: requestData fetches page currentPage into a HomeDesignerBean and passes the
 * outcome to requestComplete, and setContentAdapter then fills each row. Row formatting reuses one
 * StringBuilder and two colours looked up once in init. Tapping a row opens that designer's
 * personal page in WebViewActivity with sharing.
 */
package com.jalrarex.chufaba.moudles.custom.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.DividerItemDecoration;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.app.ChufabaApplication;
import com.jalrarex.chufaba.moudles.custom.adapter.RecyclerViewHolder;
import com.jalrarex.chufaba.moudles.custom.model.HomeDataBean;
import com.jalrarex.chufaba.moudles.custom.model.HomeDesignerBean;
import com.jalrarex.chufaba.moudles.custom.protocol.BaseHttpQuery;
import com.jalrarex.chufaba.moudles.custom.protocol.ServerConfig;
import com.jalrarex.chufaba.moudles.custom.protocol.ZnmHttpQuery;
import com.jalrarex.chufaba.moudles.custom.view.StarRatingBar;
import com.jalrarex.chufaba.moudles.setting.WebViewActivity;
import com.jalrarex.common.utils.AndroidPlatformUtil;
import com.jalrarex.common.utils.ConvertUtils;
import com.jalrarex.common.utils.ListUtils;
import com.jalrarex.common.utils.SpannableStringUtils;

/**
 * 优秀定制师推荐 / 品牌定制师列表页面
 */
public class ExcellentDesignerListActivity extends BaseCommonListActivity<HomeDataBean.RecommendedDesignersBean> {

    private ZnmHttpQuery<HomeDesignerBean> designerQuery;

    /**
     * 0 selects the recommended list; any other value selects the studio list keyed by studioId.
     */
    private int designerListType;
    private String studioId;

    /**
     * Shared scratch buffer for row text; each use clears it with setLength(0) first because it
     * still holds the previous row's text.
     */
    private StringBuilder builder;
    /**
     * Size string sent with icon image requests, the 72 × 96 dp icon in pixels; if dpToPx returns
     * 144 and 192 it reads 144x192.
     */
    private String iconSuffix;

    private int designerLevelColorZ1;
    private int designerLevelColorB6;

    @Override
    protected void requestData() {
        // The query and the Intent extras are set up once, on the first request; later pages reuse
        // the same query and values.
        if (designerQuery == null) {
            designerListType = getIntent().getIntExtra("designerListType", 0);
            studioId = getIntent().getStringExtra("studioId");
            designerQuery = new ZnmHttpQuery<>(this, HomeDesignerBean.class, new BaseHttpQuery.OnQueryFinishListener<HomeDesignerBean>() {
                @Override
                public void onFinish(HomeDesignerBean result) {
                    // Three outcomes reach requestComplete: a success code with rows passes the
                    // list, another code or an empty list passes null with the last flag true, and
                    // a network error passes null with both flags false.
                    if (result.code == 1 && !ListUtils.isEmpty(result.data)) {
                        requestComplete(result.data, true, false);
                    } else {
                        requestComplete(null, false, true);
                    }
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    requestComplete(null, false, false);
                }
            });
        }

        if (designerListType == 0) {      //优秀定制师
            // currentPage comes from the base class and is formatted with %s, so the page number
            // goes in as its decimal text.
            designerQuery.doGetQuery(ServerConfig.urlWithSuffix(String.format("tripIndex/getRecommendedDesignerList?fix_data=1&page=%s", currentPage)));
        } else {    //品牌定制师
            designerQuery.doGetQuery(ServerConfig.urlWithSuffix(String.format("designerStudio/getDesigners?id=%s&page=%s", studioId, currentPage)));
        }
    }


    @Override
    protected void init() {
        builder = new StringBuilder();

        int width = AndroidPlatformUtil.dpToPx(72);
        int height = AndroidPlatformUtil.dpToPx(96);
        iconSuffix = width + "x" + height;

        designerLevelColorZ1 = ContextCompat.getColor(this, R.color.z1);
        designerLevelColorB6 = ContextCompat.getColor(this, R.color.b6);


        DividerItemDecoration mDividerItemDecoration = new DividerItemDecoration(this, DividerItemDecoration.VERTICAL);
        mDividerItemDecoration.setDrawable(getResources().getDrawable(R.drawable.divider_line_x1_24_0));


        mRecyclerView.addItemDecoration(mDividerItemDecoration);

        if (designerListType == 0) {
            setToolbarTitle("优秀定制师推荐");
        } else {
            setToolbarTitle("品牌定制师");
        }

        setItemLayout(R.layout.item_excellent_designer_recommend_layout);
    }

    @Override
    protected void setContentAdapter(RecyclerViewHolder holder, final HomeDataBean.RecommendedDesignersBean contentInfo, int position) {
        TextView commentScoreText = (TextView) holder.getView(com.jalrarex.chufaba.R.id.comment_value_text);

        holder.setImageResource(R.id.designer_icon, contentInfo.image, iconSuffix);
        holder.setText(R.id.designer_name_text, contentInfo.name);

        // isZnmDesigner chooses between the level name, level icon and colour z1 from the data,
        // and a fixed brand-designer label with a grey icon and colour b6.
        if (contentInfo.isZnmDesigner()) {
            holder.setText(R.id.designer_level_text, contentInfo.level_name);
            holder.setTextColor(R.id.designer_level_text, designerLevelColorZ1);
            holder.setImageResource(R.id.designer_level_icon, contentInfo.level_icon);
        } else {
            holder.setText(R.id.designer_level_text, "品牌定制师");
            holder.setTextColor(R.id.designer_level_text, designerLevelColorB6);
            holder.setImageResource(R.id.designer_level_icon, R.drawable.designer_level_gray_icon);
        }

        builder.setLength(0);

        // The lengths of the two counts set the lengths of the bold spans; an empty count falls
        // back to length 1.
        int prefixLength = 1;
        if (!TextUtils.isEmpty(contentInfo.place_num)) {
            prefixLength = contentInfo.place_num.length();
        }

        int suffixLength = 1;
        if (!TextUtils.isEmpty(contentInfo.service_num)) {
            suffixLength = contentInfo.service_num.length();
        }

        // Example: place_num "15" and service_num "230" give "擅长 15 个目的地，服务 230 次". "擅长 " is 3
        // characters, so the first number starts at 3; the text between the numbers, " 个目的地，服务 ",
        // is 9 characters, so the second starts at 3 + prefixLength + 9 = prefixLength + 12, here
        // 14, matching the start array passed to setText.
        builder.append("擅长 ").append(contentInfo.place_num).append(" 个目的地，")
                .append("服务 ").append(contentInfo.service_num).append(" 次");

        //设置数字部分的样式
        SpannableStringUtils.setText((TextView) holder.getView(R.id.service_desc_text), builder, SpannableStringUtils.TYPE_STYLE, Typeface.BOLD,
                new int[]{3, prefixLength + 12}, new int[]{prefixLength, suffixLength});

        builder.setLength(0);
        // A rate string such as "0.9876" becomes 987.6, rounds to 988 and divides back to 98.8, so
        // the rate shows with one decimal place as 98.8%.
        builder.append(Math.round(ConvertUtils.stringToFloat(contentInfo.good_appraise_rate) * 1000) / 10f).append("%");
        commentScoreText.setText(builder);
        ChufabaApplication.setFontApe(commentScoreText);

        StarRatingBar starRatingBar = (StarRatingBar) holder.getView(com.jalrarex.chufaba.R.id.comment_rating_bar);
        starRatingBar.setRating(ConvertUtils.stringToFloat(contentInfo.star_num));

        holder.setOnClickListener(R.id.container_layout, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The page address is built from designer_id, and the designer's name and image
                // are passed along with it.
                WebViewActivity.startWithShare(ExcellentDesignerListActivity.this, contentInfo.name, "https://shop.designer-shop.example/personal/" + contentInfo.designer_id, contentInfo.image);
            }
        });
    }

    /**
     * studioId is only used when designerListType is not 0; pass 0 for the recommended list.
     */
    public static void enter(Context context, String studioId, int designerListType) {
        Intent intent = new Intent(context, ExcellentDesignerListActivity.class);
        intent.putExtra("studioId", studioId);
        intent.putExtra("designerListType", designerListType);
        context.startActivity(intent);
    }
}
