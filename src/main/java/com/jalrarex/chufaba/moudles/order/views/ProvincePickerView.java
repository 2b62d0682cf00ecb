/*
 * A vertical wheel that draws Province names centred on selectedIndex and lets the user drag it.
 * Dragging adds the finger movement to scrollOffset. Past half a row (1.4 × itemMinSize), the list
 * itself rotates one place and the offset moves back by a row, so selectedIndex stays fixed while
 * items pass through it. On release, a Timer task posts to the Handler every 10 ms. Each tick
 * moves scrollOffset 2 px toward zero; under 2 px it snaps to 0, stops the task and reports the
 * centred province. Text size and alpha fall off with distance from the centre along a quadratic
 * curve.
 */
package com.jalrarex.chufaba.moudles.order.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.jalrarex.chufaba.model.cityAndArea.Province;
import com.jalrarex.chufaba.util.DisplayUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class ProvincePickerView extends View {

    /**
     * The row pitch used for drawing and dragging is 2.8 × itemMinSize.
     */
    protected float itemMaxSize = DisplayUtil.dpToPx(16);
    protected float itemMinSize = DisplayUtil.dpToPx(14);
    protected float maxAlpha = 255;
    protected float minAlpha = 120;
    protected int textColor = 0x333333;
    protected float lastTouchY;
    protected Timer timer;
    protected SmoothScrollTask scrollTask;
    protected float scrollOffset = 0;
    protected int viewHeight;
    protected int viewWidth;
    protected List<Province> items;
    protected Paint paint;
    protected int selectedIndex;
    protected OnSelectListener listener;
    protected boolean measured = false;
    /**
     * Runs once per tick. Example: offset 5 goes to 3, then 1, then snaps to 0. The listener is
     * told only if a task was still running at that moment.
     */
    protected Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            if (Math.abs(scrollOffset) < 2) {
                scrollOffset = 0;
                if (scrollTask != null) {
                    scrollTask.cancel();
                    scrollTask = null;
                    notifySelected();
                }
            } else {
                scrollOffset = scrollOffset - scrollOffset / Math.abs(scrollOffset) * 2;
            }
            invalidate();
        }
    };

    public ProvincePickerView(Context context) {
        super(context);
        initPaint();
    }

    public ProvincePickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    public void setOnSelectListener(OnSelectListener listener) {
        this.listener = listener;
    }

    protected void notifySelected() {
        // items must contain selectedIndex when this runs.
        if (listener != null) listener.onSelect(items.get(selectedIndex));
    }

    public void setData(List<Province> datas) {
        items = datas;
        // The middle element starts selected, for example index 2 of 5, so rows show above and
        // below it.
        selectedIndex = datas.size() / 2;
        invalidate();
        notifySelected();
    }

    public void setSelected(int selected) {
        // Changes the index only; there is no redraw and no listener call.
        selectedIndex = selected;
    }

    protected void shiftItemsUp() {
        // Used on an upward drag: the first element moves to the end, so the element after the
        // centre takes selectedIndex.
        Province item = items.get(0);
        items.remove(0);
        items.add(item);
    }

    protected void shiftItemsDown() {
        // Used on a downward drag: the last element moves to the front, so the element before the
        // centre slides into selectedIndex.
        Province item = items.get(items.size() - 1);
        items.remove(items.size() - 1);
        items.add(0, item);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        viewHeight = getMeasuredHeight();
        viewWidth = getMeasuredWidth();
        // onDraw waits for this flag so nothing is laid out with zero width and height.
        measured = true;
        invalidate();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The timer from initPaint is cancelled and cleared on detach. Reattaching makes a new one
        // and resumes settling if the offset is not at rest.
        if (timer == null) {
            timer = new Timer();
            if (Math.abs(scrollOffset) >= 0.0001) {
                scrollTask = new SmoothScrollTask(handler);
                timer.schedule(scrollTask, 0, 10);
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (scrollTask != null) {
            scrollTask.cancel();
            scrollTask = null;
        }
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        super.onDetachedFromWindow();
    }

    protected void initPaint() {
        timer = new Timer();
        items = new ArrayList<Province>();
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setColor(textColor);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (measured)
            drawItems(canvas);
    }

    protected void drawItems(Canvas canvas) {
        if (items.size() > 0) {
            // 绘制正中间的
            float distance = viewHeight / 4.0F;
            // The falloff span is a quarter of the view height. Example: height 200 gives 50, and
            // an offset of 10 gives scale 1 − 0.04 = 0.96.
            float scale = calcScale(distance, scrollOffset);
            float size = (itemMaxSize - itemMinSize) * scale + itemMinSize;
            paint.setTextSize(size);
            paint.setAlpha((int) ((maxAlpha - minAlpha) * scale + minAlpha));
            float x = (float) (viewWidth / 2.0);
            float y = (float) (viewHeight / 2.0 + scrollOffset);
            Paint.FontMetricsInt fmi = paint.getFontMetricsInt();
            // Subtracting the midpoint of the font's top and bottom centres the glyphs vertically
            // on y.
            float baseline = (float) (y - (fmi.bottom / 2.0 + fmi.top / 2.0));
            String text = items.get(selectedIndex).getName();
            // The centre row is cut to 5 characters; the other rows allow 7.
            if (text.length() > 5) {
                text = text.substring(0, 5) + "...";
            }
            canvas.drawText(text, x, baseline, paint);
            // 绘制上方的
            for (int i = 1; (selectedIndex - i) >= 0; i++) {
                drawItem(canvas, i, -1);
            }
            // 绘制下方的
            for (int i = 1; (selectedIndex + i) < items.size(); i++) {
                drawItem(canvas, i, 1);
            }
        }
    }

    protected void drawItem(Canvas canvas, int position, int type) {
        // d is this row's distance from the centre; type is −1 above and +1 below. Example with
        // itemMinSize 42 and offset 10 (pitch 117.6): below, d is 127.6 and y is centre + 127.6;
        // above, d is 107.6 and y is centre − 107.6. Every row moves down by 10.
        float d = type * scrollOffset + itemMinSize * 2.8f * position;
        float scale = calcScale(viewHeight / 4.0F, d);
        float size = (itemMaxSize - itemMinSize) * scale + itemMinSize;
        paint.setTextSize(size);
        paint.setAlpha((int) ((maxAlpha - minAlpha) * scale + minAlpha));
        // 计算坐标基线
        float y = (float) (viewHeight / 2.0 + type * d);
        Paint.FontMetricsInt fmi = paint.getFontMetricsInt();
        float baseline = (float) (y - (fmi.bottom / 2.0 + fmi.top / 2.0));
        String text = items.get(selectedIndex + type * position).getName();
        if (text.length() > 7) {
            text = text.substring(0, 7) + "...";
        }
        canvas.drawText(text, (float) (viewWidth / 2.0), baseline, paint);
    }

    protected float calcScale(float total, float offset) {
        // Negative results clamp to 0, so rows beyond the span get the minimum size and alpha.
        float scale = (float) (1.0 - Math.pow((offset / total), 2));
        if (scale < 0) {
            scale = 0;
        }
        return scale;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                onTouchDown(event);
                break;
            case MotionEvent.ACTION_MOVE:
                onTouchMove(event);
                break;
            case MotionEvent.ACTION_UP:
                onTouchUp(event);
                break;
        }
        // Returning true keeps the rest of the gesture coming to this view.
        return true;
    }

    protected void onTouchDown(MotionEvent event) {
        // Stops any settling so the finger takes over from the current offset.
        if (scrollTask != null) {
            scrollTask.cancel();
            scrollTask = null;
        }
        lastTouchY = event.getY();
    }

    protected void onTouchMove(MotionEvent event) {
        scrollOffset += (event.getY() - lastTouchY);
        // Example with itemMinSize 42: the threshold is 58.8. An offset of 60 rotates the list
        // down and becomes 60 − 117.6 = −57.6.
        if (scrollOffset > itemMinSize * 2.8f / 2) {
            shiftItemsDown();
            scrollOffset -= itemMinSize * 2.8f;
        } else if (scrollOffset < -2.8f * itemMinSize / 2) {
            shiftItemsUp();
            scrollOffset += itemMinSize * 2.8f;
        }
        lastTouchY = event.getY();
        invalidate();
    }

    protected void onTouchUp(MotionEvent event) {
        // An offset already at rest starts no settling and sends no selection.
        if (Math.abs(scrollOffset) < 0.0001) {
            scrollOffset = 0;
            return;
        }
        if (scrollTask != null) {
            scrollTask.cancel();
            scrollTask = null;
        }
        scrollTask = new SmoothScrollTask(handler);
        timer.schedule(scrollTask, 0, 10);
    }

    class SmoothScrollTask extends TimerTask {

        Handler handler;

        public SmoothScrollTask(Handler handler) {
            this.handler = handler;
        }

        @Override
        public void run() {
            // run executes on the Timer thread. Sending a message moves the offset change and the
            // invalidate onto the Handler's thread.
            handler.sendMessage(handler.obtainMessage());
        }
    }

    public interface OnSelectListener {
        void onSelect(Province province);
    }
}
