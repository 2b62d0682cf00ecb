/*
 * A title-bar action strip that inflates a fixed set of icons, lets the host show or hide each one
 * and set its counts and states, and passes clicks to two host-supplied callbacks. One shared
 * listener tells clicks apart by view id and calls a PoiActionListener method or the
 * OrderCallback; while a callback is null, its clicks do nothing. The copy icon needs a current
 * user. Without one, the action is stored in pendingAction and a LoginDialog, created on first
 * use, is shown; a successful login then runs the copy. setIconType switches to an alternate
 * drawable set and should come before updateLiked and setCollectState, which pick drawables by
 * that flag.
 */
package com.jalrarex.chufaba.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.app.ChufabaApplication;
import com.jalrarex.chufaba.common.callback.PoiActionListener;
import com.jalrarex.chufaba.common.dialog.LoginDialog;
import com.jalrarex.chufaba.model.User;

public class TitleMenuView extends LinearLayout {

    private Context context;
    private ImageView shareIcon;
    private ImageView journalEditIcon;
    private ImageView journalPublishIcon;
    private FrameLayout commentLayout;
    private ImageView commentIcon;
    private TextView commentCountText;
    private FrameLayout likedLayout;
    private ImageView likedIcon;
    private TextView likedCountText;
    private ImageView collectIcon;
    private ImageView copyIcon;
    private ImageView orderIcon;

    private PoiActionListener clickCallback;
    private OrderCallback orderCallback;
    private LoginDialog loginDialog;
    /**
     * Action waiting for a login to finish; -1 means none, and showLoginDialog overwrites it with
     * the requested state before showing the dialog.
     */
    private int pendingAction = -1;

    /**
     * These are declared final with constant initializers, which makes them compile-time constants
     * and lets stateCopy serve as a case label in the login callback's switch.
     */
    private final int stateNormal = 1;
    private final int stateCopy = 2;
    /**
     * Chooses between the default and alternate drawable sets in updateLiked and setCollectState;
     * it stays false until setIconType(true) is called.
     */
    private boolean useAltIcons = false;

    /**
     * Field initializers, including clickListener and loginCallback, run before this constructor
     * body, so bindClickListeners attaches a non-null listener.
     */
    public TitleMenuView(Context context) {
        super(context, null);
        this.context = context;
        initViews();
        bindClickListeners();
    }

