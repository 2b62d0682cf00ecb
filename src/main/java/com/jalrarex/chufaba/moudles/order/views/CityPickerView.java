/*
 * Vertical wheel picker that draws City names around a fixed centre index. Size and alpha shrink
 * with distance from the middle. Dragging changes a pixel offset, and the list is rotated by one
 * entry whenever the offset passes half an item, so the centre index stays the same while the
 * content moves. On release, a Timer posts to a Handler every 10 ms, moving the offset 2 px toward
 * zero. When it settles, the listener is told the centre city. setData centres on the middle entry
 * and notifies at once.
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

import com.jalrarex.chufaba.model.cityAndArea.City;
import com.jalrarex.chufaba.util.DisplayUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class CityPickerView extends View {

    /**
     * Drawn sizes and alphas are interpolated between these bounds by the scale from calcScale.
     */
    protected float maxTextSize = DisplayUtil.dpToPx(18.0F);
    protected float minTextSize = DisplayUtil.dpToPx(13.0F);
    protected float maxAlpha = 255f;
    protected float minAlpha = 120f;

    protected int viewWidth;
    protected int viewHeight;

    /**
     * The alpha byte of this colour is replaced by the setAlpha calls while drawing.
     */
    protected int textColor = 0x333333;
    protected Paint paint;

    protected List<City> cities;

    /**
     * Pixel shift of the wheel from rest, positive downward. onTouchMove keeps it within half an
     * item of zero.
     */
    protected float offset = 0;
    protected float lastTouchY;

    protected Timer timer;
    protected ScrollTask scrollTask;
    /**
     * Index drawn at the centre; scrolling rotates the list instead of changing it.
     */
    protected int selectedIndex;

    /**
     * Drawing is skipped until onMeasure has supplied the view size.
     */
    protected boolean measured = false;

    protected OnCitySelectListener listener;

    public CityPickerView(Context context) {
        super(context);
        initPaint();
    }

    public CityPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    public void setOnSelectListener(OnCitySelectListener listener) {
        this.listener = listener;
    }

    protected void notifySelected() {
        if (listener != null) {
            // Reads the entry at selectedIndex, so the list must not be empty.
            listener.onSelect(cities.get(selectedIndex));
        }
    }

    public void setData(List<City> items) {
        this.cities = items;
        // The list is kept, not copied, and rotated in place by scrolling. The middle index for 5
        // entries is 2, and for 4 it is also 2.
        selectedIndex = cities.size() / 2;
        invalidate();
        notifySelected();
    }

    public void setSelected(int selected) {
        this.selectedIndex = selected;
    }

    /**
     * Moves the first entry to the end, so the entry below the centre becomes the centre: [A,B,C]
     * at index 1 shows B, and [B,C,A] shows C.
     */
    protected void rotateUp() {
        City top = cities.get(0);
        cities.remove(0);
        cities.add(top);
    }

    /**
     * Moves the last entry to the front, so the entry above the centre becomes the centre.
     */
    protected void rotateDown() {
        int last = cities.size() - 1;
        City bottom = cities.get(last);
        cities.remove(last);
        cities.add(0, bottom);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        viewHeight = getMeasuredHeight();
        viewWidth = getMeasuredWidth();

        measured = true;

        invalidate();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // A timer exists here only after a detach, and then a settle left unfinished by a nonzero
        // offset is restarted.
        if (timer == null) {
            timer = new Timer();
            if (Math.abs(offset) >= 0.0001) {
                scrollTask = new ScrollTask(handler);
                timer.schedule(scrollTask, 0, 10);
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Cancelling stops the 10 ms posts while the view is off screen.
        if (scrollTask != null) {
            scrollTask.cancel();
            scrollTask = null;
        }
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    protected void initPaint() {
        // A timer is created here as well, so the first attach keeps this one instead of making a
        // new one.
        timer = new Timer();
        cities = new ArrayList<>();

        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setColor(textColor);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!measured) {
            return;
        }

        drawItems(canvas);

    }

    protected void drawItems(Canvas canvas) {
        if (cities.size() > 0) {
            // A quarter of the height is the distance at which the scale reaches zero.
            float factor = viewHeight / 4.0f;
            float scale = calcScale(factor, offset);
            float size = (maxTextSize - minTextSize) * scale + minTextSize;
            paint.setTextSize(size);
            paint.setAlpha((int) ((maxAlpha - minAlpha) * scale + minAlpha));

            float x = (float) (viewWidth / 2.0);
            float y = (float) (viewHeight / 2.0 + offset);

            Paint.FontMetricsInt fmi = paint.getFontMetricsInt();
            // The baseline is moved by the midpoint of the font's top and bottom so the text is
            // centred vertically on y.
            float baseline = (float) (y - (fmi.bottom / 2.0 + fmi.top / 2.0));

            String text = cities.get(selectedIndex).getName();
            // Centre names are cut at 5 characters and the others at 7.
            if (text.length() > 5) {
                text = text.substring(0, 5) + "...";
            }
            canvas.drawText(text, x, baseline, paint);

            // Every entry on each side is drawn, not only the visible ones. Far entries use the
            // minimum size and alpha and are clipped by the view bounds.
            for (int i = 1; (selectedIndex - i) >= 0; i++) {
                drawItem(canvas, i, -1);
            }
            for (int i = 1; (selectedIndex + i) < cities.size(); i++) {
                drawItem(canvas, i, 1);
            }
        }
    }


    protected void drawItem(Canvas canvas, int rate, int direction) {
        // Item spacing is 2.8 times the minimum text size, the same step onTouchMove uses to
        // rotate.
        float factor = minTextSize * 2.8f;
        float base = factor * rate;
        // Distance from the centre after the drag. With a spacing of 109.2 px and an offset of 20,
        // the entry just above is at 89.2 px, drawn at h/2 - 89.2.
        float distance = base + direction * offset;
        float scale = calcScale(viewHeight / 4.0f, distance);
        float size = (maxTextSize - minTextSize) * scale + minTextSize;
        paint.setTextSize(size);
        paint.setAlpha((int) ((maxAlpha - minAlpha) * scale + minAlpha));

        float y = (float) (viewHeight / 2.0 + direction * distance);
        Paint.FontMetricsInt fmi = paint.getFontMetricsInt();
        float baseline = (float) (y - (fmi.bottom / 2.0 + fmi.top / 2.0));

        String text = cities.get(selectedIndex + direction * rate).getName();
        if (text.length() > 7) {
            text = text.substring(0, 7) + "...";
        }
        canvas.drawText(text, (float) (viewWidth / 2.0), baseline, paint);
    }

    protected float calcScale(float factor, float distance) {
        // Scale is 1-(d/f)^2, clamped at 0: a distance of 0 gives 1, f/2 gives 0.75, and f or more
        // gives 0.
        float result = (float) (1.0 - Math.pow(distance / factor, 2));
        result = result < 0 ? 0 : result;
        return result;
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

        // Returning true keeps receiving the move and up events of the gesture.
        return true;
    }

    protected void onTouchDown(MotionEvent event) {
        // Touching stops any settle animation, so the wheel follows the finger from its current
        // offset.
        if (scrollTask != null) {
            scrollTask.cancel();
            scrollTask = null;
        }
        lastTouchY = event.getY();
    }

    protected void onTouchMove(MotionEvent event) {
        float item = minTextSize * 2.8f;
        float touchY = event.getY();
        // With a spacing of 109.2, an offset of 50 plus a 10 px move gives 60, which exceeds 54.6.
        // rotateDown runs and the offset becomes -49.2, so the old upper neighbour is now centred.
        offset = offset + (touchY - lastTouchY);
        if (offset > item / 2.0f) {
            rotateDown();
            offset = offset - item;
        } else if (offset < -item / 2.0f) {
            rotateUp();
            offset = offset + item;
        }
        lastTouchY = touchY;
        invalidate();
    }

    protected void onTouchUp(MotionEvent event) {
        // An offset that is almost zero snaps to rest without the animation, and no selection is
        // reported on this path.
        if (Math.abs(offset) < 0.0001) {
            offset = 0;
        } else {
            if (scrollTask != null) {
                scrollTask.cancel();
                scrollTask = null;
            }
            scrollTask = new ScrollTask(handler);
            // The task runs on the Timer thread; the Handler moves each step onto the thread that
            // created this view.
            timer.schedule(scrollTask, 0, 10);
        }
    }

    protected Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Each tick moves 2 px toward zero: 9 becomes 7, 5, 3, then 1 is under 2 and snaps to
            // 0.
            if (Math.abs(offset) < 2) {
                offset = 0;
                if (scrollTask != null) {
                    // Only the tick that finds a running task notifies, so messages still queued
                    // after the cancel do not report again.
                    scrollTask.cancel();
                    scrollTask = null;
                    notifySelected();
                }
            } else {
                offset = offset - offset / Math.abs(offset) * 2;
            }
            invalidate();
        }
    };

    public interface OnCitySelectListener {
        void onSelect(City city);
    }

    /**
     * Runs on the Timer's thread and only posts an empty message; all changes to the offset happen
     * in the Handler.
     */
    class ScrollTask extends TimerTask {

        Handler handler;

        public ScrollTask(Handler handler) {
            this.handler = handler;
        }

        @Override
        public void run() {
            handler.sendMessage(handler.obtainMessage());
        }

    }
}
