/*
 * A text view that counts down once per second from a set time (60 minutes by default), using a
 * Handler tied to the creating thread's Looper. While time remains it shows the remaining time
 * followed by the auto-cancel notice, and it shows the cancelled text at zero. Ticking starts in
 * every constructor, pauses while the view is detached, resumes on reattach, and stops for good
 * once setSuccessText shows a final message.
 */
package com.jalrarex.chufaba.moudles.order.views;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.widget.TextView;

public class NotifyTextView extends TextView {
    private int hours = 0;// 单位为时、分、秒
    private int minutes = 60;

    private int seconds = 0;
    private Handler ticker;
    /**
     * Set when a tick was pending at detach, so that reattaching restarts the chain.
     */
    private boolean resumeOnAttach;

    public NotifyTextView(Context context) {
        super(context);
        startCountdown();
    }

    public NotifyTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        startCountdown();
    }

    public NotifyTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        startCountdown();
    }

    void startCountdown() {
        ticker = new CountdownHandler();
        // The first tick comes one second after construction; the setters below take effect from
        // the next tick, because each tick reads the fields.
        ticker.sendEmptyMessageDelayed(0, 1000L);

    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (resumeOnAttach) {
            resumeOnAttach = false;
            ticker.sendEmptyMessageDelayed(0, 1000L);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // ORed so that a second detach with no pending tick does not clear a resume already
        // recorded.
        resumeOnAttach = resumeOnAttach || ticker.hasMessages(0);
        ticker.removeMessages(0);
        super.onDetachedFromWindow();
    }

    public void setSuccessText(String text) {
        // Clearing the flag as well keeps a later reattach from restarting the countdown over the
        // final text.
        resumeOnAttach = false;
        ticker.removeMessages(0);
        setText(text);
    }

    public int getCountdownHour() {
        return hours;
    }

    public void setCountdownHour(int hours) {
        this.hours = hours;
    }

    public int getCountdownMin() {
        return minutes;
    }

    public void setCountdownMin(int minutes) {
        this.minutes = minutes;
    }

    public int getCountdownSeccend() {
        return seconds;
    }

    public void setCountdownSeccend(int seconds) {
        this.seconds = seconds;
    }

    private class CountdownHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Drops any other queued tick so only one chain runs.
            ticker.removeMessages(0);

            // Borrows downward: 0 h 60 min 0 s becomes 59 min 59 s on the first tick.
            seconds--;
            if (seconds < 0) {
                minutes--;

                if (minutes >= 0) {
                    seconds = 59;
                }
            }

            if (minutes < 0) {
                hours--;

                if (hours >= 0) {
                    minutes = 59;
                }
            }

            // Hour and minute parts at zero are dropped and each part is padded to two digits, so
            // 0 h 5 min 7 s gives "05:07 ".
            String timeText = (hours > 0 ? (hours < 10 ? ("0" + hours) : hours) + ":" : "")
                    + (minutes > 0 ? (minutes < 10 ? ("0" + minutes) : minutes) + ":" : "")
                    + (seconds >= 0 ? (seconds < 10 ? ("0" + seconds) : seconds) + " " : "");

            Object text;

            // Rescheduling stops once all three parts are at or below zero, which ends the
            // countdown.
            if (hours <= 0 && minutes <= 0 && seconds <= 0) {
                // 处理完成
                text = "订单已取消";
            } else {
                text = timeText + "内未支付订单将自动取消";
                ticker.sendEmptyMessageDelayed(0, 1000L);
            }

            setText(String.valueOf(text));
        }
    }

}
