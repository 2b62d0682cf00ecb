/*
 * Draws a bitmap, scaled to cover the drawable's bounds and centered, inside a rounded rectangle,
 * then strokes a one-pixel border in a color resource over the same shape. A BitmapShader paints
 * the bitmap. onBoundsChange recomputes the destination rectangle and the shader matrix each time
 * the bounds change, and draw only uses those results, so the image is placed correctly only after
 * bounds are set. Alpha and the color filter affect only the bitmap paint, not the border.
 */
package com.jalrarex.chufaba.common.drawable;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.app.ChufabaApplication;
import com.jalrarex.chufaba.util.DisplayUtil;

/**
 * 圆角边框的drawable
 */
public class RoundedBitmapDrawable extends Drawable {

	/**
	 * Cached pixel size of 2dp, which create passes as the corner radius; 0 means it has not been
	 * computed yet.
	 */
	private static int defaultBorderWidth;

	private final float radius;
	private final int inset;
	private final int borderWidth;

	private final BitmapShader shader;

	private final RectF bitmapRect;
	private final RectF destRect = new RectF();
	private final RectF borderRect = new RectF();

	private final Paint bitmapPaint;
	private final Paint borderPaint;

	public RoundedBitmapDrawable(Bitmap bitmap, int radius, int inset) {
		borderWidth = 1;
		this.radius = radius;
		this.inset = inset;

		shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP,
				Shader.TileMode.CLAMP);

		// Source area of the bitmap with inset pixels removed on each side; the scale factor below
		// is based on its size.
		bitmapRect = new RectF(inset, inset, bitmap.getWidth() - inset,
				bitmap.getHeight() - inset);

		bitmapPaint = new Paint();
		bitmapPaint.setAntiAlias(true);
		bitmapPaint.setShader(shader);

		borderPaint = new Paint();
		borderPaint.setStyle(Paint.Style.STROKE);
		borderPaint.setAntiAlias(true);
		borderPaint.setStrokeWidth(1f);

		borderPaint.setColor(ChufabaApplication.getContext().getResources().getColor(R.color.black_20));
	}

	public static RoundedBitmapDrawable create(Bitmap bitmap) {
		if (defaultBorderWidth == 0) {
			defaultBorderWidth = DisplayUtil.dpToPx(2.0f);
		}
		return new RoundedBitmapDrawable(bitmap, defaultBorderWidth, 0);
	}

	@Override
	protected void onBoundsChange(Rect bounds) {
		super.onBoundsChange(bounds);

		// Destination area inside the current bounds, shrunk by inset on each side; both draw
		// calls use it.
		destRect.set(inset, inset, bounds.width() - inset, bounds.height()
				- inset);

		borderRect.set(inset + (float) borderWidth, inset + (float) borderWidth,
				bounds.width() - inset - borderWidth, bounds.height() - inset
				- borderWidth);

		// Resize the original bitmap to fit the new bound
		final Matrix shaderMatrix = new Matrix();
		shaderMatrix.mapRect(bitmapRect);

		float scale = 0.0f;
		float dx = 0.0f;
		float dy = 0.0f;
		// Compares aspect ratios by cross-multiplying. If the bitmap is relatively wider, its
		// height is fitted and the sides are cropped; otherwise its width is fitted and the top
		// and bottom are cropped. Example: a 200x100 bitmap in a 100x100 destination gives 200*100
		// > 100*100, so scale = 100/100 = 1 and dx = (100 - 200)*0.5 = -50, which centers the
		// image horizontally.
		if (bitmapRect.width() * destRect.height() > destRect.width()
				* bitmapRect.height()) {
			scale = destRect.height() / bitmapRect.height();
			dx = (destRect.width() - bitmapRect.width() * scale) * 0.5f;
		} else {
			scale = destRect.width() / bitmapRect.width();
			dy = (destRect.height() - bitmapRect.height() * scale) * 0.5f;
		}

		shaderMatrix.setScale(scale, scale);
		// Each offset is rounded to a whole pixel by adding 0.5 and truncating, so dy = 12.6
		// becomes 13.
		shaderMatrix.postTranslate((int) (dx + 0.5f), (int) (dy + 0.5f));
		shader.setLocalMatrix(shaderMatrix);

	}

	@Override
	public void draw(Canvas canvas) {
		// Both passes use destRect, so the border traces the edge of the clipped image.
		canvas.drawRoundRect(destRect, radius, radius, bitmapPaint);
		canvas.drawRoundRect(destRect, radius, radius, borderPaint);
	}

	@Override
	public void setAlpha(int alpha) {
		bitmapPaint.setAlpha(alpha);
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		bitmapPaint.setColorFilter(cf);
	}

	@Override
	public int getOpacity() {
		// Reported as translucent because the rounded corners leave transparent pixels.
		return PixelFormat.TRANSLUCENT;
	}
}
