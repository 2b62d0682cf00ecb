/*
 * Comment block that shows at most three of the given comments and, when the total is above three,
 * a tappable "all comments" row. Three NewCommentView rows are built once during construction and
 * reused. showComments copies the given list, fills and shows the first rows and hides the rest. A
 * tap on the count row is passed on to the CommentsMoreCallback set through
 * setCommentClickCallback.
 */
package com.jalrarex.chufaba.common.view.likeComment;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.model.VO.CommentVO;

import java.util.ArrayList;
import java.util.List;

public class NewCommentsView extends LinearLayout {

    private Context context;
    private TextView tipView;
    private TextView newCountText;
    private LinearLayout commentsContainer;
    private TextView countText;
    private View countLayout;
    private List<CommentVO> comments = new ArrayList<>();
    private List<NewCommentView> commentViews = new ArrayList<>();
    private CommentsMoreCallback moreCallback;

    public NewCommentsView(Context context) {
        super(context, null);
        this.context = context;
        LayoutInflater.from(context).inflate(R.layout.comment_new_layout, this, true);
        initViews();
    }

    public NewCommentsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        LayoutInflater.from(context).inflate(R.layout.comment_new_layout, this, true);
        initViews();
    }

    private void initViews() {
        tipView = (TextView) findViewById(R.id.comment_tip_view);
        commentsContainer = (LinearLayout) findViewById(R.id.comments_contianer);
        newCountText = (TextView) findViewById(R.id.comment_new_count_text);
        countText = (TextView) findViewById(R.id.comments_count_view);
        countLayout = findViewById(R.id.comments_count_layout);
        countLayout.setOnClickListener(countClickListener);
        // set layout params
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        setLayoutParams(layoutParams);
        setOrientation(LinearLayout.VERTICAL);

        addCommentViews();
    }

    /**
     * This loop fixes how many rows exist, and showComments indexes this list up to three, so the
     * two counts must match.
     */
    private void addCommentViews() {
        for (int i = 0; i < 3; i++) {
            NewCommentView newCommentView = new NewCommentView(context);
            newCommentView.setVisibility(View.GONE);
            commentsContainer.addView(newCommentView);
            commentViews.add(newCommentView);
        }
    }


    /**
     * Passing -1 as the total leaves the count row as it was.
     */
    public void setComments(List<CommentVO> data) {
        showComments(data, -1);
    }

    /**
     * Example: five comments with total 12 fill all three rows and show the count row with 12. Two
     * comments with total 2 fill rows 0 and 1, hide row 2 and hide the count row. The list is
     * copied, so later changes to the caller's list do not change the stored copy.
     */
    public void showComments(List<CommentVO> data, int total) {

        if (data != null && data.size() > 0) {
            comments.clear();
            comments.addAll(data);
            int commentSize;
            if (comments.size() > 3) {
                commentSize = 3;
            } else {
                commentSize = comments.size();
            }

            View lastCommentView = null;
            for (int i = 0; i < commentSize; i++) {
                lastCommentView = commentViews.get(i);
                commentViews.get(i).setData(comments.get(i));
                commentViews.get(i).setVisibility(View.VISIBLE);
            }
            // Only the last filled row has its bottom line made visible, and lines on the other
            // rows keep whatever state they had.
            if (lastCommentView != null) {
                View bottomLine = lastCommentView.findViewById(R.id.cmt_ietm_btm_line);
                bottomLine.setVisibility(View.VISIBLE);
            }
            for (int i = commentSize; i < 3; i++) {
                commentViews.get(i).setVisibility(View.GONE);
            }
            if (total > -1) {
                setCommentsCount(total);
            }
        } else {//hide new comments
            // An empty or null list clears the new-count text and hides every row and the count
            // row. The comments stored by the last non-empty call are kept.
            newCountText.setText("");
            countLayout.setVisibility(GONE);
            for (NewCommentView nview : commentViews) {
                nview.setVisibility(GONE);
            }
        }
    }

    public void setCommentsCount(int totalCount) {

        // A total of three or less hides the count row and resets its text, since the rows can
        // already hold that many comments.
        if (totalCount > 3) {
            countLayout.setVisibility(VISIBLE);
            countText.setText("全部的评论(" + totalCount + ")");
        } else {
            countLayout.setVisibility(GONE);
            countText.setText("评论");
        }
    }

    private OnClickListener countClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (moreCallback != null) {
                moreCallback.onMoreClick();
            }
        }
    };

    public interface CommentsMoreCallback {
        void onMoreClick();
    }

    public void setCommentClickCallback(CommentsMoreCallback moreCallback) {
        this.moreCallback = moreCallback;
    }

}
