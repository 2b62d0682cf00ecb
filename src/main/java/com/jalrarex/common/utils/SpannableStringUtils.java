/*
 * Every helper wraps the text in a new SpannableString, attaches span objects through setSpan, and
 * then either shows the result on a TextView or returns it. createSpan turns a type code and value
 * into a span; setSpan is the single place that checks the range and quietly skips a part that
 * does not fit.
 */
package com.jalrarex.common.utils;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.widget.TextView;

/**
 * Styles parts of a text. A part is given by its start and its length. The kinds of style: 1 text
 * size in px, 2 text colour, 3 typeface style (e.g. Typeface.BOLD), 7 a span object of the
 * caller's (e.g. a ClickableSpan).
 */
public class SpannableStringUtils {

    public static final int TYPE_SIZE = 1;
    public static final int TYPE_COLOR = 2;
    public static final int TYPE_STYLE = 3;
    public static final int TYPE_SPAN = 7;

    /**
     * An unknown type code, or TYPE_SPAN with no span object, gives null, which setSpan ignores,
     * so the text shows unstyled.
     */
    private static Object createSpan(int type, int value, Object span) {
        switch (type) {
            case TYPE_SIZE:
                return new AbsoluteSizeSpan(value);
            case TYPE_COLOR:
                return new ForegroundColorSpan(value);
            case TYPE_STYLE:
                return new StyleSpan(value);
            case TYPE_SPAN:
                return span;
            default:
                return null;
        }
    }

    private static void setSpan(SpannableString text, Object span, int start, int length) {
        // The part must lie fully inside the text: in "已选 3 天" (6 chars) start 3, length 1 covers
        // [3, 4) and is styled, while start 5, length 2 would end at 7 and is skipped without
        // error.
        if (span != null && start >= 0 && length > 0 && start + length <= text.length()) {
            text.setSpan(span, start, start + length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    /**
     * Shows the text with one part styled, e.g. (tv, "已选 3 天", TYPE_COLOR, color, 3, 1) colours
     * the "3".
     */
    public static void setText(TextView textView, CharSequence text, int type, int value, int start, int length) {
        SpannableString spannable = new SpannableString(text);
        // createSpan gets no span object here, so TYPE_SPAN styles nothing through either setText.
        setSpan(spannable, createSpan(type, value, null), start, length);
        textView.setText(spannable);
    }

    /**
     * Shows the text with the same style on several parts, starts[i] and lengths[i] giving each.
     */
    public static void setText(TextView textView, CharSequence text, int type, int value, int[] starts, int[] lengths) {
        SpannableString spannable = new SpannableString(text);
        // Parts are paired by index and the loop stops at the shorter array; a fresh span is made
        // for each part because one span object holds only one range in a text.
        for (int i = 0; i < starts.length && i < lengths.length; i++) {
            setSpan(spannable, createSpan(type, value, null), starts[i], lengths[i]);
        }
        textView.setText(spannable);
    }

    public static void setUnderlineSpan(TextView textView, CharSequence text, int start, int length) {
        SpannableString spannable = new SpannableString(text);
        setSpan(spannable, new UnderlineSpan(), start, length);
        textView.setText(spannable);
    }

    public static SpannableString getColorSpannable(CharSequence text, int color, int start, int length) {
        SpannableString spannable = new SpannableString(text);
        setSpan(spannable, new ForegroundColorSpan(color), start, length);
        return spannable;
    }

    public static SpannableString getStyleSpannable(CharSequence text, int style, int start, int length) {
        SpannableString spannable = new SpannableString(text);
        setSpan(spannable, new StyleSpan(style), start, length);
        return spannable;
    }

    public static SpannableString getStyleSpannable(CharSequence text, int style, int[] starts, int[] lengths) {
        SpannableString spannable = new SpannableString(text);
        // Same pairing as in setText: the shorter array bounds the loop, and each part gets its
        // own StyleSpan.
        for (int i = 0; i < starts.length && i < lengths.length; i++) {
            setSpan(spannable, new StyleSpan(style), starts[i], lengths[i]);
        }
        return spannable;
    }

    public static SpannableString getTextSizeSpannable(CharSequence text, int sizePx, int start, int length) {
        SpannableString spannable = new SpannableString(text);
        setSpan(spannable, new AbsoluteSizeSpan(sizePx), start, length);
        return spannable;
    }

    /**
     * Builds a text with several styled parts step by step, then shows it:
     * createSpan(text).setStyle(...).setStyle(...).apply(textView).
     */
    public static class SpannableStyle {
        private SpannableString spannable;

        /**
         * Must be called before setStyle or apply, since both use the text it sets; calling it
         * again starts over and drops earlier styles.
         */
        public SpannableStyle createSpan(CharSequence text) {
            spannable = new SpannableString(text);
            return this;
        }

        public SpannableStyle setStyle(int type, int value, int start, int length) {
            return setStyle(type, value, start, length, null);
        }

        /**
         * A caller span passed to two setStyle calls ends up only on the later range.
         */
        public SpannableStyle setStyle(int type, int value, int start, int length, Object span) {
            setSpan(spannable, SpannableStringUtils.createSpan(type, value, span), start, length);
            return this;
        }

        /**
         * Before createSpan the spannable is null and the TextView is given null text.
         */
        public void apply(TextView textView) {
            textView.setText(spannable);
        }
    }
}
