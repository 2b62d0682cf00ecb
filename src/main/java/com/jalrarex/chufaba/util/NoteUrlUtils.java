/*
 * Turns a note's UUID string into a short "/notes/" path: the UUID's 16 bytes are Base64-encoded
 * and made URL-safe. A blank id gives an empty string, and an id UUID.fromString rejects is logged
 * and also gives one.
 */
package com.jalrarex.chufaba.util;

import android.util.Base64;

import java.util.UUID;

public class NoteUrlUtils {
    public static String toNotesUrl(String noteId) {

        String urlId = "";
        try {
            if (!StringUtils2.isBlank(noteId)) {
                byte[] bytes = uuidToBytes(UUID.fromString(noteId));
                urlId = Base64.encodeToString(bytes, Base64.DEFAULT);
                // 16 bytes encode to 22 characters plus "==" padding and the newline
                // Base64.DEFAULT appends; removing them leaves 22.
                urlId = urlId.replace("==\n", "");
                // replace "/" with "_" and "+" with "-" for URL security
                urlId = urlId.replace("/", "_").replace("+", "-");
            }
        } catch (Exception e) {
            LogUtils.debug(NoteUrlUtils.class.getName() + "_toNotesUrl", e.toString());
        }

        return !StringUtils2.isBlank(urlId) ? "/notes/" + urlId : urlId;
    }

    public static byte[] uuidToBytes(UUID uuid) {
        long msb = uuid.getMostSignificantBits();
        long lsb = uuid.getLeastSignificantBits();
        byte[] buffer = new byte[16];

        for (int i = 0; i < 8; i++) {
            buffer[i] = (byte) (msb >>> 8 * (7 - i));
        }
        // Here 8 * (7 - i) is negative, and Java uses only the low six bits of a long shift count,
        // so -8 acts as 56 and -64 as 0, writing lsb high byte first just as msb fills bytes 0–7.
        for (int i = 8; i < 16; i++) {
            buffer[i] = (byte) (lsb >>> 8 * (7 - i));
        }

        return buffer;
    }
}
