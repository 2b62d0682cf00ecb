/*
 * Static helpers for an Android client: MD5 hex digests, date parsing, formatting and day
 * arithmetic, null-tolerant collection and array checks, regular-expression input validation,
 * soft-keyboard and compound-drawable handling, category-based image selection, title decoration
 * and bitmap cropping. The only shared state is two regular-expression patterns, compiled on first
 * use and cached in static fields. Each date helper builds its own SimpleDateFormat.
 * convertToDotDate, reformatDate and the parse*Day helpers go through parseDate, so unparseable
 * text gives null rather than an exception. compareDates instead lets ParseException reach the
 * caller.
 */
package com.jalrarex.chufaba.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.common.view.fresco.BaseSimpleDraweeView;
import com.jalrarex.chufaba.util.image.ImageUtils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

public class CommonUtils {
    /**
     * Compiled on the first call to isValidEmail and reused afterwards; usernamePattern is cached
     * the same way for isValidUsername.
     */
    private static Pattern emailPattern;
    private static Pattern usernamePattern;

    /**
     * 获取MD5摘要
     */
    public static String md5(String s) {
        // Stays empty when the MD5 algorithm is unavailable, so callers get "" rather than an
        // exception in that case.
        String result = "";
        try {
            // Create MD5 Hash
            MessageDigest digest = MessageDigest.getInstance("MD5");
            // getBytes uses the platform default charset, so the digest of non-ASCII text depends
            // on it; a null s throws NullPointerException.
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();
            // Create Hex String
            StringBuffer hexString = new StringBuffer("");
            for (int i = 0; i < messageDigest.length; i++) {
                // Java bytes are signed; adding 256 maps e.g. -1 to 255, so it prints as "ff"
                // rather than a negative hex value.
                int unsignedInt = messageDigest[i];
                if (unsignedInt < 0) {
                    unsignedInt += 256;
                }
                // Pads single-digit values so every byte adds two characters, e.g. 10 becomes
                // "0a", giving a 32-character result.
                if (unsignedInt < 16) {
                    hexString.append("0");
                }
                hexString.append(Integer.toHexString(unsignedInt));
            }

            result = hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            System.out.println(e);
        }
        return result;

    }

    /**
     * Indexed by Calendar.DAY_OF_WEEK minus one, so index 0 corresponds to Calendar.SUNDAY (value
     * 1) and index 6 to SATURDAY (value 7).
     */
    public static final String[] WEEKDAY_NAMES = {"周日", "周一", "周二", "周三", "周四", "周五", "周六"};

    /**
     * Returns null instead of throwing when the text does not match pattern; creating a formatter
     * per call avoids sharing a SimpleDateFormat, which is not thread-safe.
     */
    public static Date parseDate(String dateStr, String pattern) {
        Date res;
        try {
            SimpleDateFormat dateFormat = new SimpleDateFormat(pattern, Locale.getDefault());
            res = dateFormat.parse(dateStr);
        } catch (ParseException e) {
            res = null;
        }
        return res;
    }

    /**
     * Unlike getNextDay/getPreviousDay, the shift goes through Calendar.DATE, so month and year
     * rollover and time-zone offset changes are handled by the calendar rather than by a fixed
     * millisecond count.
     */
    public static Date addDays(Date date, int days) {
        Date now = new Date();
        Calendar c = new GregorianCalendar();
        c.setTime(date);// 设置参数时间
        c.add(Calendar.DATE, days);// 把日期往后增加days天.正数往后推,负数往前移动
        return c.getTime(); // 这个时间就是日期往后推days天的结果
    }

    public static String formatDate(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        return format.format(date);
    }

