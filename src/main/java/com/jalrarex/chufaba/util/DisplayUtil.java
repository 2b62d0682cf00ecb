/*
 * Caches screen metrics and unit conversions, and turns a ScrollView's content into a bitmap that
 * is compressed, written to a file and optionally registered with the media store. Metrics are
 * read once by init, so it must run after the application context exists; until then the width,
 * height and touch slop stay 0. The capture happens on the calling thread, while compression and
 * file writing run on a new worker thread. Results go back through the caller's Handler: the given
 * what code with a path in obj on success, or an empty message with code 2 on an exception.
 */
package com.jalrarex.chufaba.util;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.util.TypedValue;
import android.view.ViewConfiguration;
import android.widget.ScrollView;
import android.widget.TextView;

import com.jalrarex.chufaba.app.ChufabaApplication;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

public class DisplayUtil {

    // 默认滑动判定像素值
    public static int touchSlop;
    // 屏幕宽度
    private static int screenWidth;
    // 屏幕高度
    private static int screenHeight;

    /**
     * Keyed by the boxed dp value and holding rounded pixel counts; entries are never removed, so
     * there is one per distinct dp value ever requested.
     */
    private static final Map<Float, Integer> dpToPxCache = new HashMap<Float, Integer>();
    /**
     * Keyed by integer sp and holding the pixel text size a TextView produced for it; the first
     * value computed for an sp is reused afterwards.
     */
    private static final SparseArray<Float> spToTextSizeCache = new SparseArray<Float>(20);
    /**
     * Resolved color ints keyed by resource id; shared by all callers regardless of which
     * Resources they pass.
     */
    private static final SparseIntArray colorCache = new SparseIntArray(10);

    /**
     * Each lookup is skipped when its context, resources or metrics are null, so fields it could
     * not read keep their previous values (0 before the first successful call).
     */
    public static void init() {
        if (ChufabaApplication.getContext() != null) {
            Resources r = ChufabaApplication.getContext().getResources();
            if (r != null) {
                DisplayMetrics dm = r.getDisplayMetrics();
                if (dm != null) {
                    screenWidth = dm.widthPixels;
                    screenHeight = dm.heightPixels;
                }
                ViewConfiguration vc = ViewConfiguration.get(ChufabaApplication.getContext());
                if (vc != null) {
                    touchSlop = vc.getScaledTouchSlop();
                }
            }
        }

    }

    public static int getScreenWidth() {
        return screenWidth;
    }

    public static int getScreenHeight() {
        return screenHeight;
    }

