/*
 * Keeps two pieces of process-wide static state: weather results keyed by POI id, and a single
 * blurred bitmap. blurWeatherBitmap replaces the bitmap and posts a message to a main-thread
 * Handler. The Handler hands the bitmap to every callback queued by getBluredBitmap while no
 * bitmap existed, then forgets them. clearAll frees the bitmap and empties the weather map.
 */
package com.jalrarex.chufaba.app;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.jalrarex.chufaba.model.VO.WeatherVO;
import com.jalrarex.chufaba.util.BitmapBlur;
import com.jalrarex.chufaba.util.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WeatherCache {

    private static final String tag = WeatherCache.class.getSimpleName();
    /**
     * Entries stay until clearWeatherInfo or clearAll; has can tell a stored null from a missing
     * key, which get cannot.
     */
    private static final Map<String, WeatherVO> mWeatherCache = new HashMap<String, WeatherVO>();

    public static void put(String poiId, WeatherVO vo) {
        mWeatherCache.put(poiId, vo);
    }

    public static WeatherVO get(String poiId) {
        return mWeatherCache.get(poiId);
    }

    public static boolean has(String poiId) {
        return mWeatherCache.containsKey(poiId);
    }

    public static void clearWeatherInfo() {
        mWeatherCache.clear();
    }

    //下面的代码是模糊位图部分

    private static Bitmap mBluredBitmap;
    private static final List<OnBitmapBluredCallback> mCallbacks = new ArrayList<OnBitmapBluredCallback>();

    /**
     * The old bitmap is recycled before blurring, so anything still drawing it must let it go. If
     * blurring throws, the error is swallowed, mBluredBitmap stays null and queued callbacks keep
     * waiting.
     */
    public static void blurWeatherBitmap(Bitmap bmp, boolean isBackgroundBlack) {
        if (bmp != null) {
            clearBluredBitmap();
            Bitmap bitmap;
            try {
                bitmap = BitmapBlur.getInstance().blur(bmp, isBackgroundBlack);
                mBluredBitmap = bitmap;
                mHandler.sendEmptyMessage(1);
            } catch (Throwable e) {

            }
        }
    }

    /**
     * Answers at once when a bitmap exists; otherwise queues the callback until the next
     * successful blur. A null callback is ignored.
     */
    public static void getBluredBitmap(OnBitmapBluredCallback callback) {
        LogUtils.debug(tag, "getBluredBitmap");
        if (mBluredBitmap != null && callback != null) {
            callback.onBlured(mBluredBitmap);
        } else if (callback != null) {
            mCallbacks.add(callback);
        }
    }

    public static void clearBluredBitmap() {
        LogUtils.debug(tag, "clearBluredBitmap");
        if (mBluredBitmap != null && !mBluredBitmap.isRecycled()) {
            mBluredBitmap.recycle();
            System.gc();
        }
        mBluredBitmap = null;
    }

    public static void clearAll() {
        LogUtils.debug(tag, "clearAll");
        clearBluredBitmap();
        clearWeatherInfo();
    }

    public interface OnBitmapBluredCallback {
        public void onBlured(Bitmap bluredBitmap);
    }

    /**
     * Bound to the main looper, so callbacks run on the UI thread whichever thread called
     * blurWeatherBitmap.
     */
    private static Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            LogUtils.debug(tag, "handleMessage");
            // If the bitmap was cleared between posting and delivery, the callbacks stay queued
            // for the next blur.
            if (mBluredBitmap == null) {
                return;
            }
            for (OnBitmapBluredCallback callback : mCallbacks) {
                if (callback != null) {
                    callback.onBlured(mBluredBitmap);
                }
            }
            mCallbacks.clear();
        }
    };

}