    public static String formatDate(Date date, String pattern) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern, Locale.getDefault());
        return simpleDateFormat.format(date);
    }

    /**
     * 将日期字符串转换成点连接格式，如：1992.08.12
     */
    public static String convertToDotDate(String dateStr, String pattern) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy.MM.dd", Locale.getDefault());
        Date date = parseDate(dateStr, pattern);
        // A null from parseDate is passed through as null instead of being formatted.
        return date != null ? dateFormat.format(date) : null;
    }

    /**
     * Parses, then shifts back by a fixed day; a failed parse returns null unchanged, as
     * parseNextDay below does too.
     */
    public static Date parsePreviousDay(String dateStr, String pattern) {
        Date date = parseDate(dateStr, pattern);
        return date != null ? getPreviousDay(date) : null;
    }

    public static Date parseNextDay(String dateStr, String pattern) {
        Date date = parseDate(dateStr, pattern);
        return date != null ? getNextDay(date) : null;
    }

    public static Date getPreviousDay(Date date) {
        // Subtracts exactly 86,400,000 ms (24 × 3600 × 1000, within int range) rather than a
        // calendar day, so the wall-clock time shifts when a daylight-saving change lies in
        // between; getNextDay adds the same amount.
        return new Date(date.getTime() - 24 * 3600 * 1000);
    }

    public static Date getNextDay(Date date) {
        return new Date(date.getTime() + 24 * 3600 * 1000);
    }

    /**
     * 将日期字符串从原格式转换成重新格式
     *
     * @param dateStr     日期字符串
     * @param pattern     字符串当前格式
     * @param new_pattern 新的格式
     */
    public static String reformatDate(String dateStr, String pattern, String new_pattern) {
        // Output uses new_pattern while parsing uses pattern; null comes back when dateStr does
        // not parse.
        SimpleDateFormat dateFormat = new SimpleDateFormat(new_pattern, Locale.getDefault());
        Date date = parseDate(dateStr, pattern);
        return date != null ? dateFormat.format(date) : null;
    }

    public static String getWeekdayName(Date date) {
        if (date == null) {
            return null;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so subtracting one gives indexes 0–6;
        // the clamp keeps a value below 1 from indexing negatively.
        int position = calendar.get(Calendar.DAY_OF_WEEK) - 1;
        if (position < 0) {
            position = 0;
        }
        return WEEKDAY_NAMES[position];
    }

    public static int compareDates(String str1, String str2, String pattern) throws ParseException {
        DateFormat df = new SimpleDateFormat(pattern, Locale.getDefault());
        Date date1 = df.parse(str1);
        Date date2 = df.parse(str2);
        // Returns only the sign of date1 minus date2 as 1, -1 or 0, not the raw difference.
        if (date1.getTime() > date2.getTime()) {
            return 1;
        } else if (date1.getTime() < date2.getTime()) {
            return -1;
        } else {
            return 0;
        }
    }

    public static int daysBetween(Date smdate, Date bdate) {
        // Integer division turns each timestamp into whole days since the epoch in UTC, so the
        // result counts UTC midnights crossed, not elapsed 24-hour spans: smdate at 172,800,000 ms
        // and bdate at 86,399,999 ms give 2 - 0 = 2. It is positive when smdate is later.
        long between_days = (smdate.getTime() / (1000 * 60 * 60 * 24)) - (bdate.getTime() / (1000 * 60 * 60 * 24));
        return (int) between_days;
    }

    public static boolean isCollectionEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    public static boolean isIndexOutOfBounds(int index, Collection<?> collection) {
        // A null or empty collection counts as out of bounds for every index; the short-circuit
        // order keeps size() from being called on null.
        return isCollectionEmpty(collection) || index < 0 || index >= collection.size();
    }

    public static boolean isArrayEmpty(Object[] array) {
        return array == null || array.length == 0;
    }

    /**
     * Takes the last "/"-separated segment and cuts it at the first "!", e.g. "a/b/c.jpg!thumb"
     * gives "c.jpg"; a "!" at position 0 is kept, and a path of only slashes has no tokens, so the
     * input itself is returned.
     */
    public static String extractFileName(String imagePath) {
        String fileName = "";
        if (TextUtils.isEmpty(imagePath)) {
            return fileName;
        }
        StringTokenizer st = new StringTokenizer(imagePath, "/");
        String temFileName = null;
        while (st.hasMoreTokens()) {
            temFileName = st.nextToken();
        }
        if (temFileName != null) {
            int index = temFileName.indexOf("!");
            if (index > 0)
                fileName = temFileName.substring(0, index);
            else
                fileName = temFileName;
        } else {
            fileName = imagePath;
        }

        return fileName;
    }

    public static boolean isValidEmail(String email) {
        boolean result = true;
        // Null or empty input returns false before the pattern is compiled or used.
        if (TextUtils.isEmpty(email)) {
            result = false;
        } else {
            if (emailPattern == null) {
                // Accepts any non-empty text, an "@", then non-empty text, with optional
                // surrounding whitespace; it checks shape only, not domain syntax.
                emailPattern = Pattern.compile("^\\s*?(.+)@(.+?)\\s*$");
            }
            return emailPattern.matcher(email).matches();
        }
        return result;
    }

    public static boolean isValidPhone(String phone) {
        // Requires exactly 11 digits: a leading 1, a second digit from 3 to 9, then nine more; a
        // null phone throws NullPointerException.
        return phone.matches("[1][3456789]\\d{9}");
    }

    public static boolean isValidUsername(String str) {
        boolean result = true;
        if (TextUtils.isEmpty(str)) {
            result = false;
        } else {
            if (usernamePattern == null) {
                // Two to thirty characters, each a digit, ASCII letter, underscore, hyphen or a
                // character in the CJK range U+4E00–U+9FA5.
                usernamePattern = Pattern.compile("[0-9a-zA-Z\\u4e00-\\u9fa5_-]{2,30}");
            }
            return usernamePattern.matcher(str).matches();
        }
        return result;
    }

    public static void focusAndShowKeyboard(Context context, EditText editText) {
        // Focus is requested first so the input method has a focused view to attach to;
        // SHOW_IMPLICIT makes it a soft request the system may decline.
        editText.requestFocus();
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
    }

    public static void hideKeyboard(Context context, EditText editText) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Only the edit text's window token is used, so the keyboard is hidden for that whole
        // window.
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }

    public static boolean isValidCoordinate(double lat, double lon) {
        boolean valid = true;
        // Rejects a latitude or longitude that is exactly 0, treating it as unset, and anything
        // beyond ±90 or ±180; the limits themselves pass, e.g. (90, 180) is valid while (0, 120)
        // is not.
        if (!(lat != 0D && lon != 0D && Math.abs(lat) <= 90D && Math.abs(lon) <= 180D))
            valid = false;
        return valid;
    }

    /**
     * 当前系统sdk版本号是否大于等于指定版本号
     */
    public static boolean isSdkAtLeast(int versionCode) {
        return android.os.Build.VERSION.SDK_INT >= versionCode;
    }

    /**
     * 移除GlobalLayoutListener
     */
    public static void removeGlobalLayoutListener(final View view, final ViewTreeObserver.OnGlobalLayoutListener listener) {
        // removeOnGlobalLayoutListener exists from API 16 (JELLY_BEAN); older devices only have
        // removeGlobalOnLayoutListener.
        if (CommonUtils.isSdkAtLeast(Build.VERSION_CODES.JELLY_BEAN)) {
            view.getViewTreeObserver().removeOnGlobalLayoutListener(listener);
        } else {
            view.getViewTreeObserver().removeGlobalOnLayoutListener(listener);
        }
    }

    private final static String[] RATING_LABELS = new String[]{"很差", "较差", "一般", "好", "超赞"};

    public static String getRatingLabel(int rating) {
        if (rating <= 0) {
            return "暂未评星";
        }
        // Ratings 1–5 map to indexes 0–4, and anything higher is clamped to the last label, e.g. 7
        // gives min(6, 4) = 4; zero or negative already returned the not-yet-rated text above.
        return RATING_LABELS[Math.min(Math.max(rating - 1, 0), RATING_LABELS.length - 1)];
    }

    public static boolean isTouchInsideView(MotionEvent motionEvent, View view) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        // Compares raw screen coordinates with the view's on-screen rectangle; the strict
        // comparisons treat a touch exactly on an edge as outside.
        return motionEvent.getRawX() > location[0] && motionEvent.getRawX() < location[0] + view.getWidth() &&
                motionEvent.getRawY() > location[1] && motionEvent.getRawY() < location[1] + view.getHeight();
    }

    public static void setDrawableLeft(Context context, TextView textView, int drawableResId) {
        if (context == null) {
            return;
        }
        Drawable drawable = context.getResources().getDrawable(drawableResId);
        if (drawable != null) {
            // setCompoundDrawables draws nothing unless bounds are set, so the drawable is sized
            // to its minimum size; passing null for the other slots also clears any drawable
            // already there.
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            textView.setCompoundDrawables(drawable, null, null, null);
        }
    }

    public static void setDrawableRight(Context context, TextView textView, int drawableResId) {
        if (context == null) {
            return;
        }
        Drawable drawable = context.getResources().getDrawable(drawableResId);
        if (drawable != null) {
            // Same as setDrawableLeft but fills only the right slot, clearing the other three.
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            textView.setCompoundDrawables(null, null, drawable, null);
        }
    }

    public static void setDrawableTop(Context context, TextView textView, int drawableResId) {
        if (context == null) {
            return;
        }
        Drawable drawable = context.getResources().getDrawable(drawableResId);
        if (drawable != null) {
            // Same as setDrawableLeft but fills only the top slot, clearing the other three.
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            textView.setCompoundDrawables(null, drawable, null, null);
        }
    }

    public static void clearDrawables(Context context, TextView textView) {
        textView.setCompoundDrawables(null, null, null, null);
    }

    public static void setCategoryBigIcon(ImageView iconImage, String category) {
        // Literal-first equals keeps a null category safe; null and any unrecognised category fall
        // through to the generic "more" icon, as in the three methods below.
        if ("景点".equals(category)) {
            iconImage.setImageResource(R.drawable.location_category_sight_big);
        } else if ("住宿".equals(category)) {
            iconImage.setImageResource(R.drawable.location_category_hotel_big);
        } else if ("美食".equals(category)) {
            iconImage.setImageResource(R.drawable.location_category_food_big);
        } else {
            iconImage.setImageResource(R.drawable.location_category_more_big);
        }
    }

    public static void setCategoryRecImage(BaseSimpleDraweeView imageView, String category) {
        int resId;
        if ("景点".equals(category)) {
            resId = R.drawable.location_category_sight_rec_v2;
        } else if ("住宿".equals(category)) {
            resId = R.drawable.location_category_hotel_rec_v2;
        } else if ("美食".equals(category)) {
            resId = R.drawable.location_category_food_rec_v2;
        } else {
            resId = R.drawable.location_category_more_rec_v2;
        }
        // Goes through ImageUtils.displayResImage because the target is a BaseSimpleDraweeView
        // rather than a plain ImageView.
        ImageUtils.displayResImage(resId, imageView);
    }

    public static void setCategoryGreenIcon(String category, ImageView iconImage) {
        if ("景点".equals(category)) {
            iconImage.setImageResource(R.drawable.location_category_sight_green);
        } else if ("美食".equals(category)) {
            iconImage.setImageResource(R.drawable.location_category_food_green);
        } else if ("住宿".equals(category)) {
            iconImage.setImageResource(R.drawable.location_category_hotel_green);
        } else {
            iconImage.setImageResource(R.drawable.location_category_more_green);
        }
    }

    public static void setCategoryDefaultImage(BaseSimpleDraweeView coverImage, String category) {
        int defaultImageId;
        if ("景点".equals(category)) {
            defaultImageId = R.drawable.location_default_sight;
        } else if ("住宿".equals(category)) {
            defaultImageId = R.drawable.location_default_hotel;
        } else if ("美食".equals(category)) {
            defaultImageId = R.drawable.location_default_food;
        } else {
            defaultImageId = R.drawable.location_default_more;
        }
        ImageUtils.displayResImage(defaultImageId, coverImage);
    }

    public static String decorateTitle(String title) {
        if (!StringUtils2.isBlank(title)) {
            StringBuilder sb = new StringBuilder();
            // Produces "──── · title · ────"; a title that StringUtils2.isBlank rejects yields the
            // empty string.
            sb.append("────").append(" · ")
                    .append(title).append(" · ").append("────");
            return sb.toString();
        } else {
            return "";
        }
    }

    public static String formatCategoryTags(String categoryTag) {
        String tag = "";
        if (!StringUtils2.isBlank(categoryTag)) {
            // Each "、" separator becomes " · ", so "A、B" ends up as "──── · A · B · ────" after
            // decorateTitle.
            tag = categoryTag.replaceAll("、", " · ");
        }
        if (!StringUtils2.isBlank(tag)) {
            tag = decorateTitle(tag);
        }
        return tag;
    }

    public static Bitmap cropBitmap(Bitmap itemBitmap, boolean recycle, int widthRate, int cropRate, int rotate) {
        if (itemBitmap == null) {
            return null;
        }
        // Fraction of the band skipped from its top: with widthRate 400 and cropRate 100 it is
        // 0.75, so only the bottom quarter of the band is kept.
        double percent = (widthRate - cropRate) * 1.d / widthRate;
        int screenWidth = DisplayUtil.getScreenWidth();
        int yOffset;
        int height;
        int bitmapWidth = itemBitmap.getWidth();
        int bitmapHeight = itemBitmap.getHeight();
        // Compares aspect ratios without division: true when width over height exceeds screenWidth
        // / widthRate, and then the band is the whole bitmap height, e.g. a 2000×500 bitmap on a
        // 1000-pixel screen with widthRate 400 gives yOffset 375 and height 125.
        if (bitmapWidth * widthRate > screenWidth * bitmapHeight) {
            yOffset = (int) (percent * bitmapHeight);
            height = bitmapHeight - yOffset;
        } else {
            // Otherwise the band is widthRate screen pixels scaled to bitmap pixels and centred
            // vertically: with a 1000-pixel screen, a 1000×1000 bitmap and rates 400/100,
            // wrapWidth is 400, its top is at 300, yOffset is 300 + 300 = 600 and height is 100.
            double wrapZoom = bitmapWidth * 1.d / screenWidth;
            double wrapWidth = wrapZoom * widthRate;
            double wrapHeight = (bitmapHeight - wrapWidth) / 2.d;
            yOffset = (int) (wrapHeight + percent * wrapWidth);
            height = (int) (wrapWidth * (1 - percent));
        }

        Matrix matrix = new Matrix();
        matrix.setRotate(rotate);
        // Full bitmap width is always kept; rotation is applied to the cropped rows with filtering
        // on.
        Bitmap resultBitmap = Bitmap.createBitmap(itemBitmap, 0, yOffset, itemBitmap.getWidth(), height, matrix, true);
        if (recycle) {
            // createBitmap can return the source itself, so the source is recycled only when a
            // distinct bitmap came back.
            if (itemBitmap != resultBitmap && !itemBitmap.isRecycled()) {
                itemBitmap.recycle();
            }
        }
        return resultBitmap;
    }
}