    /**
     * The 0.5 added before the int cast rounds positive results to the nearest pixel: at density
     * 1.5, 15 dp gives 22.5 + 0.5 = 23; at density 2.0, 16 dp gives 32.5, which truncates to 32.
     * Zero skips both the cache and the context.
     */
    public static int dpToPx(float dp) {
        int px;
        if (dp == 0) {
            px = 0;
        } else {
            Integer cache = dpToPxCache.get(dp);
            if (cache == null) {
                cache = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, ChufabaApplication.getContext().getResources().getDisplayMetrics()) + 0.5f);
                dpToPxCache.put(dp, cache);
            }
            px = cache;
        }
        return px;
    }

    public static float spToTextSize(int sp) {
        float textSize;
        if (sp == 0) {
            textSize = 0;
        } else {
            Float cache = spToTextSizeCache.get(sp);
            if (cache == null) {
                // A throwaway TextView applies the platform's sp scaling, including the user's
                // font scale, and reports the result in pixels.
                TextView textView = new TextView(ChufabaApplication.getContext());
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
                cache = textView.getTextSize();
                spToTextSizeCache.put(sp, cache);
            }
            textSize = cache;
        }
        return textSize;
    }

    public static int getCachedColor(Resources res, int resId) {
        int color;
        // SparseIntArray.get returns 0 for a missing key, so indexOfKey is what tells a cached
        // color of 0 apart from an absent entry. Once an id is cached, later calls ignore res.
        if (colorCache.indexOfKey(resId) >= 0) {
            color = colorCache.get(resId);
        } else {
            color = res.getColor(resId);
            colorCache.put(resId, color);
        }
        return color;
    }

    /**
     * A new anti-aliased Paint is built per call; textSize is in pixels and the result is the
     * advance width of content in pixels.
     */
    public static float measureTextWidth(String content, float textSize) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(textSize);
        return paint.measureText(content);
    }
    /**
     * Overwritten by every capture call; it holds the height computed by the most recent one.
     */
    static int scrollViewHeight = 0;

    /**
     * Summing the children's heights gives the full scrolled content height rather than the
     * visible height, so draw renders the whole content into the bitmap. A zero width or total
     * height makes createBitmap throw IllegalArgumentException.
     */
    public static Bitmap captureScrollView(ScrollView scrollView) {
        Bitmap bitmap = null;
        scrollViewHeight = 0;
        for (int i = 0; i < scrollView.getChildCount(); i++) {
            scrollViewHeight += scrollView.getChildAt(i).getHeight();
        }
        bitmap = Bitmap.createBitmap(scrollView.getWidth(), scrollViewHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        scrollView.draw(canvas);
        return bitmap;
    }

    public static Bitmap captureScrollViewTrimmed(ScrollView scrollView) {
        Bitmap bitmap = null;
        scrollViewHeight = 0;
        for (int i = 0; i < scrollView.getChildCount(); i++) {
            scrollViewHeight += scrollView.getChildAt(i).getHeight();
        }
        // The bottom 48 dp is cut off: with 2000 px of content at density 3, the bitmap is 2000 −
        // 144 = 1856 px tall, and drawing past that edge is clipped.
        scrollViewHeight = scrollViewHeight - dpToPx(48);
        bitmap = Bitmap.createBitmap(scrollView.getWidth(), scrollViewHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        scrollView.draw(canvas);
        return bitmap;
    }

    /**
     * The view is captured on the calling thread, where it can be drawn. The worker then
     * JPEG-compresses the capture below 512000 bytes, rewrites it as PNG at path, inserts it into
     * MediaStore, and reads that row's _data column. The file path found there is sent with mWhat.
     */
    public static void saveScreenshotToGallery(final ScrollView scrollView, final Handler mHandler, final int mWhat) {
        // The file name is fixed, so each save overwrites the previous screenshot.
        final String path = scrollView.getContext().getExternalFilesDir(Environment.DIRECTORY_DCIM).getPath() + "/chufaba_screenshot.png";
        final Context context = scrollView.getContext();
        final Bitmap bitmap = captureScrollViewTrimmed(scrollView);
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Bitmap sourceBitmap = bitmap;
                ByteArrayOutputStream baos = null;
                FileOutputStream out = null;
                Cursor actualimagecursor = null;

                try {
                    baos = new ByteArrayOutputStream();
                    int options = 100;
                    LogUtils.warn("path>", path);
                    sourceBitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                    // Lowers JPEG quality by 5 on each pass until the output is at most 512000
                    // bytes (500 KB) or quality 0 is reached, starting from 100.
                    while (baos.toByteArray().length > 512000L && options > 0) {    //循环判断如果压缩后图片是否大于500kb,大于继续压缩
                        baos.reset();    //重置baos即清空baos
                        options -= 5;   //每次都减少5
                        sourceBitmap.compress(Bitmap.CompressFormat.JPEG, options, baos);    //这里压缩options%，把压缩后的数据存放到baos中
                    }
                    sourceBitmap.recycle();
                    // The compressed JPEG bytes are decoded back into a bitmap so the PNG below
                    // carries the reduced quality; the byte limit applies to the JPEG data, not to
                    // the PNG file written.
                    Bitmap bitmap = BitmapFactory.decodeByteArray(baos.toByteArray(), 0, baos.toByteArray().length);
                    out = new FileOutputStream(path);
                    if (out != null) {
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                        // insertImage copies the file into the media store and returns a content
                        // URI string; a null result fails in Uri.parse and ends in the catch block
                        // below.
                        String url = MediaStore.Images.Media.insertImage(context.getContentResolver(), path,
                                "chufaba_screenshot.png", null);
                        LogUtils.warn("uri >", url);
                        Uri uri = Uri.parse(url);
                        actualimagecursor = scrollView.getContext().getContentResolver().query(uri, null, null, null, null);
                        // If the inserted row cannot be read, no message at all reaches the
                        // handler.
                        if (actualimagecursor.moveToFirst()) {
                            String img_path = actualimagecursor.getString(actualimagecursor.getColumnIndex("_data"));
                            LogUtils.warn("_data", img_path);
                            // 通知媒体库更新文件夹
                            context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + path)));
                            Message msg = Message.obtain();
                            msg.what = mWhat;
                            msg.obj = img_path;
                            mHandler.sendMessage(msg);
                            sourceBitmap.recycle();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    mHandler.sendEmptyMessage(2);
                } finally {
                    try {
                        if (baos != null) {
                            baos.flush();
                            baos.close();
                        }
                        if (actualimagecursor != null) {
                            actualimagecursor.close();
                        }
                        if (out != null) {
                            out.flush();
                            out.close();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }

    /**
     * This version compresses a bitmap supplied by the caller, with a caller-chosen limit (maxKb
     * 300 means 307200 bytes). It writes the PNG and sends path with mWhat, without touching the
     * media store or recycling the bitmap.
     */
    public static void compressAndSaveBitmap(final Context context, final Bitmap bitmap, final int maxKb, final Handler mHandler, final int mWhat) {
        final String path = context.getExternalFilesDir(Environment.DIRECTORY_DCIM).getPath() + "/chufaba_screenshot.png";
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    int options = 100;
                    LogUtils.warn("path>", path);
                    long maxSize = maxKb * 1024;
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                    // Quality steps 100, 95, …, 0, so there are at most 20 recompressions before
                    // the loop stops whatever the size.
                    while (baos.toByteArray().length > maxSize && options > 0) {    //循环判断如果压缩后图片是否大于maxKb,大于继续压缩
                        baos.reset();    //重置baos即清空baos
                        options -= 5;   //每次都减少5
                        bitmap.compress(Bitmap.CompressFormat.JPEG, options, baos);    //这里压缩options%，把压缩后的数据存放到baos中
                    }
                    Bitmap tempBitmap = BitmapFactory.decodeByteArray(baos.toByteArray(), 0, baos.toByteArray().length);
                    baos.flush();
                    baos.close();

                    FileOutputStream mFileOutputStream = new FileOutputStream(path);
                    if (mFileOutputStream != null) {
                        tempBitmap.compress(Bitmap.CompressFormat.PNG, 100, mFileOutputStream);
                        mFileOutputStream.flush();
                        mFileOutputStream.close();
                        Message msg = Message.obtain();
                        msg.what = mWhat;
                        msg.obj = path;
                        mHandler.sendMessage(msg);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    mHandler.sendEmptyMessage(2);
                }
            }
        }).start();
    }

    /**
     * Same pipeline as saveScreenshotToGallery but with a 409600-byte (400 KB) JPEG limit and no
     * media store step; the handler receives the app-specific file path.
     */
    public static void saveScreenshotToFile(final ScrollView scrollView, final Handler mHandler, final int mWhat) {
        final String path = scrollView.getContext().getExternalFilesDir(Environment.DIRECTORY_DCIM).getPath() + "/chufaba_screenshot.png";
        final Bitmap bitmap = captureScrollViewTrimmed(scrollView);
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Bitmap sourceBitmap = bitmap;
                FileOutputStream mFileOutputStream = null;
                try {
                    int options = 100;
                    LogUtils.warn("path>", path);
                    long maxSize = 409600L;
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    sourceBitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                    while (baos.toByteArray().length > maxSize && options > 0) {    //循环判断如果压缩后图片是否大于400kb,大于继续压缩
                        baos.reset();    //重置baos即清空baos
                        options -= 5;   //每次都减少5
                        sourceBitmap.compress(Bitmap.CompressFormat.JPEG, options, baos);    //这里压缩options%，把压缩后的数据存放到baos中
                    }
                    // The source pixels are no longer needed once the JPEG bytes exist, because
                    // tempBitmap is decoded from those bytes.
                    sourceBitmap.recycle();
                    Bitmap tempBitmap = BitmapFactory.decodeByteArray(baos.toByteArray(), 0, baos.toByteArray().length);
                    baos.flush();
                    baos.close();

                    mFileOutputStream = new FileOutputStream(path);
                    if (mFileOutputStream != null) {
                        tempBitmap.compress(Bitmap.CompressFormat.PNG, 100, mFileOutputStream);
                        Message msg = Message.obtain();
                        msg.what = mWhat;
                        msg.obj = path;
                        mHandler.sendMessage(msg);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    mHandler.sendEmptyMessage(2);
                } finally {
                    try {
                        if (mFileOutputStream != null) {
                            mFileOutputStream.flush();
                            mFileOutputStream.close();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }

    /**
     * Runs synchronously on the calling thread. It inserts the file into MediaStore, then sends
     * the scan broadcast for the _data path the store reports, not for the path passed in. The
     * handler gets an empty mWhat message only when that row is found; failures are printed and
     * send nothing.
     */
    public static void insertImageToMediaStore(Context context, String path, Handler mHandler, int mWhat) {
        Cursor actualimagecursor = null;
        try {
            Uri url = Uri.parse(MediaStore.Images.Media.insertImage(context.getContentResolver(), path,
                    "chufaba_screenshot.png", null));
            actualimagecursor = context.getContentResolver().query(url, null, null, null, null);
            if (actualimagecursor.moveToFirst()) {
                String img_path = actualimagecursor.getString(actualimagecursor.getColumnIndex("_data"));
                // 通知媒体库更新文件夹
                context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + img_path)));

                mHandler.sendEmptyMessage(mWhat);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (actualimagecursor != null) {
                actualimagecursor.close();
            }
        }
    }

    /**
     * The file and its parent directory are announced only if the file exists, but mWhat is sent
     * to the handler either way.
     */
    public static void scanMediaFile(Context context, String photoPath, Handler mHandler, int mWhat) {
        File file = new File(photoPath);
        if (file.exists()) {
            context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + photoPath)));
            // 扫描文件所在目录
            Intent intent = new Intent();
            intent.setAction("ACTION_MEDIA_SCANNER_SCAN_DIR");
            intent.setData(Uri.fromFile(file.getParentFile().getAbsoluteFile()));
            context.sendBroadcast(intent);
        }
        mHandler.sendEmptyMessage(mWhat);
    }
}
