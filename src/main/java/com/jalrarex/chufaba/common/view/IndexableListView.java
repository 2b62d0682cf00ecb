/*
 * List that paints a vertical bar of day labels near its right edge and a centred "DAY n" bubble
 * over its rows, and lets the user jump to a day by touching the bar. The inner SectionIndexBar
 * holds all bar state, and the list forwards drawing, touches, scroll events, size changes and
 * adapter changes to it. Labels and positions come from the adapter only when it implements the
 * project's SectionIndexer, and the bar is drawn only with two or more labels. At most 15 labels
 * show at once. Holding a finger above or below them slides that window, driven by a main-looper
 * Handler that also times the fade back to idle.
 */
package com.jalrarex.chufaba.common.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.common.indexer.SectionIndexer;
import com.jalrarex.chufaba.util.DisplayUtil;
import com.jalrarex.chufaba.util.LogUtils;

/**
 * ListView that draws a section index bar and a "DAY n" section preview over the list.
 */
public class IndexableListView extends ListView implements AbsListView.OnScrollListener {

    private final String TAG = IndexableListView.class.getSimpleName();

    /**
     * IndexBar helper class object
     */
    private SectionIndexBar sectionIndexBar = null;

    private Context context;

    public IndexableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public IndexableListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        // Set before the bar is built, because the bar's constructor reads a colour through this
        // field.
        this.context = context;
        sectionIndexBar = new SectionIndexBar(context, this);
        // The list listens to its own scrolling. Setting another scroll listener later replaces
        // this one, and the bar stops following the list.
        setOnScrollListener(this);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (sectionIndexBar != null) {
            sectionIndexBar.handleScrollState(scrollState);
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (sectionIndexBar != null) {
            sectionIndexBar.handleScroll(firstVisibleItem);
        }
    }

    /**
     * Pixel gap kept above a section's first row when the bar jumps to it.
     */
    private int selectionMarginTop = 0;

    public void setSelectionMarginTop(int margin) {
        selectionMarginTop = margin;
    }

    @Override
    public void draw(Canvas canvas) {
        // draw the list first
        super.draw(canvas);
        // draw index bar above the list
        if (this.sectionIndexBar != null) {
            sectionIndexBar.drawIndexBar(canvas);
        }
    }

