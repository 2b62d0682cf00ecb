/*
 * Runs one 60-second countdown per string tag, ticking every second, inside a single shared
 * instance, and forwards each tick to whatever callback is currently registered for that tag.
 * startCountDown builds and starts a timer only when the tag has none stored or its remaining time
 * reads as over. The remaining milliseconds are kept per tag, so isOver can answer at any moment.
 * Callbacks are looked up on every tick, so they can be set before or after starting, and removing
 * one silences the tag without stopping its timer.
 */
package com.jalrarex.chufaba.moudles.custom.utils;

import android.os.CountDownTimer;

import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

public class CountDownTimerUtils {

    private static CountDownTimerUtils mInstance;

    /**
     * Timers per tag; onFinish removes the entry, so a present entry whose remaining time is above
     * 0 is still counting down.
     */
    private final HashMap<String, CountDownTimer> mCountDownTimers = new HashMap<>();

    /**
     * Remaining milliseconds per tag: 60000 right after start, the tick value while running and 0
     * after finish; a missing key means the tag was never started.
     */
    private final ConcurrentHashMap<String, Long> mConcurrentHashMap = new ConcurrentHashMap<>();

    private final HashMap<String, OnCountDownCallBack> mOnCountDownCallBacks = new HashMap<>();

    public interface OnCountDownCallBack {
        void onCountDownCallBack(long millisUntilFinished, String phone);
    }

    public static CountDownTimerUtils getInstance() {
        if (mInstance == null) {
            synchronized (CountDownTimerUtils.class) {
                if (mInstance == null) {
                    mInstance = new CountDownTimerUtils();
                }
            }
        }
        return mInstance;
    }

    private CountDownTimerUtils() {

    }

    public boolean isOver(String tag) {
        Long surplus = mConcurrentHashMap.get(tag);
        return surplus == null || surplus == 0L;
    }

    public void startCountDown(final String tag, final String phone) {
        CountDownTimer countDownTimer = mCountDownTimers.get(tag);
        // A running timer for the tag is left untouched, so calling again within the minute
        // neither restarts it nor adds a second timer.
        if (countDownTimer == null || isOver(tag)) {
            countDownTimer = new CountDownTimer(60 * 1000, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    mConcurrentHashMap.put(tag, millisUntilFinished);
                    OnCountDownCallBack onCountDownCallBack = mOnCountDownCallBacks.get(tag);
                    if (onCountDownCallBack != null) {
                        onCountDownCallBack.onCountDownCallBack(millisUntilFinished, phone);
                    }
                }

                @Override
                public void onFinish() {
                    OnCountDownCallBack onCountDownCallBack = mOnCountDownCallBacks.get(tag);
                    if (onCountDownCallBack != null) {
                        // The finish notification passes 0 and a null phone, unlike ticks, so
                        // callbacks must accept a null second argument.
                        onCountDownCallBack.onCountDownCallBack(0, null);
                    }
                    mConcurrentHashMap.put(tag, 0L);
                    mCountDownTimers.remove(tag);
                }
            };
            // Storing the full 60000 before the first tick makes isOver return false as soon as
            // this call returns.
            mConcurrentHashMap.put(tag, 60 * 1000L);
            countDownTimer.start();
            mCountDownTimers.put(tag, countDownTimer);
        }
    }

    public void setOnCountDownCallBack(String tag, OnCountDownCallBack onCountDownCallBack) {
        if (mOnCountDownCallBacks.get(tag) != onCountDownCallBack) {
            mOnCountDownCallBacks.put(tag, onCountDownCallBack);
        }
    }

    public void removeCallBack(String tag) {
        mOnCountDownCallBacks.remove(tag);
    }
}
