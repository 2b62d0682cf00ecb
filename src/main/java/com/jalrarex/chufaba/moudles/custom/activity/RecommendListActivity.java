/*
 * Shows the editor-recommended article list on top of BaseCommonListActivity, which supplies the
 * screen width, paging counter, data list and requestComplete. init sizes every card from the
 * screen width, builds one shared shadow drawable and drops articles of RECOMMEND_TYPE_OTHER from
 * the data already held. requestData fetches one page per call through a lazily created query.
 * setContentAdapter binds each article and opens it in WebViewActivity on tap.
 */
package com.jalrarex.chufaba.moudles.custom.activity;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.AbsListView;
import android.widget.TextView;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.app.ChufabaApplication;
import com.jalrarex.chufaba.moudles.custom.adapter.RecyclerViewHolder;
import com.jalrarex.chufaba.moudles.custom.model.HomeDataBean;
import com.jalrarex.chufaba.moudles.custom.model.HomeRecommendBean;
import com.jalrarex.chufaba.moudles.custom.protocol.BaseHttpQuery;
import com.jalrarex.chufaba.moudles.custom.protocol.ServerConfig;
import com.jalrarex.chufaba.moudles.custom.protocol.ZnmHttpQuery;
import com.jalrarex.chufaba.moudles.custom.utils.ViewBgUtils;
import com.jalrarex.chufaba.moudles.custom.view.HomeRecommendAdapter;
import com.jalrarex.chufaba.moudles.setting.WebViewActivity;
import com.jalrarex.common.utils.AndroidPlatformUtil;
import com.jalrarex.common.utils.ConvertUtils;
import com.jalrarex.common.utils.ListUtils;

import java.util.Iterator;

/**
 * 编辑推荐列表页面
 */
public class RecommendListActivity extends BaseCommonListActivity<HomeDataBean.RecommendedArticlesBean> {

    private AbsListView.LayoutParams params;
    private String iconSuffix;
    private Drawable shadowBg;
    private ZnmHttpQuery<HomeRecommendBean> recommendQuery;

    @Override
    protected void init() {
        // Cards span the screen minus 48 dp; on a 1080 px screen where 48 dp is 144 px, the width
        // is 936 and the height is 936 * 0.75 + 108 = 810 px.
        int width = mScrWidth - AndroidPlatformUtil.dpToPx(48);
        int height = (int) (width * 0.75f + AndroidPlatformUtil.dpToPx(36));
        // A top-to-bottom gradient from color x3 to 0, which is fully transparent ARGB, with 16 dp
        // passed as the last argument; it is created once and shared by every item.
        shadowBg = ViewBgUtils.getDrawable(GradientDrawable.RECTANGLE, GradientDrawable.Orientation.TOP_BOTTOM, new int[]{getResources().getColor(R.color.x3),
                0}, AndroidPlatformUtil.dpToPx(16));
        params = new AbsListView.LayoutParams(mScrWidth, height);
        // Size suffix passed with each cover URL, built as card width by three quarters of the
        // screen width, for example "936x810" on that screen.
        iconSuffix = width + "x" + ((int) (mScrWidth * 0.75f));
        setToolbarTitle("编辑推荐");
        setItemLayout(R.layout.item_recommend_layout);

        // Removal goes through the iterator so the list can be changed while it is being walked;
        // null entries are kept.
        Iterator<HomeDataBean.RecommendedArticlesBean> iterator = mRecyclerViewData.iterator();
        while (iterator.hasNext()) {
            HomeDataBean.RecommendedArticlesBean recommendedArticlesBean = iterator.next();
            if (recommendedArticlesBean != null && ConvertUtils.stringToInt(recommendedArticlesBean.type) == HomeRecommendAdapter.RECOMMEND_TYPE_OTHER) {
                iterator.remove();
            }
        }
    }

    @Override
    protected void requestData() {
        // The query and its listener are created on the first request and reused for every later
        // page.
        if (recommendQuery == null) {
            recommendQuery = new ZnmHttpQuery<>(this, HomeRecommendBean.class, new BaseHttpQuery.OnQueryFinishListener<HomeRecommendBean>() {
                @Override
                public void onFinish(HomeRecommendBean homeRecommendBean) {
                    // A non-empty list with code 1 is passed on; an empty or failed result sets
                    // the third flag, and a network error calls requestComplete with both flags
                    // false.
                    if (homeRecommendBean.code == 1 && !ListUtils.isEmpty(homeRecommendBean.data)) {
                        requestComplete(homeRecommendBean.data, true, false);
                    } else {
                        requestComplete(null, false, true);
                    }
                }

                @Override
                public void onError(int code, String msg) {
                    requestComplete(null, false, false);
                }
            });
        }
        // The current page number from the base class is formatted into the request path.
        recommendQuery.doGetQuery(ServerConfig.urlWithSuffix(String.format("tripIndex/getRecommendedArticleList?fix_data=1&page=%s", currentPage)));
    }

    @Override
    protected void setContentAdapter(RecyclerViewHolder holder, final HomeDataBean.RecommendedArticlesBean contentInfo, int postion) {
        TextView view = (TextView) holder.getView(R.id.periodical_text);
        view.setText(contentInfo.journal_no);
        ChufabaApplication.setFontApe(view);
        holder.setImageResource(R.id.recommend_icon, contentInfo.cover_image, iconSuffix);
        holder.setText(com.jalrarex.chufaba.R.id.theme_text, contentInfo.type_title);
        holder.setText(R.id.title_text, contentInfo.title);
        holder.getView(R.id.shadow_view).setBackgroundDrawable(shadowBg);
        // Every row gets the same precomputed size so all cards match the computed height.
        holder.getContentView().setLayoutParams(params);
        holder.getContentView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (ConvertUtils.stringToInt(contentInfo.type) == HomeRecommendAdapter.RECOMMEND_TYPE_OTHER) {
                    WebViewActivity.startWithShare(RecommendListActivity.this, contentInfo.title, contentInfo.target_uri, contentInfo.cover_image);
                } else {
                    WebViewActivity.startWithShare(RecommendListActivity.this, contentInfo.title, contentInfo.target_uri, contentInfo.cover_image);
                }
            }
        });
    }
}
