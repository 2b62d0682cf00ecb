/*
 * Action bar with like, comment, share and collection buttons. It inflates its layout, sends each
 * button's tap to one of two listeners, and shows counts capped at "99+". Like, comment and share
 * taps go to a LikeCommentShareView.ActionListener, and the collection tap goes to a
 * PoiActionListener's onMove. Like and collection need a signed-in user: when ChufabaApplication
 * has no current user, a LoginDialog opens and the tap is forwarded only from its success
 * callback. The collection count is kept in a field so setCollectState can step it up or down from
 * the last value set.
 */
package com.jalrarex.chufaba.common.view.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.app.ChufabaApplication;
import com.jalrarex.chufaba.common.callback.PoiActionListener;
import com.jalrarex.chufaba.common.dialog.LoginDialog;

public class LikeCommentShareV2View extends FrameLayout implements View.OnClickListener {

    /**
     * Wrapper around the collection button, kept as a field so it can be hidden or shown; it gets
     * this view as its click listener.
     */
    private LinearLayout collectionLayout;

    private ImageView likeIcon, collectionIcon;
    private TextView likeText, commentText, collectionText;
    /**
     * Last collection count shown. setCollectionCount stores it and setCollectState moves it by
     * one, so the starting count has to be set before state is toggled for the display to be
     * right.
     */
    private int collectionCount;

    private LikeCommentShareView.ActionListener actionListener;
    private PoiActionListener titleMenuCallback;

    public LikeCommentShareV2View(Context context) {
        super(context);
        initViews();
    }

    public LikeCommentShareV2View(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public LikeCommentShareV2View(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews();
    }

    /**
     * Every constructor ends here. The layout is inflated into this FrameLayout itself, so the
     * lookups below search that inflated tree, and all four tappable layouts share this view's
     * onClick.
     */
    private void initViews() {
        View.inflate(getContext(), R.layout.like_comment_share_v2_layout, this);

        likeIcon = (ImageView) findViewById(R.id.like_comment_share_like_icon);
        likeText = (TextView) findViewById(R.id.like_comment_share_like);
        commentText = (TextView) findViewById(R.id.like_comment_share_comment);
        collectionText = (TextView) findViewById(R.id.like_comment_share_collection);

        collectionLayout = (LinearLayout) findViewById(R.id.like_comment_share_collection_layout);
        collectionLayout.setOnClickListener(this);
        collectionIcon = (ImageView) findViewById(R.id.like_comment_collection_img);

        findViewById(R.id.like_comment_share_like_layout).setOnClickListener(this);
        findViewById(R.id.like_comment_share_comment_layout).setOnClickListener(this);
        findViewById(R.id.like_comment_share_share_layout).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.like_comment_share_like_layout:
                // With no signed-in user the like is deferred. Only the login dialog's success
                // callback forwards it, and start and cancel do nothing, so a cancelled login
                // drops the tap.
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

            // Uses the same login gate as like, but reports to the PoiActionListener's onMove
            // instead of the action listener.
            case R.id.like_comment_share_collection_layout:
                if (ChufabaApplication.getCurrentUser() == null) {
                    LoginDialog.createWithCallback(getContext(), null, new LoginDialog.LoginCallback() {
                        @Override
                        public void start(Object tag) {

                        }

                        @Override
                        public void success(Object tag) {
                            if (titleMenuCallback != null)
                                titleMenuCallback.onMove();
                        }

                        @Override
                        public void cancel(Object tag) {

                        }
                    });
                } else {
                    if (titleMenuCallback != null)
                        titleMenuCallback.onMove();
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
     * Moves the stored count by one before redrawing. For example, 99 toggled to collected becomes
     * 100 and shows "99+", while 0 toggled off becomes -1, which shows blank text just as 0 does.
     */
    public void setCollectState(boolean isCollected) {
        if (isCollected) {
            collectionCount++;
            setCollectionCount(collectionCount);
            collectionIcon.setImageResource(R.drawable.icon_collected);
        } else {
            collectionCount--;
            setCollectionCount(collectionCount);
            collectionIcon.setImageResource(R.drawable.icon_uncollected);
        }
    }

    /**
     * Counts above 99 show "99+", 1 to 99 show the number, and zero or negative counts show empty
     * text.
     */
    public void setLikedCount(int likedCount) {
        if (likedCount > 0) {
            if (likedCount > 99) {
                likeText.setText("99+");
            } else {
                likeText.setText(likedCount + "");
            }
        } else {
            likeText.setText("");
        }
    }

    public void setCommentCount(int commentCount) {
        if (commentCount > 0) {
            if (commentCount > 99) {
                commentText.setText("99+");
            } else {
                commentText.setText(commentCount + "");
            }
        } else {
            commentText.setText("");
        }
    }

    /**
     * Also records the value so later setCollectState calls step from it; the display rules match
     * setLikedCount.
     */
    public void setCollectionCount(int collectionCount) {
        this.collectionCount = collectionCount;
        if (collectionCount > 0) {
            if (collectionCount > 99) {
                collectionText.setText("99+");
            } else {
                collectionText.setText(collectionCount + "");
            }
        } else {
            collectionText.setText("");
        }
    }

    /**
     * Uses GONE, so the collection button takes no space and the other buttons lay out without it.
     */
    public void hideCollectionLayout(){
        collectionLayout.setVisibility(GONE);
    }

    public void showCollectionLayout(){
        collectionLayout.setVisibility(VISIBLE);
    }

    public void setActionCallback(LikeCommentShareView.ActionListener actionListener) {
        this.actionListener = actionListener;
    }

    public void setTitleMenuClickCallback(PoiActionListener titleMenuCallback) {
        this.titleMenuCallback = titleMenuCallback;
    }
}
