/*
 * Draws a vertical strip of day labels over the right edge of a RecyclerView and turns touches on
 * it into jumps to the matching section. The outer view forwards draw, touch, scroll and adapter
 * events to the inner IndexBar, which holds all the state. That state covers section names and
 * subtitles loaded from a SectionIndexer adapter, rectangles computed from the parent size, the
 * window of labels shown and the alpha levels. A main-thread Handler drives the timed dimming and
 * the stepwise shifting of the label window. Layout values depend on the section names, so
 * updateSections loads sections before it recomputes the layout and repaints.
 */
package com.jalrarex.chufaba.common.view.base;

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
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.common.indexer.SectionIndexer;
import com.jalrarex.chufaba.common.view.recyclerview.BaseRecyclerView;
import com.jalrarex.chufaba.util.DisplayUtil;
import com.jalrarex.chufaba.util.LogUtils;
import com.jalrarex.chufaba.util.StringUtils2;
import com.umeng.analytics.MobclickAgent;

import java.util.List;

/**
 * 可以显示SideBar控件的RecyclerView
 */
public class IndexableRecyclerView extends BaseRecyclerView {

    private final String tag = IndexableRecyclerView.class.getSimpleName();
    private Context context;

    /**
     * Set in init by each constructor.
     */
    private IndexBar sectionIndexer = null;

    private int selectionMarginTop = 0;