    public TitleMenuView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initViews();
        bindClickListeners();
    }

    private void initViews() {
        // Inflating with attachToRoot true makes the menu's icons children of this view, so the
        // findViewById calls below find them.
        LayoutInflater.from(context).inflate(R.layout.actionbar_title_menu_layout, this, true);
        shareIcon = (ImageView) findViewById(R.id.action_title_menu_share);
        journalEditIcon = (ImageView) findViewById(R.id.action_title_menu_journal_edit);
        journalPublishIcon = (ImageView) findViewById(R.id.action_title_menu_journal_publish);
        commentLayout = (FrameLayout) findViewById(R.id.action_title_menu_comment_layout);
        commentIcon = (ImageView) findViewById(R.id.action_title_menu_comment);
        commentCountText = (TextView) findViewById(R.id.action_title_menu_comment_count);
        likedLayout = (FrameLayout) findViewById(R.id.action_title_menu_liked_layout);
        likedIcon = (ImageView) findViewById(R.id.action_title_menu_liked);
        likedCountText = (TextView)findViewById(R.id.action_title_menu_liked_count);
        collectIcon = (ImageView) findViewById(R.id.action_title_menu_collect);
        copyIcon = (ImageView) findViewById(R.id.action_title_menu_copy);
        orderIcon = (ImageView)findViewById(R.id.action_title_menu_order);
    }

    private void bindClickListeners() {
        // Every icon shares one listener that tells clicks apart by view id; the two frame layouts
        // and the count texts get no listener of their own.
        journalEditIcon.setOnClickListener(clickListener);
        journalPublishIcon.setOnClickListener(clickListener);
        shareIcon.setOnClickListener(clickListener);
        commentIcon.setOnClickListener(clickListener);
        likedIcon.setOnClickListener(clickListener);
        collectIcon.setOnClickListener(clickListener);
        copyIcon.setOnClickListener(clickListener);
        orderIcon.setOnClickListener(clickListener);
    }

    /**
     * Only the true case changes images: it swaps four icons to the alternate set in their unliked
     * and uncollected starting looks. Passing false clears the flag but leaves the images already
     * shown unchanged.
     */
    public void setIconType(boolean useAltIcons) {
        this.useAltIcons = useAltIcons;
        if (this.useAltIcons) {
            shareIcon.setImageResource(R.drawable.icon_share);
            likedIcon.setImageResource(R.drawable.pc_comment_unlike_menu_icon);
            collectIcon.setImageResource(R.drawable.icon_uncollected);
            commentIcon.setImageResource(R.drawable.icon_comment_green);
        }
    }

    /**
     * Unlike showShare, this also swaps in the journal share drawable before making the icon
     * visible.
     */
    public void showJournalShare() {
        shareIcon.setImageResource(R.drawable.journal_icon_share);
        shareIcon.setVisibility(View.VISIBLE);
    }

    public void showJournalEdit() {
        journalEditIcon.setVisibility(View.VISIBLE);
    }

    public void hideJournalEdit() {
        journalEditIcon.setVisibility(View.GONE);
    }

    public void showJournalPublish() {
        journalPublishIcon.setVisibility(View.VISIBLE);
    }

    public void hideJournalPublish() {
        journalPublishIcon.setVisibility(View.GONE);
    }

    public void showCommentLayout() {
        commentLayout.setVisibility(View.VISIBLE);
    }

    public void hideCommentLayout() {
        commentLayout.setVisibility(View.GONE);
    }

    public void hideLikedLayout() {
        likedLayout.setVisibility(View.GONE);
    }

    public void showCollect() {
        collectIcon.setVisibility(View.VISIBLE);
    }

    public void hideCollect() {
        collectIcon.setVisibility(View.GONE);
    }

    public void showShare() {
        shareIcon.setVisibility(View.VISIBLE);
    }

    public void hideShare() {
        shareIcon.setVisibility(View.GONE);
    }

    public void showCopy() {
        copyIcon.setVisibility(View.VISIBLE);
    }

    public void hideCopy() {
        copyIcon.setVisibility(View.GONE);
    }

    public void hideOrder() {
        orderIcon.setVisibility(View.GONE);
    }

    /**
     * Caps the badge at two digits: 150 and 99 both show "99+", 7 shows "7", and a count of zero
     * or less clears the text and removes the badge with GONE.
     */
    public void setCommentsCount(int commentCount) {
        if (commentCount >= 99) {
            commentCountText.setText("99+");
            commentCountText.setVisibility(View.VISIBLE);
        } else if (commentCount > 0) {
            commentCountText.setText(String.valueOf(commentCount));
            commentCountText.setVisibility(View.VISIBLE);
        } else {
            commentCountText.setText("");
            commentCountText.setVisibility(View.GONE);
        }
    }

    /**
     * Only the drawable changes; visibility is left to showJournalPublish and hideJournalPublish.
     */
    public void setJournalPublishState(boolean state) {
        if (state) {
            journalPublishIcon.setImageResource(R.drawable.journal_published);
        } else {
            journalPublishIcon.setImageResource(R.drawable.journal_unpublished);
        }
    }

    /**
     * Uses the same 99+ cap as setCommentsCount, but a count of zero or less only makes the badge
     * INVISIBLE, which keeps its space and its old text. The heart drawable then comes from the
     * set picked by useAltIcons: for example, liked with alternate icons shows
     * pc_comment_like_menu_icon.
     */
    public void updateLiked(int likedCount, boolean isLiked) {
        if (likedCount >= 99) {
            likedCountText.setText("99+");
            likedCountText.setVisibility(View.VISIBLE);
        } else if (likedCount > 0) {
            likedCountText.setText(String.valueOf(likedCount));
            likedCountText.setVisibility(View.VISIBLE);
        } else {
            likedCountText.setVisibility(View.INVISIBLE);
        }

        if (!useAltIcons) {
            if (isLiked) {
                likedIcon.setImageResource(R.drawable.icon_liked);
            } else {
                likedIcon.setImageResource(R.drawable.icon_unliked);
            }
        } else {
            if (isLiked) {
                likedIcon.setImageResource(R.drawable.pc_comment_like_menu_icon);
            } else {
                likedIcon.setImageResource(R.drawable.pc_comment_unlike_menu_icon);
            }
        }
    }

    /**
     * Picks the collected or uncollected drawable from the journal set by default, or from the
     * alternate set when useAltIcons is on; visibility is not touched.
     */
    public void setCollectState(boolean state) {
        if (!useAltIcons) {
            if (state) {
                collectIcon.setImageResource(R.drawable.journal_icon_favorite);
            } else {
                collectIcon.setImageResource(R.drawable.journal_icon_unfavorite);
            }
        } else {
            if (state) {
                collectIcon.setImageResource(R.drawable.icon_collected);
            } else {
                collectIcon.setImageResource(R.drawable.icon_uncollected);
            }
        }
    }

    /**
     * Receives the share, comment, copy, collect, journal edit and journal publish clicks; until
     * it is set, those clicks are ignored.
     */
    public void setTitleMenuClickCallback(PoiActionListener callback) {
        clickCallback = callback;
    }

    /**
     * Used only by the order icon.
     */
    public void setTitleMenuOrderCallback(OrderCallback callback) {
        orderCallback = callback;
    }

    /**
     * Each id maps to a callback method whose name does not match the icon: share calls onEdit,
     * comment calls onHide, collect calls onMove, journal edit calls onDelete and journal publish
     * calls onShare.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.action_title_menu_share:
                    if (clickCallback != null)
                        clickCallback.onEdit();
                    break;
                case R.id.action_title_menu_comment:
                    if (clickCallback != null)
                        clickCallback.onHide();
                    break;
                case R.id.action_title_menu_copy:
                    // Copy is the one action that needs a login: with a current user it runs at
                    // once, otherwise it waits until the login dialog reports success.
                    User user = ChufabaApplication.getCurrentUser();
                    if (user != null) {
                        if (clickCallback != null)
                            clickCallback.copy();
                    } else {
                        showLoginDialog(stateCopy);
                    }
                    break;
                case R.id.action_title_menu_collect:
                    if (clickCallback != null)
                        clickCallback.onMove();
                    break;
                case R.id.action_title_menu_journal_edit:
                    if (clickCallback != null)
                        clickCallback.onDelete();
                    break;
                case R.id.action_title_menu_order:
                    if(orderCallback != null) {
                        orderCallback.onOrderClick();
                    }
                    break;
                case R.id.action_title_menu_journal_publish:
                    if (clickCallback != null)
                        clickCallback.onShare();
                    break;
            }
        }
    };

    /**
     * Stores the action first so the login callback can run it later. The dialog is built once and
     * reused, and show() is skipped while it is already on screen, so repeated taps do not stack
     * dialogs.
     */
    private void showLoginDialog(int state) {
        pendingAction = state;
        if (loginDialog == null) {
            loginDialog = new LoginDialog(context, loginCallback);
        }
        if (!loginDialog.isShowing()) {
            loginDialog.show();
        }
    }

    /**
     * Only success does anything; start and cancel are empty, so cancelling the login runs no
     * action.
     */
    private LoginDialog.LoginCallback loginCallback = new LoginDialog.LoginCallback() {
        @Override
        public void start(Object data) {

        }

        @Override
        public void success(Object data) {
            // Runs the action recorded by showLoginDialog; stateCopy is the only case, and it
            // still needs clickCallback to be set.
            switch (pendingAction) {
                case stateCopy:
                    if (clickCallback != null)
                        clickCallback.copy();
                    break;
            }
        }

        @Override
        public void cancel(Object data) {

        }
    };

    /**
     * A single-method callback for the order icon, kept separate from PoiActionListener.
     */
    public interface OrderCallback {
        void onOrderClick();
    }

}
