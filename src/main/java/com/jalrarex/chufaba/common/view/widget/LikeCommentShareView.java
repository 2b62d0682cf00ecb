/*
 * Action bar with like, comment and share buttons that forwards taps to an ActionListener and
 * labels the like and comment buttons with spannable text in two font sizes. Like taps need a
 * signed-in user: with no current user a LoginDialog opens, and onLikeClick fires only from its
 * success callback. Comment and share taps pass straight through. The count setters rebuild the
 * label on each call, cap numbers at "99+", and fall back to the bare label when the count is not
 * positive.
 */
package com.jalrarex.chufaba.common.view.widget;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.app.ChufabaApplication;
import com.jalrarex.chufaba.common.dialog.LoginDialog;

public class LikeCommentShareView extends FrameLayout implements View.OnClickListener {

    private ImageView likeIcon;
    private TextView likeText, commentText;

    private ActionListener actionListener;

    public LikeCommentShareView(Context context) {
        super(context);
        initViews();
    }

    public LikeCommentShareView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public LikeCommentShareView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews();
    }

    /**
     * Every constructor ends here. It inflates the layout into this view and makes it the click
     * listener for all three tappable layouts; the action listener may still be null, which
     * onClick tolerates.
     */
    private void initViews() {
        View.inflate(getContext(), R.layout.like_comment_share_layout, this);

        likeIcon = (ImageView) findViewById(R.id.like_comment_share_like_icon);
        likeText = (TextView) findViewById(R.id.like_comment_share_like);
        commentText = (TextView) findViewById(R.id.like_comment_share_comment);

        findViewById(R.id.like_comment_share_like_layout).setOnClickListener(this);
        findViewById(R.id.like_comment_share_comment_layout).setOnClickListener(this);
        findViewById(R.id.like_comment_share_share_layout).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.like_comment_share_like_layout:
                // A tap made while signed out is not kept beyond the dialog: start and cancel are
                // empty, so cancelling login discards it.
                if (ChufabaApplication.getCurrentUser() == null) {
                    LoginDialog.createWithCallback(getContext(), null, new LoginDialog.LoginCallback() {
                        @Override
                        public void start(Object tag) {

                        }

                        @Override
                        public void success(Object tag) {
                            if (actionListener != null)
                                actionListener.onLikeClick();
                        }

                        @Override
                        public void cancel(Object tag) {

                        }
                    });
                } else {
                    if (actionListener != null)
                        actionListener.onLikeClick();
                }
                break;

            case R.id.like_comment_share_comment_layout:
                if (actionListener != null) {
                    actionListener.onCommentClick();
                }
                break;

            case R.id.like_comment_share_share_layout:
                if (actionListener != null) {
                    actionListener.onShareClick();
                }
                break;
        }
    }

    public void setLikeState(boolean isLike) {
        if (isLike)
            likeIcon.setImageResource(R.drawable.pc_comment_like_menu_icon);
        else
            likeIcon.setImageResource(R.drawable.pc_comment_unlike_menu_icon);
    }

    /**
     * Builds, for example, "赞 (5)" for 5 or "赞 (99+)" for 150. It then sizes the one-character
     * label at 16dip and everything from index 1 on, the space and the bracketed count, at 12dip;
     * the true flag makes both sizes density-independent.
     */
    public void setLikedCount(int likedCount) {
        if (likedCount > 0) {
            SpannableString spannableString;
            if (likedCount > 99) {
                spannableString = new SpannableString("赞 (99+)");
            } else {
                spannableString = new SpannableString("赞 (" + likedCount + ")");
            }
            spannableString.setSpan(new AbsoluteSizeSpan(16, true), 0, 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            spannableString.setSpan(new AbsoluteSizeSpan(12, true), 1, spannableString.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            likeText.setText(spannableString);
        } else {
            likeText.setText("赞");
        }


    }

    /**
     * Same pattern as setLikedCount, but the label is two characters long, so the 16dip span
     * covers indices 0 to 2 and the 12dip span starts at 2. Changing the label text means changing
     * these indices too.
     */
    public void setCommentCount(int commentCount) {
        if (commentCount > 0) {
            SpannableString spannableString;
            if (commentCount > 99) {
                spannableString = new SpannableString("评论 (99+)");
            } else {
                spannableString = new SpannableString("评论 (" + commentCount + ")");
            }
            spannableString.setSpan(new AbsoluteSizeSpan(16, true), 0, 2, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            spannableString.setSpan(new AbsoluteSizeSpan(12, true), 2, spannableString.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            commentText.setText(spannableString);
        } else {
            commentText.setText("评论");
        }
    }

    public void setActionCallback(ActionListener actionListener) {
        this.actionListener = actionListener;
    }

    /**
     * Receives the three button taps; LikeCommentShareV2View reuses it for its own like, comment
     * and share buttons.
     */
    public interface ActionListener {
        void onLikeClick();

        void onCommentClick();

        void onShareClick();
    }
}
