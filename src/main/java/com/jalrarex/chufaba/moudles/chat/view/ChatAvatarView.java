/*
 * Draws one avatar, or a grid of two to four avatars, inside a single view. All four image cells
 * are added once in the constructor, and after that only their visibility and positions change.
 * showCells records how many cells are in use, and onMeasure and onLayout size and place just that
 * many. setAvatarList picks the count and falls back to setAvatar for zero or one entry.
 */
package com.jalrarex.chufaba.moudles.chat.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.jalrarex.chufaba.common.view.fresco.BaseSimpleDraweeView;
import com.jalrarex.chufaba.util.image.ImageUtils;

import java.util.List;

/**
 * 聊天头像：单聊显示一个头像，群聊把最多四个成员头像拼成 2x2 的格子。
 */
public class ChatAvatarView extends FrameLayout {

    private static final int MAX_GROUP_AVATARS = 4;

    private final BaseSimpleDraweeView[] cells = new BaseSimpleDraweeView[MAX_GROUP_AVATARS];
    /**
     * Number of cells in use, 1 to 4; onMeasure and onLayout read it.
     */
    private int shownCount = 1;

    public ChatAvatarView(Context context) {
        this(context, null);
    }

    public ChatAvatarView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ChatAvatarView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Every cell exists from the start, so later calls only toggle visibility and never add or
        // remove child views.
        for (int i = 0; i < MAX_GROUP_AVATARS; i++) {
            cells[i] = new BaseSimpleDraweeView(context);
            addView(cells[i], new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
        showCells(1);
    }

    /**
     * One avatar filling the view.
     */
    public void setAvatar(String avatar) {
        showCells(1);
        // setAvatarList passes null here for an empty or null list.
        ImageUtils.displayAvatar(avatar, cells[0]);
    }

    /**
     * Up to four avatars, in reading order; an empty or null list shows the default avatar.
     */
    public void setAvatarList(List<String> avatars) {
        // The list is cut to four: six members give a count of 4, and a null list gives 0.
        int count = avatars == null ? 0 : Math.min(avatars.size(), MAX_GROUP_AVATARS);
        if (count <= 1) {
            setAvatar(count == 1 ? avatars.get(0) : null);
            return;
        }
        showCells(count);
        for (int i = 0; i < count; i++) {
            ImageUtils.displayAvatar(avatars.get(i), cells[i]);
        }
    }

    private void showCells(int count) {
        shownCount = count;
        for (int i = 0; i < MAX_GROUP_AVATARS; i++) {
            cells[i].setVisibility(i < count ? VISIBLE : GONE);
        }
        // requestLayout makes onMeasure and onLayout run again with the new count.
        requestLayout();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int width = right - left;
        int height = bottom - top;
        if (shownCount <= 1) {
            cells[0].layout(0, 0, width, height);
            return;
        }
        // Two columns; with 2 avatars they sit side by side in the middle row, with 3 or 4 they
        // fill the rows from the top.
        int cellWidth = width / 2;
        int cellHeight = height / 2;
        // The row count is rounded up: 2 avatars give 1 row, 3 or 4 give 2 rows.
        int rows = (shownCount + 1) / 2;
        // Example: a 100x100 view with 2 avatars has 50x50 cells and offsetY 25, so they sit at
        // (0,25) and (50,25); with 3, the third sits alone at (0,50) in the left column.
        int offsetY = rows == 1 ? cellHeight / 2 : 0;
        for (int i = 0; i < shownCount; i++) {
            int col = i % 2;
            int row = i / 2;
            int l = col * cellWidth;
            int t = offsetY + row * cellHeight;
            cells[i].layout(l, t, l + cellWidth, t + cellHeight);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        // Each visible cell is measured to exactly the size onLayout gives it; hidden cells are
        // skipped.
        int cellWidth = shownCount <= 1 ? width : width / 2;
        int cellHeight = shownCount <= 1 ? height : height / 2;
        for (int i = 0; i < shownCount; i++) {
            cells[i].measure(MeasureSpec.makeMeasureSpec(cellWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(cellHeight, MeasureSpec.EXACTLY));
        }
    }
}
