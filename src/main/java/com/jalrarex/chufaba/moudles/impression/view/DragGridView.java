/*
 * Lets the user reorder grid cells by long-pressing one and dragging a translucent snapshot of it
 * around the screen. On every down event, dispatchTouchEvent records the pressed cell, its bitmap
 * and the touch offsets, then schedules longPressRunnable; the runnable is removed if the finger
 * leaves the cell or lifts first. Once it runs, isDragging sends later events through
 * onTouchEvent. That moves the floating ImageView in its own WindowManager window, swaps the
 * hidden cell with the cell under the finger, and posts scrollRunnable to scroll near the grid's
 * top or bottom quarter. Each swap is reported to OnChangeListener as a from/to position pair.
 */
package com.jalrarex.chufaba.moudles.impression.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;

import java.lang.reflect.Field;

public class DragGridView extends GridView {

    /**
     * 按下点的x,y坐标
     */
    private int downX;
    private int downY;
    /**
     * 拖动时手指的x,y坐标
     */
    private int moveX;
    private int moveY;
    /**
     * 正在拖拽的position
     */
    private int dragPosition;

    /**
     * 正在拖拽的View
     */
    private View dragItemView = null;
    /**
     * Floating copy of the dragged cell, added to the window manager in startDrag and removed in
     * stopDrag; null whenever no drag is shown.
     */
    private ImageView dragImageView;

    /**
     * 手指按下的位置与该item左边和顶边的距离
     */
    private int itemOffsetX;
    private int itemOffsetY;
    /**
     * 该控件距离整个屏幕的偏移量
     */
    private int rawOffsetX;
    private int rawOffsetY;

    /**
     * 上下滑动的临界值
     */
    private int upScrollBound;
    private int downScrollBound;

    private WindowManager windowManager;
    private WindowManager.LayoutParams windowParams;
    /**
     * Subtracted from the window y in startDrag and onDragMove, because getRawY counts from the
     * screen top while the floating window is placed below the status bar.
     */
    private int statusBarHeight;

    /**
     * 长按响应时间
     */
    private long dragResponseMs = 1000;

    /**
     * 是否拖拽
     */
    private boolean isDragging = false;
    /**
     * 用来处理长按事件
     */
    private Handler handler = new Handler();
    /**
     * Snapshot taken on every down event, before the long press is confirmed, so it is ready when
     * longPressRunnable starts the drag.
     */
    private Bitmap dragBitmap;