    /**
     * Only a down inside the bar and the moves that follow it are consumed. An up is always passed
     * on to the list as well.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // If event was not consumed by the index bar let ListView handle it
        return sectionIndexBar != null && sectionIndexBar.onTouchEvent(event) ? true : super.dispatchTouchEvent(event);
    }

    /**
     * Shifts the index bar horizontally by the given fraction of its track width plus spacing.
     *
     * @param offset horizontal offset fraction
     */
    public void setIndexBarOffset(float offset) {
        if (sectionIndexBar != null) {
            sectionIndexBar.setBarOffset(offset);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Bar geometry depends on the list's width and height, so it is rebuilt whenever they
        // change.
        if (sectionIndexBar != null) {
            sectionIndexBar.updateLayoutValues();
        }
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(adapter);
        // The adapter is checked exactly as the caller passed it, so that adapter must implement
        // SectionIndexer for the bar to appear.
        if (sectionIndexBar != null) {
            sectionIndexBar.setSectionAdapter(adapter);
        }
    }

    @Override
    public void setSelection(int position) {
        // Callers pass positions that exclude header views: with 2 headers, setSelection(3)
        // selects list position 5.
        super.setSelection(getHeaderViewsCount() + position);
    }

    /**
     * Keeps the label window, the selected and touched sections, and the alpha levels that the
     * handler fades back to idle after a delay.
     */
    private class SectionIndexBar {

        private int barWidth;
        /**
         * Alpha levels out of 255: the bar background is about 10% opaque when idle and 20% while
         * touched or scrolling.
         */
        private final int idleBarAlpha = 26;
        private final int activeBarAlpha = 51;
        private int barAlpha = idleBarAlpha;

        private final int maxAlpha = 255;

        private float topPadding;
        private float startPadding;
        private float sectionHeight;
        private float sectionGap;

        private ListView listView = null;

        private SectionIndexer sectionIndexer = null;
        private String[] sections = null;

        private RectF barRect;
        private RectF trackRect;
        private int barSpacing;

        private float previewCornerRadius;

        private int idleTextColor;

        /**
         * Labels are drawn at 40% opacity when idle and fully opaque when active.
         */
        private final int idleTextAlpha = 102;

        private int textAlpha = idleTextAlpha;

        private boolean touchActive = false;

        private int activeTextColor;

        private Paint previewBgPaint;

        private Paint barPaint;

        private RectF previewRect;
        private Paint previewTextPaint;
        private float previewBaseline;
        private int previewWidthPx;
        private int previewHeightPx;
        private int previewBgAlpha = 102;
        private int previewBgAlphaCurrent = 0;
        private int previewTextAlphaCurrent = 0;
        /**
         * Absolute section under the finger, drawn in the active colour while touching and shown
         * in the bubble. The handler resets it to -1, which hides the bubble text.
         */
        private int previewSectionIndex = 0;
        /**
         * Last section jumped to by touch, so moving within one row doesn't jump again. The
         * handler's -2 makes the next touched row count as new.
         */
        private int lastSelectedSection = -1;
        /**
         * Section of the list's first visible row, as reported by the indexer. It is drawn in the
         * active colour whenever it is in the window.
         */
        private int selectedSection = -1;

        private int lastScrollPosition = -1;

        /**
         * Index of the first label drawn; the window covers at most visibleSectionCount labels
         * from here.
         */
        private int firstDrawnSectionIndex = 0;
        private int visibleSectionCount = 15;

        private final int scrollStepDelay = 150;
        private boolean scrolling = false;

        /**
         * Touches released within tapTimeout ms keep the bubble up for hideDelay ms instead of
         * hiding it at once.
         */
        private long touchDownTime = 0;
        private static final long tapTimeout = 200;

        /**
         * Message codes: ScrollUp moves the window to later labels and ScrollDown to earlier ones.
         */
        private final int msgScrollUp = 101;
        private final int msgScrollDown = 102;
        private final int msgDeactivateBar = 103;
        private final int msgHidePreview = 104;

        private final int hideDelay = 600;

        private SectionIndexBar(Context context, ListView listView) {
            // In the layout editor only the list is stored. Paints and sizes stay unset, and with
            // no sections nothing is drawn or hit.
            if (IndexableListView.this.isInEditMode()){
                this.listView = listView;
                return;
            }

            this.previewCornerRadius = DisplayUtil.dpToPx(6);
            activeTextColor = context.getResources().getColor(R.color.common_green);
            idleTextColor = context.getResources().getColor(R.color.common_dark_gray);

            this.previewSectionIndex = 0;

            this.listView = listView;
            // A null adapter fails the instanceof check in setSectionAdapter, so this does nothing
            // while the list has no adapter.
            setSectionAdapter(this.listView.getAdapter());

            this.barPaint = new Paint();
            this.barPaint.setAntiAlias(true);
            this.barPaint.setColor(IndexableListView.this.context.getResources().getColor(R.color.common_dark_gray));

            // barPaint fills the bar's rounded background. applyPaintAlpha switches its alpha
            // between idle and active.
            barPaint.setAlpha(idleBarAlpha);
            this.textPaint = new Paint();
            this.textPaint.setColor(this.idleTextColor);
            this.textPaint.setAntiAlias(true);
            this.textPaint.setTextSize(DisplayUtil.spToTextSize(10));
            this.textPaint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
            this.textPaint.setLinearText(true);
            this.textPaint.setAlpha(idleTextAlpha);

            this.barWidth = DisplayUtil.dpToPx(24);
            this.barSpacing = DisplayUtil.dpToPx(8);
            this.previewBgPaint = new Paint();
            this.previewBgPaint.setColor(Color.BLACK);
            this.previewBgPaint.setAntiAlias(true);
            this.previewBgPaint.setAlpha(previewBgAlpha);

            this.previewTextPaint = new Paint();
            this.previewTextPaint.setColor(Color.WHITE);
            this.previewTextPaint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
            this.previewTextPaint.setAntiAlias(true);
            this.previewTextPaint.setTextSize(DisplayUtil.spToTextSize(24));

            previewTextPaint.setAlpha(maxAlpha);

            this.previewWidthPx = DisplayUtil.dpToPx(120);
            this.previewHeightPx = DisplayUtil.dpToPx(56);
        }

        private void setIndexBarActive(boolean active) {
            if (active) {
                textAlpha = maxAlpha;
                barAlpha = activeBarAlpha;
            } else {
                textAlpha = idleTextAlpha;
                barAlpha = idleBarAlpha;
            }
            invalidateIndexBar();
        }

        /**
         * Full bubble means background at 40% and text opaque; hiding sets both to 0. drawIndexBar
         * applies them on its next pass.
         */
        private void setPreviewVisible(boolean visible) {
            if (visible) {
                previewBgAlphaCurrent = previewBgAlpha;
                previewTextAlphaCurrent = maxAlpha;
            } else {
                previewBgAlphaCurrent = 0;
                previewTextAlphaCurrent = 0;
            }
            invalidatePreview();
        }

        private boolean onTouchEvent(MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:

                    if (isTouchInsideBar(event.getX(), event.getY())) {
                        touchDownTime = SystemClock.uptimeMillis();
                        touchActive = true;
                        // Pending fades from an earlier touch are cancelled, so the bar stays lit
                        // while held.
                        handler.removeMessages(msgDeactivateBar);
                        handler.removeMessages(msgHidePreview);
                        setIndexBarActive(true);
                        setPreviewVisible(true);
                        handleTouchPoint(event);
                        return true;
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (touchActive) {
                        handleTouchPoint(event);
                        return true;
                    }
                    break;

                case MotionEvent.ACTION_UP:
                    if (touchActive) {
                        touchActive = false;
                        scrolling = false;
                        // Dropping every message also stops a running window slide.
                        handler.removeCallbacksAndMessages(null);
                        handler.sendEmptyMessageDelayed(msgDeactivateBar, hideDelay);
                        // 短按时延迟隐藏预览
                        if ((SystemClock.uptimeMillis() - touchDownTime) < tapTimeout) {
                            handler.sendEmptyMessageDelayed(msgHidePreview, hideDelay);
                        } else {
                            setPreviewVisible(false);
                        }
                    }
                    break;
            }
            return false;
        }

        private void handleTouchPoint(MotionEvent event) {
            // getSectionAt returns a row index from 0, -1 above the rows, -2 below them, or -3
            // when there are no sections.
            int itemPosition = getSectionAt(event.getY());
            if (itemPosition >= 0) {
                scrolling = false;
                handler.removeCallbacksAndMessages(null);
                // Rows are relative to the window, so row 2 with firstDrawnSectionIndex 6 is
                // section 8.
                previewSectionIndex = itemPosition + firstDrawnSectionIndex;
                if (previewSectionIndex != lastSelectedSection) {
                    lastSelectedSection = previewSectionIndex;
                    final int position = sectionIndexer.getPositionForSection(previewSectionIndex); // section position
                    // The cancel goes through this list's dispatchTouchEvent. The bar ignores it,
                    // so it reaches the ListView itself and ends any touch gesture it is tracking.
                    listView.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_CANCEL, 0, 0, 0));
                    // Posted so the jump runs after this event is handled. Headers are added here
                    // because setSelectionFromTop is not shifted the way setSelection is.
                    listView.post(new Runnable() {
                        @Override
                        public void run() {
                            listView.setSelectionFromTop(position + getHeaderViewsCount(), selectionMarginTop);
                        }
                    });
                } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // A down on the section already selected only redraws, re-showing its
                    // highlight and the bubble.
                    invalidateIndexBar();
                    invalidatePreview();
                }
            } else if (itemPosition == -1) {
                // Finger above the rows: slide towards earlier labels, one step now and more from
                // the handler. The scrolling flag keeps later moves from restarting the slide.
                if (!scrolling) {
                    scrolling = true;
                    handler.removeCallbacksAndMessages(null);
                    handler.sendEmptyMessage(msgScrollDown);
                    invalidatePreview();
                }
            } else if (itemPosition == -2) {
                // Finger below the rows: slide towards later labels in the same way.
                if (!scrolling) {
                    scrolling = true;
                    handler.removeCallbacksAndMessages(null);
                    handler.sendEmptyMessage(msgScrollUp);
                    invalidatePreview();
                }
            } else if (itemPosition == -3) {
                LogUtils.error(TAG, "handleTouchPoint | unknown section value: " + itemPosition);
            }
        }

        /**
         * Bound to the main looper, so its steps change bar state and request redraws on the UI
         * thread.
         */
        private Handler handler = new Handler(Looper.getMainLooper()) {

            @Override
            public void handleMessage(Message message) {
                // Every message, including the fade ones, clears the touched section. The bubble
                // then shows no text, and the next touched row counts as new.
                previewSectionIndex = -1;
                lastSelectedSection = -2;
                if (message == null) {
                    return;
                }
                switch (message.what) {
                    case msgScrollUp:
                        LogUtils.debug(TAG, "mScrollIndexbarMsgUp: mFirstDrawnSectionIndex = " + firstDrawnSectionIndex);
                        // Steps one label every scrollStepDelay ms until the last label is in the
                        // window. With 20 sections it stops at 5; with 15 or fewer it never moves.
                        if (firstDrawnSectionIndex < (sections.length - visibleSectionCount)) {
                            firstDrawnSectionIndex += 1;
                            // 持续递增
                            handler.sendEmptyMessageDelayed(msgScrollUp, scrollStepDelay);
                        }
                        invalidateIndexBar();
                        break;
                    case msgScrollDown:
                        LogUtils.debug(TAG, "mScrollIndexbarMsgDown: mFirstDrawnSectionIndex = " + firstDrawnSectionIndex);
                        // Steps back one label at a time until the first label is drawn first.
                        if (firstDrawnSectionIndex > 0) {
                            firstDrawnSectionIndex = firstDrawnSectionIndex - 1;
                            // 持续递减
                            handler.sendEmptyMessageDelayed(msgScrollDown, scrollStepDelay);
                        }
                        invalidateIndexBar();
                        break;
                    case msgDeactivateBar:
                        setIndexBarActive(false);
                        break;
                    case msgHidePreview:
                        setPreviewVisible(false);
                        break;
                }
            }

        };

        private void handleScrollState(int scrollState) {
            // When the list comes to rest, the bar dims after hideDelay ms. Any other scroll state
            // lights it at once and cancels a pending dim.
            if (scrollState == SCROLL_STATE_IDLE) {
                handler.sendEmptyMessageDelayed(msgDeactivateBar, hideDelay);
            } else {
                handler.removeMessages(msgDeactivateBar);
                setIndexBarActive(true);
            }
            sectionIndexBar.invalidateIndexBar();
        }

        private void handleScroll(int firstVisibleItem) {
            // List positions after the headers are treated as indexer positions.
            int section = firstVisibleItem - listView.getHeaderViewsCount();

            // A header row at the top selects the first section.
            if (section < 0) {
                selectedSection = 0;
                invalidateIndexBar();
            } else if (section == lastScrollPosition && selectedSection < firstDrawnSectionIndex) {
                // The position is unchanged but the selection lies before the window, so the
                // window snaps back to start at the selection.
                firstDrawnSectionIndex = selectedSection;
                invalidateIndexBar();
            } else {
                if (section == lastScrollPosition) {
                    return; // No update needed
                }
                if (sectionIndexer == null) {
                    return;
                }
                lastScrollPosition = section;
                selectedSection = sectionIndexer.getSectionForPosition(section);
                // While the finger is on the bar, the window is left where the user put it.
                if (!touchActive) {
                    // 保证选中的 section 处于可绘制的范围内
                    int deltaSect = selectedSection - firstDrawnSectionIndex;
                    // The window moves just enough. With 30 sections, the window at 0 and section
                    // 20 selected, the delta of 20 exceeds 14, so the window starts at 6 and ends
                    // on 20.
                    if (deltaSect < 0) {
                        firstDrawnSectionIndex += deltaSect;
                        firstDrawnSectionIndex = Math.max(firstDrawnSectionIndex, 0);
                    } else if (deltaSect > visibleSectionCount - 1) {
                        firstDrawnSectionIndex += (deltaSect - (visibleSectionCount - 1));
                        firstDrawnSectionIndex = Math.min(firstDrawnSectionIndex, sections.length - visibleSectionCount);
                    }
                }
            }
        }

        /**
         * Offset 0 puts the bar on its track. Offset 1 moves it right by its width plus
         * barSpacing, so its left edge reaches the list's right edge, where isTouchInsideBar stops
         * accepting touches.
         */
        private void setBarOffset(float offset) {
            if (barRect == null || trackRect == null) {
                return;
            }
            barRect.left = trackRect.left + (trackRect.width() + barSpacing) * offset;
            barRect.right = trackRect.right + (trackRect.width() + barSpacing) * offset;
            invalidateIndexBar();
        }

        private Paint textPaint;

        private void drawIndexBar(Canvas canvas) {

            // With one label or none there is nothing to jump between, so neither the bar nor the
            // bubble is drawn.
            if ((sections == null) || (sections.length <= 1)) {
                return;
            }

            applyPaintAlpha();

            if (barRect != null) {
                // A corner radius of half the width rounds both ends fully.
                canvas.drawRoundRect(barRect, (barRect.width() / 2), (barRect.width() / 2), barPaint);
                for (int i = firstDrawnSectionIndex;
                     ((i < sections.length) && (i < (firstDrawnSectionIndex + visibleSectionCount)));
                     i++) {
                    String section = sections[i];
                    int drawSectionIndex = i - firstDrawnSectionIndex;

                    float textWidth = textPaint.measureText(section);
                    float x = (barRect.width() - textWidth) / 2f + barRect.left;
                    float y = barRect.top + topPadding + startPadding + (drawSectionIndex * sectionHeight) + (sectionHeight / 2) + (sectionGap / 2);
                    // Paint.setColor also takes alpha from the colour, so alpha is applied again
                    // after each colour change.
                    if ((i == selectedSection) || ((i == previewSectionIndex) && touchActive)) {
                        textPaint.setColor(activeTextColor);
                        applyPaintAlpha();
                    }
                    canvas.drawText(section, x, y, textPaint);
                    if ((i == selectedSection) || ((i == previewSectionIndex) && touchActive)) {
                        textPaint.setColor(idleTextColor);
                        applyPaintAlpha();
                    }

                }
            }

            previewBgPaint.setAlpha(previewBgAlphaCurrent);
            previewTextPaint.setAlpha(previewTextAlphaCurrent);
            // 是否滚动
            if (scrolling) {
                // The bubble is not drawn while the label window slides.
                return;
            }
            if (previewRect != null && previewSectionIndex >= 0 && previewSectionIndex < sections.length) {
                canvas.drawRoundRect(previewRect, previewCornerRadius, previewCornerRadius, previewBgPaint);
                // Sections are zero-based, so index 0 reads DAY 1.
                String previewText = "DAY " + (previewSectionIndex + 1);
                float textWidth = previewTextPaint.measureText(previewText);
                float x = (previewRect.width() - textWidth) / 2f + previewRect.left;
                canvas.drawText(previewText, x, previewBaseline, previewTextPaint);
            }

        }

        /**
         * 设置画笔的透明值
         */
        private void applyPaintAlpha() {
            textPaint.setAlpha(textAlpha);
            barPaint.setAlpha(barAlpha);
        }

        private void setSectionAdapter(Adapter adapter) {
            // An adapter that is not a SectionIndexer leaves the previous indexer and labels in
            // place.
            if (adapter instanceof SectionIndexer) {
                sectionIndexer = (SectionIndexer) adapter;
                loadSections();
                // New labels restart the window at the first one.
                firstDrawnSectionIndex = 0;
                updateLayoutValues();
            }
        }

        /**
         * Sizes the bar and the preview from the list's size; nothing is laid out before the list
         * has a size and sections. Rows are three text heights, capped so the drawn rows and one
         * padding row above and below fit the list. The track sits barSpacing in from the right
         * edge and is centred vertically, and the bar starts on it. The preview is centred.
         */
        private void updateLayoutValues() {
            int width = listView.getWidth();
            int height = listView.getHeight();
            if (width == 0 || height == 0 || sections == null) {
                return;
            }
            Paint.FontMetrics fm = textPaint.getFontMetrics();
            // sectionGap holds the text height; drawIndexBar puts each label's baseline half of it
            // below its row's centre.
            sectionGap = fm.leading - fm.ascent;
            int drawnCount = Math.min(sections.length, visibleSectionCount);
            // With a 30px text height, a 1000px list and 20 sections, 15 rows are drawn, each
            // min(90, 1000/17) ≈ 58.8px, so the bar fills the height. With 5 sections, rows are
            // 90px, the bar is 630px tall and it starts 185px down.
            sectionHeight = Math.min(3 * sectionGap, height / (drawnCount + 2f));
            startPadding = sectionHeight;
            float barHeight = (drawnCount + 2) * sectionHeight;
            float barTop = (height - barHeight) / 2;
            trackRect = new RectF(width - barSpacing - barWidth, barTop, width - barSpacing, barTop + barHeight);
            barRect = new RectF(trackRect);

            float previewLeft = (width - previewWidthPx) / 2f;
            float previewTop = (height - previewHeightPx) / 2f;
            previewRect = new RectF(previewLeft, previewTop, previewLeft + previewWidthPx, previewTop + previewHeightPx);
            Paint.FontMetrics previewFm = previewTextPaint.getFontMetrics();
            // Subtracting half of ascent plus descent centres the text vertically in the bubble.
            previewBaseline = previewRect.centerY() - (previewFm.ascent + previewFm.descent) / 2;
            invalidateIndexBar();
            invalidatePreview();
        }

        private void invalidateIndexBar() {
            if (barRect != null) {
                // Invalidate bar area
                listView.invalidate(new Rect((int) barRect.left, (int) barRect.top, (int) barRect.right, (int) barRect.bottom));
            }
        }

        private void invalidatePreview() {
            if (previewRect != null) {
                listView.invalidate(new Rect((int) previewRect.left, (int) previewRect.top, (int) previewRect.right, (int) previewRect.bottom));
            }
        }

        private void loadSections() {
            String[] secs;

            // Labels come from the indexer's day labels. A null or empty array leaves sections
            // null, which turns off drawing and touch.
            secs = sectionIndexer.getDayLabels();

            sections = null;

            if ((secs != null) && (secs.length > 0)) {
                sections = new String[secs.length];
                int i = 0;

                for (String sec : secs) {
                    // String.valueOf turns a null label into the text "null".
                    sections[i++] = String.valueOf(sec);
                }
            }
        }

        /**
         * With the bar 185px down and 90px rows, y 200 is above the first row (-1). y 400 gives
         * (400 - 185 - 90) / 90 = 1, the second row.
         */
        private int getSectionAt(float y) {
            if ((sections == null) || (sections.length == 0)) {
                return -3;
            }

            //手指处于上部
            if (y < barRect.top + startPadding) {
                return -1;
            }

            //手指处于下部
            if (y > (barRect.bottom - startPadding)) {
                return -2;
            }

            //手指处于section区域内
            return (int) ((y - barRect.top - startPadding) / sectionHeight);
        }

        /**
         * A bar moved fully aside by setBarOffset(1) accepts no touches. The hit area reaches
         * barSpacing left of the bar, has no right limit, and spans the bar's height.
         */
        private boolean isTouchInsideBar(float x, float y) {
            return ((barRect != null) && (trackRect != null) &&
                    (barRect.left != (trackRect.left + barRect.width() + barSpacing))) &&
                    (barRect != null) && (x >= (barRect.left - barSpacing)) &&
                    (y >= barRect.top) && (y <= (barRect.top + barRect.height()));
        }

    }
}
