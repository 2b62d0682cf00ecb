/*
 * Builds a vertical panel that stacks, in order, an optional footer summary, the likes strip, the
 * newest comments, a discovery section for other journals and an 80 dp spacer. bindData fills the
 * likes and comments from one FindLikeAndCommentVO and shows each only when its list is non-empty.
 * setMoreData instead fetches the like and comment data itself for a journal id and rebinds the
 * likes view. The remaining public methods forward callbacks, counts and comment lists to the
 * child views they own.
 */
package com.jalrarex.chufaba.common.view.likeComment;

import android.content.Context;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.app.ChufabaApplication;
import com.jalrarex.chufaba.common.callback.ItemCheckListener;
import com.jalrarex.chufaba.connection.JournalLikeApi;
import com.jalrarex.chufaba.connection.callback.ResultCallback;
import com.jalrarex.chufaba.model.VO.CommentVO;
import com.jalrarex.chufaba.model.VO.FindLikeAndCommentVO;
import com.jalrarex.chufaba.util.CommonUtils;
import com.jalrarex.chufaba.util.DisplayUtil;

import java.util.List;

public class LikeCommentPanel extends LinearLayout{

    private UserLikesView likesView;
    private NewCommentsView commentsView;
    private DiscoveryOtherView discoveryView;
    private FooterSummaryView footerView;
    private View spacerView;
    private Context context;
    private boolean hasFooter;

    public LikeCommentPanel(Context context, boolean hasFooterView, boolean hasNoCommentPanel) {
        super(context, null);
        this.context = context;
        initChildViews(hasFooterView,hasNoCommentPanel);
    }

    /**
     * All five child views are always created, even when some are never added, so later setters on
     * them never hit a null field.
     */
    private void initChildViews(boolean hasFooterView, boolean hasNoCommentPanel) {
        likesView = new UserLikesView(context, R.color.common_empty_color);
        commentsView = new NewCommentsView(context);
        discoveryView = new DiscoveryOtherView(context);
        footerView = new FooterSummaryView(context);
        spacerView = new View(context);
        LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, DisplayUtil.dpToPx(80.0F));
        spacerView.setLayoutParams(layoutParams);
        // Uses AbsListView layout params, so the panel is sized for a list-view parent: full
        // width, height wrapping its children.
        setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
        setOrientation(LinearLayout.VERTICAL);
        hasFooter = hasFooterView;
        // Children are added top to bottom in call order, so the footer comes first and the spacer
        // always comes last. When hasNoCommentPanel is true, only the footer (if any) and the
        // spacer are attached.
        if(hasFooterView){
            addView(footerView);
        }
        if(!hasNoCommentPanel){
            addView(likesView);
            addView(commentsView);
            addView(discoveryView);
        }
        addView(spacerView);
        setBackgroundColor(DisplayUtil.getCachedColor(getResources(), R.color.common_empty_color));
        // Likes and comments start hidden; bindData makes each visible only once it has data.
        likesView.setVisibility(GONE);
        commentsView.setVisibility(GONE);
    }

    /**
     * adjust spacer height in dp unit
     */
    public void adjustSpacerHeight(int adjustHeight) {
        // The dp value is added to the current pixel height, so calls add up and a negative value
        // shrinks the spacer. For example, adjustSpacerHeight(20) on the initial 80 dp spacer
        // gives the pixel height of 100 dp.
        LayoutParams params = (LayoutParams) spacerView.getLayoutParams();
        params.height = params.height + DisplayUtil.dpToPx(adjustHeight);
        spacerView.setLayoutParams(params);
    }

    public void bindData(String jounalPath, FindLikeAndCommentVO likeAndCommentVO,String userName,int userId){ //用户喜欢、评论的数据定义以及set其他游记的入口方法
        if(likeAndCommentVO != null){
            if(likesView != null){
                if (CommonUtils.isCollectionEmpty(likeAndCommentVO.likes)){
                    likesView.setVisibility(GONE);
                }else {
                    likesView.setVisibility(VISIBLE);
                }
                // Binding runs even when the likes list is empty, so the liked state and the like
                // callback are still refreshed.
                likesView.bindData(jounalPath,likeAndCommentVO); //给喜欢列表绑定喜欢的人数，喜欢状态，以及用户头像
            }
            if(CommonUtils.isCollectionEmpty(likeAndCommentVO.newest)){
                commentsView.setVisibility(GONE);
            }else {
                commentsView.setVisibility(VISIBLE);
                commentsView.setComments(likeAndCommentVO.newest);
            }
        }
        if(discoveryView != null){
            // Runs even when likeAndCommentVO is null, so the discovery header always gets the
            // journal path and user.
            discoveryView.updateHeader(jounalPath,userName,userId);
        }
    }

    public void refreshLikes(){
        // Toggles the current user's like through the same checks as a tap: network, login, then
        // like or unlike.
        if(likesView != null)
            likesView.onLikeClicked();
    }

    public void setMoreData(final int journalId){ // 获得更多游记数据
        // Hides the discovery section unconditionally. The request below is sent only when a user
        // is logged in; otherwise nothing else changes.
        discoveryView.setVisibility(GONE);
        if(ChufabaApplication.getCurrentUser() != null)
            JournalLikeApi.getJournalLikes(context,journalId,ChufabaApplication.getCurrentUser().auth_token,new ResultCallback<FindLikeAndCommentVO>() {

            @Override
            public void onSuccess(int statusCode, FindLikeAndCommentVO data) {
                if (data != null){
                    // The likes view is rebound with a path built from the id, for example
                    // "/journals/42". Later like, unlike and "all likes" actions use that path.
                    String url = "/journals/"+journalId;
                    if(likesView != null){
                        likesView.bindData(url,data);
                    }
                    // Comments are replaced only when the response has at least one; this method
                    // never changes the comments view's visibility.
                    if(data.newest != null&&data.newest.size() > 0){
                        commentsView.setComments(data.newest);
                    }
                }
            }

            @Override
            public void onFailure(int errorStatuSCode, Throwable error) {}
        });
    }

    public void setSummary(String summary){
        if(hasFooter){
            if(footerView != null){
                footerView.setSummary(summary);
            }
        }
    }

    public void setCommentList(List<CommentVO> comments,int count){
       commentsView.showComments(comments,count);
    }

    public void setCommentVOListData(List<CommentVO> comments){
        commentsView.setComments(comments);
    }

    public void setCommentCount(int count){
        commentsView.setCommentsCount(count);
    }

    public void setCommentClickCallBack(NewCommentsView.CommentsMoreCallback callback){
        if(commentsView != null){
            commentsView.setCommentClickCallback(callback);
        }
    }

    public void setLikeClickCallback(ItemCheckListener callBack){
        if(likesView != null){
            likesView.setLikedClickCallback(callBack);
        }
    }
}