    public DragGridView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DragGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // The cast in getStatusBarHeight means the context must be an Activity, otherwise
        // construction throws ClassCastException.
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        statusBarHeight = getStatusBarHeight(context);
    }

    /**
     * 长按响应的runnable
     */
    private Runnable longPressRunnable = new Runnable() {
        @Override
        public void run() {
            // Hiding the real cell leaves a gap that the floating snapshot appears to have been
            // lifted out of.
            isDragging = true;
            dragItemView.setVisibility(View.INVISIBLE);
            startDrag(dragBitmap, downX, downY);
        }
    };
    private OnChangeListener changeListener;

    /**
     * 改变item响应接口
     */
    public interface OnChangeListener {
        /**
         * @param from 拖出的item
         * @param to   拖进的item
         */
        void onChange(int from, int to);
    }

    public void setOnChangeListener(OnChangeListener listener) {
        changeListener = listener;
    }

    /**
     * @param ms 长按响应时间
     */
    public void setDragResponseMS(long ms) {
        dragResponseMs = ms;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Scheduled before the hit test so that a press on empty space can cancel it right
                // away.
                handler.postDelayed(longPressRunnable, dragResponseMs);

                downX = (int) ev.getX();
                downY = (int) ev.getY();
                dragPosition = pointToPosition(downX, downY);
                if (dragPosition == AdapterView.INVALID_POSITION) {
                    handler.removeCallbacks(longPressRunnable);
                    break;
                }
                // getChildAt takes an index among the visible children, so the adapter position is
                // shifted by the first visible position.
                dragItemView = getChildAt(dragPosition - getFirstVisiblePosition());
                itemOffsetY = downY - dragItemView.getTop(); //手指距离该view上边的偏移
                itemOffsetX = downX - dragItemView.getLeft(); //手指距离该view左边的偏移
                // Raw minus local coordinates gives the grid's offset on screen, used later to
                // place the floating window in screen space.
                rawOffsetY = (int) (ev.getRawY() - downY); //距离整个屏幕顶边的偏移
                rawOffsetX = (int) (ev.getRawX() - downX); //距离整个屏幕左边的偏移

                /**
                 * 对上下滚动的边缘位置进行初始化
                 */
                upScrollBound = getHeight() / 4;
                // Example: for a grid 800 px tall the bounds are 200 and 600; scrollRunnable
                // scrolls only while the finger is above 200 or below 600.
                downScrollBound = getHeight() * 3 / 4;

                /**
                 * 从view中获取到bitmap
                 */
                dragItemView.setDrawingCacheEnabled(true);
                // A copy of the drawing cache is kept because the cache itself is destroyed on the
                // next line.
                dragBitmap = Bitmap.createBitmap(dragItemView.getDrawingCache());
                dragItemView.destroyDrawingCache();
                break;
            case MotionEvent.ACTION_MOVE:
                int moveX = (int) ev.getX();
                int moveY = (int) ev.getY();
                // Moving outside the pressed cell before the delay ends counts as a scroll or
                // swipe, so the long press is cancelled.
                if (!isTouchInItem(dragItemView, moveX, moveY)) {
                    handler.removeCallbacks(longPressRunnable);
                }

                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                handler.removeCallbacks(longPressRunnable);
                // Lifting the finger also stops any pending scroll step, so the grid does not keep
                // scrolling after the drag ends.
                handler.removeCallbacks(scrollRunnable);
                break;
            default:
                break;
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * 判断move的时候，手指是否已经移出该item
     */
    private boolean isTouchInItem(View dragView, int x, int y) {
        if (dragView == null) {
            return false;
        }
        int leftOffset = dragView.getLeft();
        int topOffset = dragView.getTop();
        if (x < leftOffset || x > leftOffset + dragView.getWidth()) {
            return false;
        }

        // Bounds are inclusive on all four edges, so a point exactly on the right or bottom edge
        // still counts as inside.
        return !(y < topOffset || y > topOffset + dragView.getHeight());

    }

    /**
     * 监听拖动
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // 如果可以拖动
        if (isDragging && dragImageView != null) {
            // While dragging, every event is consumed, so the GridView's own scrolling and click
            // handling never see it.
            switch (ev.getAction()) {
                case MotionEvent.ACTION_MOVE:
                    moveX = (int) ev.getX();
                    moveY = (int) ev.getY();
                    onDragMove(moveX, moveY);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    onDragEnd();
                    isDragging = false;
                    break;
            }
            return true;
        }
        return super.onTouchEvent(ev);
    }

    private void startDrag(Bitmap bitmap, int x, int y) {
        windowParams = new WindowManager.LayoutParams();
        windowParams.format = PixelFormat.TRANSLUCENT; //图片之外的其他地方透明
        windowParams.gravity = Gravity.TOP | Gravity.LEFT;
        // Example: a press at (150, 300) in a cell whose top-left is (100, 250) gives offsets (50,
        // 50). If the raw point is (150, 500), rawOffset is (0, 200). With a 60 px status bar the
        // window goes to (100, 390), so it covers the original cell.
        windowParams.x = x - itemOffsetX + rawOffsetX;
        windowParams.y = y - itemOffsetY + rawOffsetY - statusBarHeight;
        windowParams.alpha = 0.55f; //透明度
        windowParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        windowParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        // Not touchable, so touch events keep reaching the grid underneath, which drives the drag.
        windowParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;

        dragImageView = new ImageView(getContext());
        dragImageView.setImageBitmap(bitmap);
        windowManager.addView(dragImageView, windowParams);
    }

    private void stopDrag() {
        if (dragImageView != null) {
            windowManager.removeView(dragImageView);
            dragImageView = null;
        }
    }

    private void onDragMove(int x, int y) {
        // Same formula as startDrag, so the snapshot keeps its original offset from the finger.
        windowParams.x = x - itemOffsetX + rawOffsetX;
        windowParams.y = y - itemOffsetY + rawOffsetY - statusBarHeight;
        windowManager.updateViewLayout(dragImageView, windowParams);
        swapItems(x, y);
        // Posted on every move, so scrolling continues only while move events keep arriving.
        handler.post(scrollRunnable);
    }

    private Runnable scrollRunnable = new Runnable() {
        @Override
        public void run() {
            int scrollBy = 0;
            // A negative offset from the top puts the dragged item higher in the viewport; near
            // the top edge a positive one pushes it lower.
            if (moveY > downScrollBound) {
                scrollBy = -80;
            } else if (moveY < upScrollBound) {
                scrollBy = 80;
            } else {
                scrollBy = 0;
                handler.removeCallbacks(scrollRunnable);
            }

            // After a scroll step a different cell may be under the finger, so swapping is retried
            // before repositioning.
            swapItems(moveX, moveY);
            View view = getChildAt(dragPosition - getFirstVisiblePosition());
            // Scrolls so the dragged item ends up 80 px above or below its current top, or stays
            // put when scrollBy is 0.
            smoothScrollToPositionFromTop(dragPosition, scrollBy + view.getTop());
        }
    };

    /**
     * 交换item，并且控制item之间的显示与隐藏效果
     */
    private void swapItems(int moveX, int moveY) {
        // Example: dragging position 3 over position 5 hides cell 5, shows cell 3, reports
        // onChange(3, 5) and makes 5 the dragged position.
        int tempPosition = pointToPosition(moveX, moveY);
        // Skipped when the finger is over the dragged cell itself or over no cell, such as the gap
        // between columns.
        if (tempPosition != dragPosition && tempPosition != AdapterView.INVALID_POSITION) {
            getChildAt(tempPosition - getFirstVisiblePosition()).setVisibility(View.INVISIBLE);
            getChildAt(dragPosition - getFirstVisiblePosition()).setVisibility(View.VISIBLE);
            if (changeListener != null) {
                changeListener.onChange(dragPosition, tempPosition);
            }
            dragPosition = tempPosition;
        }
    }

    private void onDragEnd() {
        // Makes the cell at the final dragged position visible again, then removes the floating
        // snapshot.
        getChildAt(dragPosition - getFirstVisiblePosition()).setVisibility(View.VISIBLE);
        stopDrag();
    }

    /**
     * 获取状态栏高度
     *
     * @return 状态栏高度
     */
    private static int getStatusBarHeight(Context context) {
        Rect frame = new Rect();
        ((Activity) context).getWindow().getDecorView().getWindowVisibleDisplayFrame(frame); // 状态栏高度
        // Top of the visible display frame, which is the status bar height when the window is laid
        // out below it.
        int statusBarHeight = frame.top;

        // Reads 0 before the window is laid out, so the platform's internal status_bar_height
        // dimension is looked up by reflection instead.
        if (statusBarHeight == 0) {
            try {
                Class<?> c = Class.forName("com.android.internal.R$dimen");
                Object o = c.newInstance();
                Field field = c.getField("status_bar_height");
                // The reflected field holds a resource id, which is then turned into a pixel size;
                // on any failure the stack trace is printed and 0 is returned.
                int x = Integer.parseInt(field.get(o).toString());
                statusBarHeight = context.getResources().getDimensionPixelSize(x);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return statusBarHeight;
    }

}
