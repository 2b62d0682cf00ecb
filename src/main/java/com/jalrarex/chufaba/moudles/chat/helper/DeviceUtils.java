/*
 * Stateless static helpers for API-level checks, camera preview sizes and message id generation,
 * plus a comparator for camera sizes.
 */
package com.jalrarex.chufaba.moudles.chat.helper;

import android.hardware.Camera;
import android.os.Build;

import java.util.Comparator;
import java.util.List;

import org.jivesoftware.smack.packet.Packet;

public class DeviceUtils {
    public static boolean isHoneycombOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }

    public static boolean isJellyBeanOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }

    public static List<Camera.Size> getSupportedPreviewSizes(Camera camera) {
        android.hardware.Camera.Parameters params = camera.getParameters();
        return params.getSupportedPreviewSizes();
    }

    public static String generatePacketId() {
        // Joins the Smack packet counter id with the hex current time minus its first six hex
        // digits. For example, 1,000,000,000,000 ms is "e8d4a51000", which gives "1000".
        return Packet.nextID() + "-" + Long.toHexString(System.currentTimeMillis()).substring(6);
    }

    public static class SizeComparator implements Comparator<Camera.Size> {
        public SizeComparator() {
        }

        @Override
        public int compare(Camera.Size a, Camera.Size b) {
            return this.compareSizes(a, b);
        }

        public int compareSizes(Camera.Size a, Camera.Size b) {
            // Sorts by height ascending, then by width: 640x480 comes before 800x480 because the
            // heights tie and 640 − 800 is negative.
            return a.height != b.height? a.height - b.height:a.width - b.width;
        }
    }
}
