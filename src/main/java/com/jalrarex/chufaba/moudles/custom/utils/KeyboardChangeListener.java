/*
 * Detects the soft keyboard opening and closing by watching a content view's height through a
 * global-layout listener registered in the constructor. The first non-zero height becomes the
 * closed baseline. Each later layout compares the height with the previous one and, only when it
 * changed, reports shown with the shrink amount, or hidden once the height is back to the
 * baseline. The callback can be set at any time, but changes before it is set are not reported,
 * and destroy unregisters the listener.
 */
package com.jalrarex.chufaba.moudles.custom.utils;

import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.view.ViewTreeObserver;

public class KeyboardChangeListener implements ViewTreeObserver.OnGlobalLayoutListener {

    /**
     * The baseline height is captured on the first non-zero layout and is not updated afterwards.
     */
    private int mOriginHeight;

    private int mPreHeight;

    private static final String TAG = "ListenerHandler";

    private View mContentView;

    private KeyBoardListener mKeyBoardListen;

    public void setKeyBoardListener(KeyBoardListener keyBoardListen) {
        mKeyBoardListen = keyBoardListen;
    }

    public KeyboardChangeListener(Activity contextObj) {
        // A null activity leaves mContentView null and registers nothing, so onGlobalLayout is
        // never called.
        if (null == contextObj) return;
        mContentView = findContentView(contextObj);
        if (null != mContentView) {
            addContentTreeObserver();
        }
    }

    public KeyboardChangeListener(View contentView) {
        if (null == contentView) return;
        mContentView = contentView;
        addContentTreeObserver();
    }

    private View findContentView(Activity contextObj) {
        return contextObj.findViewById(android.R.id.content);
    }

    private void addContentTreeObserver() {
        mContentView.getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    @Override
    public void onGlobalLayout() {

        int currHeight = mContentView.getHeight();
        // Layouts before the view is measured are skipped, so 0 never becomes the baseline.
        if (currHeight == 0) {
            return;
        }
        boolean hasChange = false;
        if (mPreHeight == 0) {
            mPreHeight = currHeight;
            mOriginHeight = currHeight;
        } else {
            if (mPreHeight != currHeight) {
                hasChange = true;
                mPreHeight = currHeight;
            } else {
                hasChange = false;
            }
        }

        if (hasChange) {
            boolean isShow;
            int heightDifference = 0;
            if (mOriginHeight == currHeight) {
                isShow = false;
            } else {
                isShow = true;
                // With an original height of 1800 and a current height of 1000, the listener
                // reports shown with 800.
                heightDifference = mOriginHeight - currHeight;
            }
            if (null != mKeyBoardListen) {
                mKeyBoardListen.onKeyboardChange(isShow,heightDifference);
            }
        }
    }

    public interface KeyBoardListener {
        void onKeyboardChange(boolean isShow, int keyboardHeight);
    }

    public void destroy() {
        // removeOnGlobalLayoutListener exists from API 16, so on older versions the listener stays
        // registered.
        if (mContentView != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            mContentView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        }
    }
}
