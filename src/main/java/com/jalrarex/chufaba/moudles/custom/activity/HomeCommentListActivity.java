/*
 * Shows a paged list of user reviews, either the home page's recommended reviews or those of one
 * studio, picked by the commentType extra. The base list class calls requestData for each page and
 * init once for setup, and setContentAdapter hands each row to CommentView.initCommentData. Two
 * enter methods start it: one with an id and a type, and one with a commentId naming the review
 * the list should scroll to. intelligentLocation looks that review up in the loaded rows,
 * collapses the app bar and scrolls to it.
 */
package com.jalrarex.chufaba.moudles.custom.activity;

import android.content.Context;
import android.content.Intent;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.widget.DividerItemDecoration;
import android.text.TextUtils;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.moudles.custom.adapter.RecyclerViewHolder;
import com.jalrarex.chufaba.moudles.custom.model.HomeCommentBean;
import com.jalrarex.chufaba.moudles.custom.model.HomeDataBean;
import com.jalrarex.chufaba.moudles.custom.protocol.BaseHttpQuery;
import com.jalrarex.chufaba.moudles.custom.protocol.ServerConfig;
import com.jalrarex.chufaba.moudles.custom.protocol.ZnmHttpQuery;
import com.jalrarex.chufaba.moudles.custom.view.CommentView;
import com.jalrarex.common.utils.AndroidPlatformUtil;
import com.jalrarex.common.utils.ListUtils;

import java.util.Iterator;

/**
 * 首页的评论列表
 */
public class HomeCommentListActivity extends BaseCommonListActivity<HomeDataBean.RecommendedAppraisesBean> {

    /**
     * Values of the commentType extra; they select both the request URL and the toolbar title.
     */
    public static final int COMMENT_LIST_TYPE_HOME = 0;      //精选评论
    public static final int COMMENT_LIST_TYPE_STUDIO = 1;    //工作室的评论信息

    private AppBarLayout appBarLayout;

    private ZnmHttpQuery<HomeCommentBean> commentQuery;

    private int commentType;

    private String id;   //id，如果是工作室评论则为工作室的id


    @Override
    protected void requestData() {
        if (commentQuery == null) {
            // A missing commentType extra means the home list, which the commentId overload of
            // enter relies on.
            commentType = getIntent().getIntExtra("commentType", COMMENT_LIST_TYPE_HOME);
            id = getIntent().getStringExtra("id");

            commentQuery = new ZnmHttpQuery<>(this, HomeCommentBean.class, new BaseHttpQuery.OnQueryFinishListener<HomeCommentBean>() {
                @Override
                public void onFinish(HomeCommentBean result) {
                    // A success code with rows hands the rows on; another code or an empty list
                    // reports null with the last flag set, and a network error reports null with
                    // both flags false.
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

        // A commentType other than the two constants sends no request.
        if (commentType == COMMENT_LIST_TYPE_HOME) {      //首页推荐评论
            commentQuery.doGetQuery(ServerConfig.urlWithSuffix(String.format("tripIndex/getRecommendedAppraiseList?fix_data=1&page=%s", currentPage)));
        } else if (commentType == COMMENT_LIST_TYPE_STUDIO) {    //工作室评论
            commentQuery.doGetQuery(ServerConfig.urlWithSuffix(String.format("designerStudio/getAppraises?id=%s&page=%s", id, currentPage)));
        }
    }

    @Override
    protected void init() {
        appBarLayout = (AppBarLayout) findViewById(R.id.appbar);
        int margin = AndroidPlatformUtil.dpToPx(24);

        // The cast needs the RecyclerView's layout params to be CoordinatorLayout params; the 24
        // dp side margins inset the whole list, dividers included.
        CoordinatorLayout.LayoutParams commentContainerParams = (CoordinatorLayout.LayoutParams)mRecyclerView.getLayoutParams();
        commentContainerParams.rightMargin = margin;
        commentContainerParams.leftMargin = margin;

        mRecyclerView.setLayoutParams(commentContainerParams);

        DividerItemDecoration mDividerItemDecoration = new DividerItemDecoration(this, DividerItemDecoration.VERTICAL);
        mDividerItemDecoration.setDrawable(getResources().getDrawable(R.drawable.divider_line_12dp));

        mRecyclerView.addItemDecoration(mDividerItemDecoration);

        intelligentLocation();

        // Types other than the two constants leave the toolbar title unchanged.
        if(commentType == COMMENT_LIST_TYPE_HOME){
            setToolbarTitle("真实用户评价");
        }else if(commentType == COMMENT_LIST_TYPE_STUDIO){
            setToolbarTitle("客户评价");
        }


        setItemLayout(R.layout.item_home_comment_of_list_layout);
    }

    @Override
    protected void setContentAdapter(RecyclerViewHolder holder, HomeDataBean.RecommendedAppraisesBean contentInfo, int position) {
        CommentView.initCommentData(this, false, holder, contentInfo);
    }

    /**
     * @param commentType 0 --首页推荐的精选评论  1 -- 工作室评论列表
     */
    public static void enter(Context context, String id, int commentType) {
        Intent intent = new Intent(context, HomeCommentListActivity.class);
        intent.putExtra("id", id);
        intent.putExtra("commentType", commentType);
        context.startActivity(intent);
    }

    /**
     * 智能定位
     */
    private void intelligentLocation() {
        // Only the commentId overload of enter sets this extra; without it no scrolling happens.
        String commentId = getIntent().getStringExtra("commentId");

        if (!TextUtils.isEmpty(commentId)) {
            // index stays 0 when no review matches, and a match at the first row also gives 0;
            // both cases skip the scroll, since the list already starts there.
            int index = 0;
            Iterator<HomeDataBean.RecommendedAppraisesBean> iterator = mRecyclerViewData.iterator();
            while (iterator.hasNext()) {
                HomeDataBean.RecommendedAppraisesBean result = iterator.next();
                if (commentId.equals(result.appraise_id)) {
                    index = mRecyclerViewData.indexOf(result);
                    break;
                }
            }

            if (index != 0) {
                // Collapses the app bar right away instead of waiting for the user to scroll it
                // away.
                appBarLayout.setExpanded(false);
                final int position = index;

                // The scroll is posted to the RecyclerView's queue so it runs after the current
                // main-thread work, once the list can lay out; position is copied into a final
                // local for the anonymous Runnable.
                mRecyclerView.post(new Runnable() {
                    @Override
                    public void run() {
                        mRecyclerView.scrollToPosition(position);
                    }
                });
            }
        }
    }

    /**
     * Sets no commentType, so the list shown is the home review list.
     */
    public static void enter(final Context context, String commentId) {
        Intent intent = new Intent(context, HomeCommentListActivity.class);
        intent.putExtra("commentId", commentId);
        context.startActivity(intent);
    }

}
