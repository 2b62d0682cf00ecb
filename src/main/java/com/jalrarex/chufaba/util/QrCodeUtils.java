/*
 * Renders a string as a black-and-white QR code bitmap. The text is encoded as UTF-8 into a bit
 * matrix, the matrix is checked for a non-empty area of dark modules, and each matrix cell is
 * copied to one pixel; a failure at any of these steps yields null.
 */
package com.jalrarex.chufaba.util;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.datamatrix.encoder.SymbolShapeHint;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.EnumMap;

public class QrCodeUtils {
    public static Bitmap createQrCode(String contents, int width, int height) {
        QRCodeWriter writer = new QRCodeWriter();
        BitMatrix matrix = null;

        EnumMap<EncodeHintType, Object> hintMap = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
        hintMap.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        hintMap.put(EncodeHintType.DATA_MATRIX_SHAPE, SymbolShapeHint.FORCE_SQUARE);

        try {
            matrix = writer.encode(
                    contents,
                    BarcodeFormat.QR_CODE,
                    width,
                    height,
                    hintMap);

        } catch (WriterException e) {
            // An encoding failure is only logged; matrix stays null and the method returns null.
            Log.w("QrCodeUtils", "Could not encode QR code", e);
        }

        Bitmap bitmap = null;

        if (matrix != null) {
            int tempWidth = matrix.getWidth();
            int tempHeight = matrix.getHeight();

            if (tempWidth > 0 && tempHeight > 0) {
                // Null when no bit is set; the length checks keep a short array from throwing.
                int[] cornerTopLeft = matrix.getTopLeftOnBit();
                int codeLeftEdge = 0;
                int codeTopEdge = 0;

                if (cornerTopLeft != null) {
                    codeLeftEdge = cornerTopLeft.length >= 1 ? cornerTopLeft[0] : 0;
                    codeTopEdge = cornerTopLeft.length >= 2 ? cornerTopLeft[1] : 0;
                }

                int[] cornerBottomRight = matrix.getBottomRightOnBit();
                int codeRightEdge = 0;
                int codeBottomEdge = 0;

                if (cornerBottomRight != null) {
                    codeRightEdge = cornerBottomRight.length >= 1 ? cornerBottomRight[0] : 0;
                    codeBottomEdge = cornerBottomRight.length >= 2 ? cornerBottomRight[1] : 0;
                }

                // Requires the dark area to span more than one column and more than one row;
                // otherwise no bitmap is built and null is returned.
                if (codeRightEdge > codeLeftEdge && codeBottomEdge > codeTopEdge) {

                    // The bitmap has the matrix's full size, margin included; the corners only
                    // decide whether it is drawn, they do not crop it.
                    bitmap = Bitmap.createBitmap(tempWidth, tempHeight, Bitmap.Config.ARGB_8888);

                    for (int y = 0; y < tempHeight; ++y) {
                        for (int x = 0; x < tempWidth; ++x) {
                            // One setPixel per cell: set bits become black, clear bits white.
                            bitmap.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
                        }
                    }
                }
            }
        }

        return bitmap;
    }
}