    /**
     * Keeps the bar's brightness and its highlighted section in step with list scrolling; init
     * registers it.
     */
    RecyclerView.OnScrollListener indexBarScrollListener = new RecyclerView.OnScrollListener() {

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            if (sectionIndexer != null) {
                sectionIndexer.handleScrollState(newState);
            }
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            if (sectionIndexer != null) {
                sectionIndexer.handleScroll(recyclerView, dx, dy);
            }
        }

    };

    public IndexableRecyclerView(Context context) {
        super(context);
        init(context);
    }

    public IndexableRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public IndexableRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * context is stored before IndexBar is built because the IndexBar constructor reads
     * IndexableRecyclerView.this.context for the track colour.
     */
    private void init(Context context) {
        this.context = context;
        sectionIndexer = new IndexBar(context, this);
        // 设置滚动监听
        setOnScrollListener(indexBarScrollListener);
    }

    public void setSelectionMarginTop(int top) {
        selectionMarginTop = top;
    }

    /**
     * The bar is painted after super.draw, so it sits above the children and above the item
     * decorations that super.draw paints.
     */
    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        if (sectionIndexer != null) {
            sectionIndexer.drawIndexBar(canvas);
        }
    }

    /**
     * When the bar claims an event, this returns true before the list sees it, so drags on the bar
     * never scroll the list. Unclaimed events still reach the list, including the UP that ends a
     * bar gesture.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (sectionIndexer != null) {
            boolean result = sectionIndexer.onTouchEvent(event);
            if (result) {
                return true;
            }
        }
        return super.dispatchTouchEvent(event);
    }

    /**
     * Call this after the adapter's day labels or subtitles change. Reloading comes first because
     * updateLayoutValues sizes the bar from the section count, and the repaint then uses the new
     * rectangles.
     */
    public void updateSections() {
        LogUtils.debug(tag, "updateSections");
        if (null != sectionIndexer) {
            sectionIndexer.loadSections();
            sectionIndexer.updateLayoutValues();
            sectionIndexer.invalidateIndexBar();
        }
    }

    /**
     * The fraction slides the bar horizontally: 0 places it over its track, and 1 moves it one
     * track width plus the margin to the right.
     */
    public void setScrollFraction(float fraction) {
        if (null != sectionIndexer) {
            sectionIndexer.setScrollFraction(fraction);
        }
    }

    /**
     * True when the bar is within 5 px of the fraction-1 position; false before layout values
     * exist.
     */
    public boolean isIndexBarAtEnd() {
        return null != sectionIndexer ? sectionIndexer.isAtEnd() : false;
    }

    /**
     * True when the bar is within 5 px of the track position, which is fraction 0.
     */
    public boolean isIndexBarAtStart() {
        return null != sectionIndexer ? sectionIndexer.isAtStart() : false;
    }

    /**
     * Width and height give the area in which the bar and the preview are laid out; every
     * rectangle is recomputed immediately.
     */
    public void setParentSize(int width, int height) {
        sectionIndexer.setParentSize(width, height);
    }

    /**
     * Only an adapter that implements SectionIndexer feeds the bar; any other adapter leaves the
     * previous sections in place.
     */
    @Override
    public void setAdapter(RecyclerView.Adapter adapter) {
        super.setAdapter(adapter);
        if (null != sectionIndexer) {
            sectionIndexer.setSectionAdapter(adapter);
        }
    }

    /**
     * position counts data items only; the header count is added so that position 0 is the first
     * item after the headers.
     */
    public void setSelection(int position) {
        super.scrollToPosition(getHeaderViewsCount() + position);
    }

    /**
     * Holds all index bar state. The enclosing view's callbacks and its own main-looper Handler
     * drive it.
     */
    private class IndexBar {

        // if can draw index bar
        private RectF indexBarRect;
        /**
         * Fixed slot by the right edge where the bar rests when fully shown; indexBarRect starts
         * one track width plus margin to its right and moves between the two positions through
         * setScrollFraction.
         */
        private RectF trackRect;
        private RectF previewRect;

        private float textHeight;
        /**
         * Never assigned in this class, so it stays 0 and rows start one bottomPadding below the
         * bar's top.
         */
        private float topPadding;
        private float bottomPadding;
        /**
         * Height of one label row, set to three times the text height; it also serves as the
         * padding above and below the rows.
         */
        private float itemHeight;
        private float previewCornerRadius;
        private float previewTextY;

        private int trackWidth;
        private int trackMargin;
        private int previewWidth;
        private int previewHeight;
        private int parentWidth;
        private int parentHeight;

        // 透明度
        private final int lightAlpha = 0x1A;
        private final int midAlpha = 0x33;
        /**
         * labelAlpha and trackAlpha switch between the dim pair (0x66/0x1A) and the bright pair
         * (0xFF/0x33) in setIndexBarVisible, and applyPaintAlpha pushes them into the paints.
         */
        private int trackAlpha = lightAlpha;
        private final int dimAlpha = 0x66;
        private final int fullAlpha = 0xff;
        private int labelAlpha = dimAlpha;
        private int previewBgAlpha = dimAlpha;
        /**
         * The preview starts fully transparent; setPreviewVisible switches these values between 0
         * and the shown levels.
         */
        private int previewBgAlphaNow = 0;
        private int previewTextAlpha = 0;

        // 颜色
        private int selectedColor;
        private int normalColor;

        // 画笔
        private Paint trackPaint;
        private Paint textPaint;
        private Paint previewBgPaint;
        private Paint previewTextPaint;
        private Paint previewSubPaint;

        /**
         * touchedIndex is the absolute section under the finger. lastTouchedIndex holds the last
         * section jumped to, so repeated MOVE events over the same label do not scroll again.
         */
        private int touchedIndex = 0;
        private int lastTouchedIndex = -1;
        // 最后滚动位置
        private int highlightedIndex = -1;

        // 可见的第一个Section的Index
        private int firstDrawnIndex = 0;
        /**
         * Upper limit on the number of labels drawn; updateLayoutValues recomputes it from the
         * parent height and caps it at 15.
         */
        private int maxDrawnCount = 15;

        private final int animDelay = 150;
        /**
         * True while the label window is stepping because the finger is above or below the rows;
         * the preview is not drawn during that time.
         */
        private boolean isAutoScrolling = false;
        private long touchDownTime = 0;
        /**
         * Presses shorter than this many ms keep the preview up for hideDelay after release;
         * longer presses hide it at once.
         */
        private final long longPressThreshold = 200;

        // 各种消息标示
        private final int MSG_SCROLL_UP = 101;
        private final int MSG_SCROLL_DOWN = 102;
        private final int MSG_HIDE_INDEX = 103;
        private final int MSG_HIDE_PREVIEW = 104;

        private final int hideDelay = 600;
        private BaseRecyclerView recyclerView = null;
        private SectionIndexer sectionAdapter = null;
        private String[] sectionNames = null;
        private List<String> sectionSubtitles = null;
        private boolean isTouching = false;
        /**
         * Every message resets touchedIndex to -1, which stops the preview from drawing. It also
         * sets lastTouchedIndex to -2, so the next label touched always counts as new and triggers
         * a jump.
         */
        private Handler handler = new Handler(Looper.getMainLooper()) {

            @Override
            public void handleMessage(Message msg) {
                touchedIndex = -1;
                lastTouchedIndex = -2;

                if (msg == null) return;

                switch (msg.what) {

                    // Finger below the rows: shift the window one label later every animDelay ms
                    // until the last label is in view. Example: with 20 sections and 15 drawn,
                    // stepping stops at firstDrawnIndex 5.
                    case MSG_SCROLL_UP:
                        LogUtils.debug(tag, "mScrollIndexbarMsgUp: mFirstDrawnSectionIndex = " + firstDrawnIndex);
                        if (firstDrawnIndex < sectionNames.length - maxDrawnCount) {
                            firstDrawnIndex++;
                            handler.sendEmptyMessageDelayed(MSG_SCROLL_UP, animDelay);
                        }
                        invalidateIndexBar();
                        break;

                    // Finger above the rows: shift the window one label earlier per step until it
                    // reaches index 0.
                    case MSG_SCROLL_DOWN:
                        LogUtils.debug(tag, "mScrollIndexbarMsgDown: mFirstDrawnSectionIndex = " + firstDrawnIndex);
                        if (firstDrawnIndex > 0) {
                            firstDrawnIndex--;
                            handler.sendEmptyMessageDelayed(MSG_SCROLL_DOWN, animDelay);
                        }
                        invalidateIndexBar();
                        break;

                    case MSG_HIDE_INDEX:
                        setIndexBarVisible(false);
                        break;

                    case MSG_HIDE_PREVIEW:
                        setPreviewVisible(false);
                        break;

                }
            }

        };

        /**
         * In the layout editor only the list reference is kept, so paints and sizes stay unset. A
         * null adapter fails the SectionIndexer check in setSectionAdapter, so a list without an
         * adapter gets its sections later through setAdapter.
         */
        private IndexBar(Context context, BaseRecyclerView rv) {
            // 编辑模式
            if (isInEditMode()) {
                recyclerView = rv;
                // 运行模式
            } else {
                previewCornerRadius = DisplayUtil.dpToPx(6);
                selectedColor = context.getResources().getColor(R.color.common_green);
                normalColor = context.getResources().getColor(R.color.common_dark_gray);
                touchedIndex = 0;

                recyclerView = rv;
                setSectionAdapter(recyclerView.getAdapter());

                trackPaint = new Paint();
                trackPaint.setAntiAlias(true);
                trackPaint.setColor(IndexableRecyclerView.this.context.getResources().getColor(R.color.common_dark_gray));
                trackPaint.setAlpha(lightAlpha);

                textPaint = new Paint();
                textPaint.setColor(normalColor);
                textPaint.setAntiAlias(true);
                textPaint.setTextSize(DisplayUtil.spToTextSize(10));
                textPaint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                textPaint.setLinearText(true);
                textPaint.setAlpha(dimAlpha);

                trackWidth = DisplayUtil.dpToPx(24);
                trackMargin = DisplayUtil.dpToPx(8);

                previewBgPaint = new Paint();
                previewBgPaint.setColor(Color.BLACK);
                previewBgPaint.setAntiAlias(true);
                previewBgPaint.setAlpha(previewBgAlpha);

                previewTextPaint = new Paint();
                previewTextPaint.setColor(Color.WHITE);
                previewTextPaint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                previewTextPaint.setAntiAlias(true);
                previewTextPaint.setTextSize(DisplayUtil.spToTextSize(24));
                previewTextPaint.setAlpha(fullAlpha);

                previewSubPaint = new Paint(previewTextPaint);
                previewSubPaint.setTextSize(DisplayUtil.spToTextSize(12));

                previewWidth = DisplayUtil.dpToPx(120);
                previewHeight = DisplayUtil.dpToPx(56);
            }
        }

        /**
         * The idle state schedules the bar to dim after hideDelay. Any other state cancels that
         * pending dim and brightens the bar at once.
         */
        private void handleScrollState(int state) {
            if (state == RecyclerView.SCROLL_STATE_IDLE) {
                handler.sendEmptyMessageDelayed(MSG_HIDE_INDEX, hideDelay);
            } else {
                handler.removeMessages(MSG_HIDE_INDEX);
                setIndexBarVisible(true);
            }
            sectionIndexer.invalidateIndexBar();

        }

        /**
         * Maps the first visible adapter position, minus the header views, to a section to
         * highlight. The label window slides only while the user is not dragging on the bar.
         */
        private void handleScroll(RecyclerView recyclerView, int dx, int dy) {
            int firstVisibleItem = 0;
            if (recyclerView.getLayoutManager() instanceof LinearLayoutManager) {
                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                firstVisibleItem = layoutManager.findFirstVisibleItemPosition();
            } else if (recyclerView.getLayoutManager() instanceof GridLayoutManager) {
                GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
                firstVisibleItem = layoutManager.findFirstVisibleItemPosition();
            }

            firstVisibleItem -= this.recyclerView.getHeaderViewsCount();

            // The first visible row is a header, so the first section is highlighted.
            if (firstVisibleItem < 0) {
                highlightedIndex = 0;
                invalidateIndexBar();
                return;
            }

            // lastScrollIndex skips the adapter lookup while the first visible item stays the
            // same; in that case the window is only pulled back if the highlighted section has
            // fallen above it.
            if (firstVisibleItem == lastScrollIndex && highlightedIndex < firstDrawnIndex) {
                firstDrawnIndex = highlightedIndex;
                invalidateIndexBar();
            } else if (firstVisibleItem != lastScrollIndex && null != sectionAdapter) {

                lastScrollIndex = firstVisibleItem;
                // The value from getSectionForPosition is used as a section index, both for
                // highlighting and for the window below.
                highlightedIndex = sectionAdapter.getSectionForPosition(firstVisibleItem);

                // Scrolls the window just enough to keep the highlight in view. Example: with 15
                // drawn, firstDrawnIndex 0 and highlightedIndex 20, the offset is 20, so
                // firstDrawnIndex becomes 0 + (20 - 14) = 6 and section 20 is the last drawn row.
                // The result is capped at sectionNames.length - maxDrawnCount.
                if (!isTouching) {
                    int offset = highlightedIndex - firstDrawnIndex;
                    if (offset < 0) {
                        firstDrawnIndex += offset;
                        firstDrawnIndex = Math.max(firstDrawnIndex, 0);
                    } else if (offset > maxDrawnCount - 1) {
                        firstDrawnIndex += (offset - (maxDrawnCount - 1));
                        firstDrawnIndex = Math.min(firstDrawnIndex, sectionNames.length - maxDrawnCount);
                    }
                }
            }
        }

        /**
         * Nothing is drawn when there are fewer than two sections.
         */
        private void drawIndexBar(Canvas canvas) {
            if (sectionNames == null || sectionNames.length <= 1) {
                return;
            }

            // 绘制Bar
            applyPaintAlpha();

            if (indexBarRect != null) {
                canvas.drawRoundRect(indexBarRect, indexBarRect.width() / 2, indexBarRect.width() / 2, trackPaint);

                // Draws at most maxDrawnCount labels starting at firstDrawnIndex, each centred
                // horizontally in the bar. Rows start one padding row below the top, and each
                // baseline sits half a text height below its row's middle.
                for (int i = firstDrawnIndex; i < sectionNames.length && i < maxDrawnCount + firstDrawnIndex; i++) {

                    String text = sectionNames[i];

                    int actualIndex = i - firstDrawnIndex;

                    float textX = indexBarRect.left + (indexBarRect.width() - textPaint.measureText(text)) / 2;
                    float textY = indexBarRect.top + topPadding + bottomPadding + (actualIndex * itemHeight) + (itemHeight / 2) + (textHeight / 2);

                    // The highlighted section, and during a touch the touched one, are drawn in
                    // the selected colour. setColor also overwrites alpha, so applyPaintAlpha is
                    // applied again after each colour change.
                    if ((i == highlightedIndex) || ((i == touchedIndex) && isTouching)) {
                        textPaint.setColor(selectedColor);
                        applyPaintAlpha();
                    }
                    canvas.drawText(text, textX, textY, textPaint);

                    if ((i == highlightedIndex) || ((i == touchedIndex) && isTouching)) {
                        textPaint.setColor(normalColor);
                        applyPaintAlpha();
                    }
                }
            }

            // 绘制预览
            previewBgPaint.setAlpha(previewBgAlphaNow);
            previewTextPaint.setAlpha(previewTextAlpha);
            previewSubPaint.setAlpha(previewTextAlpha);

            // 加判断previewRect是否是自动滚动，是自动滚动就不绘制
            if (!isAutoScrolling && previewRect != null && touchedIndex >= 0 && touchedIndex < sectionNames.length) {
                canvas.drawRoundRect(previewRect, previewCornerRadius, previewCornerRadius, previewBgPaint);

                float previewTextX = 0;
                float previewSubTextX = 0;
                float previewSubTextY = 0;
                // The main text shows the 1-based section number; for example, touchedIndex 2
                // gives DAY 3.
                String previewText = "DAY " + (touchedIndex + 1);
                String subText = sectionSubtitles.get(touchedIndex);

                // Without a subtitle, the number is centred at previewTextY. With one, the number
                // moves up and the subtitle moves down by an eighth of the preview height each,
                // for example 20 px each in a 160 px box.
                if (StringUtils2.isBlank(subText)) {
                    previewTextX = previewRect.left + (previewRect.width() - previewTextPaint.measureText(previewText)) / 2;
                    canvas.drawText(previewText, previewTextX, previewTextY, previewTextPaint);
                } else {

                    // A subtitle longer than six characters keeps its first five plus an ellipsis,
                    // so an eight-character name becomes five characters followed by "...".
                    if (subText.length() > 6) {
                        subText = subText.substring(0, 5) + "...";
                    }

                    previewTextX = previewRect.left + (previewRect.width() - previewTextPaint.measureText(previewText)) / 2;
                    previewSubTextX = previewRect.left + (previewRect.width() - previewSubPaint.measureText(subText)) / 2;
                    previewSubTextY = previewTextY + (int) (previewRect.height() / 8);
                    float previewMainTextY = previewTextY - (int) (previewRect.height() / 8);

                    canvas.drawText(previewText, previewTextX, previewMainTextY, previewTextPaint);
                    canvas.drawText(subText, previewSubTextX, previewSubTextY, previewSubPaint);
                }
            }

        }

        /**
         * First visible data position seen by the last scroll callback; -1 before any scroll.
         */
        private int lastScrollIndex = -1;

        private void applyPaintAlpha() {
            textPaint.setAlpha(labelAlpha);
            trackPaint.setAlpha(trackAlpha);
        }

        private void setIndexBarVisible(boolean visible) {
            if (visible) {
                labelAlpha = fullAlpha;
                trackAlpha = midAlpha;
            } else {
                labelAlpha = dimAlpha;
                trackAlpha = lightAlpha;
            }
            invalidateIndexBar();
        }

        private void setPreviewVisible(boolean visible) {
            if (visible) {
                previewBgAlphaNow = previewBgAlpha;
                previewTextAlpha = fullAlpha;
            } else {
                previewBgAlphaNow = 0;
                previewTextAlpha = 0;
            }
            invalidatePreview();
        }

        /**
         * ACTION_DOWN is claimed only inside the bar's hit area, and MOVE only while a bar gesture
         * is active. UP and CANCEL end the gesture but return false, so the list still receives
         * them.
         */
        private boolean onTouchEvent(MotionEvent motionEvent) {
            switch (motionEvent.getAction()) {

                case MotionEvent.ACTION_DOWN:
                    if (isTouchInIndexBar(motionEvent.getX(), motionEvent.getY())) {
                        touchDownTime = SystemClock.uptimeMillis();
                        isTouching = true;
                        handler.removeMessages(MSG_HIDE_INDEX);
                        handler.removeMessages(MSG_HIDE_PREVIEW);

                        setIndexBarVisible(true);
                        setPreviewVisible(true);
                        handleTouch(motionEvent);
                        return true;
                    }
                    break;

                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    if (isTouching) {
                        isTouching = false;
                        isAutoScrolling = false;
                        // Clearing every message stops any stepping of the window before the dim
                        // is scheduled.
                        handler.removeCallbacksAndMessages(null);
                        handler.sendEmptyMessageDelayed(MSG_HIDE_INDEX, hideDelay);
                        long touchUpTime = SystemClock.uptimeMillis();
                        if ((touchUpTime - touchDownTime) < longPressThreshold) {
                            handler.sendEmptyMessageDelayed(MSG_HIDE_PREVIEW, hideDelay);
                        } else {
                            setPreviewVisible(false);
                        }
                    }
                    break;

                case MotionEvent.ACTION_MOVE:
                    if (isTouching) {
                        handleTouch(motionEvent);
                        return true;
                    }
                    break;

            }

            return false;
        }

        /**
         * Converts the finger's y to a row. It then either jumps the list to that section, or
         * starts stepping the window when the finger is above or below the rows.
         */
        private void handleTouch(MotionEvent motionEvent) {

            int section = sectionForY(motionEvent.getY());

            if (section >= 0) {
                isAutoScrolling = false;
                handler.removeCallbacksAndMessages(null);

                // The row is relative to the drawn window, so firstDrawnIndex is added: row 3 with
                // firstDrawnIndex 6 gives section 9.
                touchedIndex = section + firstDrawnIndex;
                if (touchedIndex != lastTouchedIndex) {
                    lastTouchedIndex = touchedIndex;
                    final int sectionPosition = sectionAdapter.getPositionForSection(touchedIndex);

                    // The synthetic CANCEL goes straight to the list's own dispatchTouchEvent,
                    // past the bar. It ends any gesture the list had in progress before
                    // the jump.
                    MotionEvent cancelEvent = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
                            MotionEvent.ACTION_CANCEL, 0, 0, 0);
                    IndexableRecyclerView.super.dispatchTouchEvent(cancelEvent);
                    // The scroll is posted to run on a later pass of the main loop. A
                    // LinearLayoutManager aligns the section's first item with the top; other
                    // managers only scroll it into view.
                    recyclerView.post(new Runnable() {
                        @Override
                        public void run() {
                            if (recyclerView.getLayoutManager() instanceof LinearLayoutManager) {
                                ((LinearLayoutManager) recyclerView.getLayoutManager()).scrollToPositionWithOffset(sectionPosition + getHeaderViewsCount(), 0);
                            } else {
                                recyclerView.getLayoutManager().scrollToPosition(sectionPosition + getHeaderViewsCount());
                            }
                        }
                    });

                } else {
                    // The same section again: only a fresh DOWN repaints, so that the bright bar
                    // and the preview appear.
                    if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                        invalidateIndexBar();
                        invalidatePreview();
                    }
                }
                // An analytics event is recorded for every DOWN or MOVE that lands on a row,
                // including repeated rows.
                MobclickAgent.onEvent(getContext(), "itinerary_select_day");
            } else if (section == -1) {
                // Stepping starts once per excursion: isAutoScrolling blocks new posts while the
                // finger stays above the rows, and touching a row clears it.
                if (!isAutoScrolling) {
                    isAutoScrolling = true;
                    handler.removeCallbacksAndMessages(null);
                    handler.sendEmptyMessage(MSG_SCROLL_DOWN);
                    invalidatePreview();
                }

            } else if (section == -2) {
                if (!isAutoScrolling) {
                    isAutoScrolling = true;
                    handler.removeCallbacksAndMessages(null);
                    handler.sendEmptyMessage(MSG_SCROLL_UP);
                    invalidatePreview();
                }
            } else if (section == -3) {
                LogUtils.error(tag, "handleTouchPoint | unknown section value: " + section);
            }
        }

        // -1: above the items, -2: below the items, -3: no sections
        private int sectionForY(float yPosition) {
            if (sectionNames == null || sectionNames.length == 0) {
                return -3;
            }

            // The padding rows above and below the labels, one itemHeight each, are the zones that
            // trigger stepping.
            if (yPosition < indexBarRect.top + bottomPadding) {
                return -1;
            }

            if (yPosition > indexBarRect.bottom - bottomPadding) {
                return -2;
            }

            // Example: with itemHeight 36 and the bar top at 274, y = 400 gives (400 - 274 - 36) /
            // 36 = 2.5, which truncates to row 2.
            return (int) ((yPosition - indexBarRect.top - bottomPadding) / itemHeight);

        }

        /**
         * Repaints only the bar's area, converted to integer pixel bounds; does nothing before
         * layout.
         */
        private void invalidateIndexBar() {
            if (indexBarRect != null) {
                recyclerView.invalidate(new Rect((int) indexBarRect.left, (int) indexBarRect.top,
                        (int) indexBarRect.right, (int) indexBarRect.bottom));
            }
        }

        private void invalidatePreview() {
            if (previewRect != null) {
                recyclerView.invalidate(new Rect((int) previewRect.left, (int) previewRect.top,
                        (int) previewRect.right, (int) previewRect.bottom));
            }
        }

        private void setParentSize(int width, int height) {
            LogUtils.debug(tag, "setParentSize: width = " + width + ", height = " + height);
            parentWidth = width;
            parentHeight = height;
            updateLayoutValues();
        }

        /**
         * Returns early when there are no sections, leaving the rectangles as they were.
         */
        private void updateLayoutValues() {
            LogUtils.debug(tag, "setValues in | mParentWidth = " + parentWidth + ", mParentHeight = " + parentHeight);
            if (sectionNames == null || sectionNames.length <= 0) {
                return;
            }

            // textHeight is leading minus ascent; ascent is negative, so the result is a positive
            // text height.
            Paint.FontMetrics fm = textPaint.getFontMetrics();
            textHeight = fm.leading - fm.ascent;

            itemHeight = 3 * textHeight;
            bottomPadding = itemHeight;

            // Counts the rows that fit after two rows of padding, subtracts two more, then caps
            // the result at 15. Example: textHeight 12 gives itemHeight 36; with parentHeight 800,
            // (800 - 72) / 36 = 20, which becomes 18 and then 15.
            maxDrawnCount = (int) ((parentHeight - itemHeight * 2) / itemHeight);
            maxDrawnCount -= 2;
            LogUtils.debug(tag, "setValues: mMaxDrawnItemCount = " + maxDrawnCount + ", mItemHeight = " + itemHeight);
            maxDrawnCount = Math.min(maxDrawnCount, 15);

            // The bar is sized to its sections plus two padding rows, is never taller than the
            // drawn maximum, and is centred vertically. For example, 5 sections give 7 × 36 = 252,
            // with the top at (800 - 252) / 2 = 274.
            float sectionIndexBarHeight = (sectionNames.length + 2) * itemHeight;// 两个itemheight做padding
            float maxSectionIndexBarHeight = (maxDrawnCount + 2) * itemHeight;

            /* use the smaller of the two heights to draw the section index bar,
             * so that all of the section letters can be seen */
            if (sectionIndexBarHeight > maxSectionIndexBarHeight) {
                sectionIndexBarHeight = maxSectionIndexBarHeight;
            }

            float sectionIndexTop = (parentHeight - sectionIndexBarHeight) / 2;

            // The track sits trackMargin from the right edge. The bar starts one track width plus
            // the margin further right, with its left edge at parentWidth, which is the fraction-1
            // position.
            float trackLeft = parentWidth - trackMargin - trackWidth;
            float trackRight = parentWidth - trackMargin;
            trackRect = new RectF(trackLeft, sectionIndexTop, trackRight, parentHeight - sectionIndexTop);
            indexBarRect = new RectF(trackLeft + trackRect.width() + trackMargin, sectionIndexTop,
                    trackRight + trackRect.width() + trackMargin, parentHeight - sectionIndexTop);

            // The preview box is centred in the parent. previewTextY puts the baseline half a text
            // height below the box centre, then raises it by an eighth of the text height.
            float previewLeft = (parentWidth - previewWidth) / 2;
            float previewTop = (parentHeight - previewHeight) / 2;
            previewRect = new RectF(previewLeft, previewTop, previewLeft + previewWidth, previewTop + previewHeight);
            Paint.FontMetrics previewFontMetrics = previewTextPaint.getFontMetrics();
            previewTextY = (previewRect.top + previewRect.height() / 2) +
                    ((previewFontMetrics.leading - previewFontMetrics.ascent) / 2) -
                    (((previewFontMetrics.leading - previewFontMetrics.ascent)) / 8);

            this.invalidateIndexBar();
            this.invalidatePreview();
        }

        /**
         * Moves the bar linearly between the track position and the slid-out position; its
         * vertical bounds stay fixed.
         */
        private void setScrollFraction(float fraction) {
            if (indexBarRect != null && trackRect != null) {
                indexBarRect.left = trackRect.left + (fraction * (trackRect.width() + trackMargin));
                indexBarRect.right = trackRect.right + (fraction * (trackRect.width() + trackMargin));
                invalidateIndexBar();
            }
        }

        private boolean isAtEnd() {
            return indexBarRect != null && trackRect != null &&
                    Math.abs(indexBarRect.left - (trackRect.left + trackRect.width() + trackMargin)) < 5;
        }

        private boolean isAtStart() {
            return indexBarRect != null && Math.abs(indexBarRect.left - trackRect.left) < 5;
        }

        private void setSectionAdapter(RecyclerView.Adapter adapter) {
            if (adapter instanceof SectionIndexer) {
                sectionAdapter = (SectionIndexer) adapter;
                loadSections();
            }
        }

        /**
         * Copies the labels. An empty or null array leaves sectionNames null, which disables
         * drawing and makes sectionForY return -3. String.valueOf turns a null entry into the text
         * "null". Subtitles are reloaded from the same adapter each time.
         */
        private void loadSections() {
            String[] sectionStrings = sectionAdapter.getDayLabels();
            sectionNames = null;
            if (sectionStrings != null && sectionStrings.length > 0) {
                sectionNames = new String[sectionStrings.length];
                int i = 0;
                for (String s : sectionStrings) {
                    sectionNames[i] = String.valueOf(s);
                    i++;
                }
            }
            loadSubtitles();
        }

        /**
         * drawIndexBar reads this list at touchedIndex whenever the preview draws, so it needs an
         * entry for every drawn section.
         */
        private void loadSubtitles() {
            sectionSubtitles = sectionAdapter.getLocationNames();
        }

        /**
         * Rejects touches while the bar's left edge is exactly at the slid-out position. Otherwise
         * it accepts any point from trackMargin left of the bar rightwards, within the bar's
         * vertical bounds.
         */
        private boolean isTouchInIndexBar(float touchX, float touchY) {
            return indexBarRect != null && trackRect != null && indexBarRect.left != trackRect.left + indexBarRect.width() + trackMargin &&
                    indexBarRect != null && touchX >= (indexBarRect.left - trackMargin) && touchY >= indexBarRect.top &&
                    touchY <= indexBarRect.top + indexBarRect.height();
        }

    }

}
