/*
 * Keeps values as files in an "ACache" folder under the app's cache directory, one file per key.
 * get() hands out one shared instance for that folder, and file() maps a key to its file. The put
 * overloads write timed strings, PNG bitmaps or serialized objects, and getAsString reads strings
 * back, checking and stripping the expiry prefix. IO failures are printed and swallowed, so a
 * failed write does nothing visible and a failed read returns null.
 */
package com.jalrarex.chufaba.moudles.custom.utils;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

/**
 * Small file cache in the app's cache folder, one file per key. Strings may carry a lifetime in
 * seconds; an expired string reads as null and its file is deleted. Bitmaps are stored as plain
 * PNG files, so file(key) can be shown directly.
 */
public class ACache {

    /**
     * The folder sits under getCacheDir(), so the system may clear it when storage runs low.
     */
    private static final String CACHE_DIR_NAME = "ACache";
    /**
     * The same charset encodes in put and decodes in getAsString, so the text round-trips
     * unchanged.
     */
    private static final Charset UTF_8 = Charset.forName("UTF-8");
    /**
     * A timed string file starts with "<expiry millis>" and this separator.
     */
    private static final char TIME_SEPARATOR = ' ';

    /**
     * Keyed by the folder's absolute path and touched only inside the synchronized get().
     */
    private static final Map<String, ACache> instances = new HashMap<>();

    private final File cacheDir;

    /**
     * The return value of mkdirs is ignored; file() recreates the folder if it has been removed
     * since.
     */
    private ACache(File cacheDir) {
        this.cacheDir = cacheDir;
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }
    }

    public static synchronized ACache get(Context context) {
        // The application context is used, so the cache keeps no Activity alive.
        File dir = new File(context.getApplicationContext().getCacheDir(), CACHE_DIR_NAME);
        ACache cache = instances.get(dir.getAbsolutePath());
        if (cache == null) {
            cache = new ACache(dir);
            instances.put(dir.getAbsolutePath(), cache);
        }
        return cache;
    }

    /**
     * The file that holds key, whether or not it exists yet.
     */
    public File file(String key) {
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }
        // The file name is the decimal hashCode of the key, which may be negative, as in "-42".
        return new File(cacheDir, String.valueOf(key.hashCode()));
    }

    /**
     * @param saveTime lifetime in seconds
     */
    public void put(String key, String value, int saveTime) {
        // Multiplying by 1000L keeps the product in long, so a large saveTime cannot overflow int.
        // For example, saveTime 60 at now = 1000000 gives expiry 1060000, and the file then holds
        // "1060000 value".
        long expiry = System.currentTimeMillis() + saveTime * 1000L;
        // String.valueOf is needed because long + char would add the two numerically instead of
        // joining them.
        write(file(key), (expiry + String.valueOf(TIME_SEPARATOR) + value).getBytes(UTF_8));
    }

    public String getAsString(String key) {
        File file = file(key);
        if (!file.exists()) {
            return null;
        }
        // read() returns null only when an IOException occurs.
        byte[] data = read(file);
        if (data == null) {
            return null;
        }
        String content = new String(data, UTF_8);
        int split = content.indexOf(TIME_SEPARATOR);
        // The prefix must be at least one character long and all digits. Otherwise the text is
        // treated as having no lifetime.
        if (split > 0 && isNumber(content.substring(0, split))) {
            long expiry = Long.parseLong(content.substring(0, split));
            // The comparison is strict, so a value is still returned at the exact expiry
            // millisecond.
            if (System.currentTimeMillis() > expiry) {
                file.delete();
                return null;
            }
            return content.substring(split + 1);
        }
        // Content with no digit prefix, such as what the Bitmap or Serializable put writes, comes
        // back whole as decoded text.
        return content;
    }

    public void put(String key, Bitmap bitmap) {
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file(key));
            // PNG is lossless, so the quality argument has no effect here.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.flush();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            close(out);
        }
    }

    public void put(String key, Serializable value) {
        ObjectOutputStream out = null;
        try {
            // Every object reachable from value must be Serializable. If one is not, writeObject
            // throws NotSerializableException, an IOException, which is caught below.
            out = new ObjectOutputStream(new FileOutputStream(file(key)));
            out.writeObject(value);
            out.flush();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            close(out);
        }
    }

    /**
     * Character.isDigit accepts any Unicode digit, not only 0-9.
     */
    private static boolean isNumber(String text) {
        if (text.isEmpty()) {
            return false;
        }
        for (int i = 0; i < text.length(); i++) {
            if (!Character.isDigit(text.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    private static void write(File file, byte[] data) {
        FileOutputStream out = null;
        try {
            // Opening without append mode replaces whatever the file held before.
            out = new FileOutputStream(file);
            out.write(data);
            out.flush();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            close(out);
        }
    }

    private static byte[] read(File file) {
        FileInputStream in = null;
        try {
            in = new FileInputStream(file);
            // The buffer is sized from the file's length taken before reading.
            byte[] data = new byte[(int) file.length()];
            int offset = 0;
            // A single read may return fewer bytes than asked for, so the loop continues until the
            // buffer is full or the stream ends.
            while (offset < data.length) {
                int count = in.read(data, offset, data.length - offset);
                if (count < 0) {
                    // On an early end of stream, the unread tail of the buffer stays zero-filled.
                    break;
                }
                offset += count;
            }
            return data;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            close(in);
        }
    }

    /**
     * Accepts null, so callers can close in finally even when the stream was never opened.
     */
    private static void close(java.io.Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
