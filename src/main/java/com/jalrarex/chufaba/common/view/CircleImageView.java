/*
 * Image view that draws its picture clipped to a circle with a ring border around it. Every image
 * setter turns its input into a Bitmap and calls setupShader. setupShader builds a BitmapShader,
 * sizes the fill and border radii from the view bounds, and scales the shader with
 * updateShaderMatrix. onDraw then paints two circles around the view centre. The shader is rebuilt
 * when the size or border width changes, while a border color change only updates the paint. The
 * scale type is fixed to center crop, and both constructors set the inherited ratio fields to mode
 * 1 and ratio 1.
 */
package com.jalrarex.chufaba.common.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.jalrarex.chufaba.R;

/**
 * 圆形头像
 */
public class CircleImageView extends RatioBasedImageView {

    private static final ScaleType SCALE_TYPE = ScaleType.CENTER_CROP;
    private static final Bitmap.Config BITMAP_CONFIG = Bitmap.Config.ARGB_8888;

    /**
     * Area the image fills: either the whole view, or the view inset by borderWidth on every side
     * when borderOverlay is set.
     */
    private final RectF contentRect = new RectF();
    /**
     * View bounds taken at the last setup. The border circle is sized from this rect.
     */
    private final RectF viewRect = new RectF();
    private final Matrix shaderMatrix = new Matrix();
    private final Paint fillPaint = new Paint();
    private final Paint borderPaint = new Paint();

    private int borderColor = Color.WHITE;
    private int borderWidth = 0;
    private int bitmapHeight;
    private int bitmapWidth;

    private Bitmap srcBitmap;
    private BitmapShader shader;
    /**
     * Half the shorter side of contentRect.
     */
    private float fillRadius;
    /**
     * The stroke is centred on this radius, and the radius is half the shorter view side less half
     * the border width. So the outer edge of a borderWidth stroke touches the view edge without
     * crossing it.
     */
    private float borderRadius;

    private boolean borderOverlay;
    /**
     * A superclass constructor may call the overridden image setters before this class's field
     * initialisers have run, when the final rects, matrix and paints are still null. While
     * readyToDraw is false, setupShader only sets pendingSetup, and each constructor sets
     * readyToDraw and then reruns the setup.
     */
    private boolean readyToDraw;
    private boolean pendingSetup;

    public CircleImageView(Context context) {
        super(context);
        // Same ratio settings as the styled constructor. This constructor reads no attributes.
        ratioMode = 1;
        ratio = 1;

        readyToDraw = true;
        // Builds the shader from any bitmap that a super call stored earlier. If there is none,
        // nothing happens.
        setupShader();
        pendingSetup = false;
    }

    public CircleImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircleImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // This calls the superclass directly, because the override below only validates its
        // argument and never forwards it.
        super.setScaleType(SCALE_TYPE);
        ratioMode = 1;
        ratio = 1;

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CircleImageView, defStyle, 0);

        borderWidth = a.getDimensionPixelSize(R.styleable.CircleImageView_border_width, 0);
        borderColor = a.getColor(R.styleable.CircleImageView_border_color, Color.WHITE);
        borderOverlay = a.getBoolean(R.styleable.CircleImageView_border_overlay, false);

        a.recycle();

        readyToDraw = true;
        setupShader();

        if (pendingSetup) {
            pendingSetup = false;
        }
    }

    @Override
    public ScaleType getScaleType() {
        return SCALE_TYPE;
    }

    /**
     * Any scale type other than CENTER_CROP throws. CENTER_CROP itself is accepted and ignored.
     */
    @Override
    public void setScaleType(ScaleType scaleType) {
        if (scaleType != SCALE_TYPE) {
            throw new IllegalArgumentException(String.format("ScaleType %s not supported.", scaleType));
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // With no drawable, nothing is painted at all, not even the border.
        if (getDrawable() == null) {
            return;
        }

        // Both circles share the centre point, found with integer division. fillRadius comes from
        // contentRect, and borderRadius comes from viewRect.
        canvas.drawCircle(getWidth() / 2, getHeight() / 2, fillRadius, fillPaint);
        canvas.drawCircle(getWidth() / 2, getHeight() / 2, borderRadius, borderPaint);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldW, int oldH) {
        super.onSizeChanged(w, h, oldW, oldH);
        // The radii and matrix read getWidth and getHeight, so the setup has to be redone whenever
        // the real size changes.
        setupShader();
    }

    public int getBorderColor() {
        return borderColor;
    }

    /**
     * Controls the border color of the vignette
     *
     * @param borderColor the new border color as an ARGB integer. Use 0 for no
     *                    border.
     */
    public void setBorderColor(int borderColor) {
        // An unchanged color returns early. Otherwise only the paint changes, so the shader is not
        // rebuilt.
        if (borderColor == this.borderColor) {
            return;
        }

        this.borderColor = borderColor;
        borderPaint.setColor(this.borderColor);
        invalidate();
    }

    public int getBorderWidth() {
        return borderWidth;
    }

    /**
     * Controls the border width of the vignette
     */
    public void setBorderWidth(int borderWidth) {
        if (borderWidth == this.borderWidth) {
            return;
        }

        this.borderWidth = borderWidth;
        // The width changes both radii and, with overlay, the content inset, so the full setup
        // runs again.
        setupShader();
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        srcBitmap = bm;
        setupShader();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        srcBitmap = drawableToBitmap(drawable);
        setupShader();
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        // setImageResource passes no drawable, so the drawable the superclass has just loaded is
        // read back here.
        srcBitmap = drawableToBitmap(getDrawable());
        setupShader();
    }

    /**
     * A BitmapDrawable returns its own bitmap, a ColorDrawable becomes 1x1, and anything else is
     * drawn at its intrinsic size. Returns null for null input, when memory runs out, or when the
     * drawable has no usable intrinsic size.
     */
    private Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable == null) {
            return null;
        } else if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }

        try {
            Bitmap bitmap;

            if (drawable instanceof ColorDrawable) {
                bitmap = Bitmap.createBitmap(1, 1, BITMAP_CONFIG);
            } else {
                bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), BITMAP_CONFIG);
            }

            Canvas canvas = new Canvas(bitmap);
            // Setting the bounds to the bitmap size makes the drawable fill it. A ColorDrawable
            // therefore becomes one pixel of its color.
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);

            return bitmap;
        } catch (OutOfMemoryError e) {
            return null;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private void setupShader() {
        if (!readyToDraw) {
            pendingSetup = true;
            return;
        }

        // Without a bitmap, the previous shader, radii and matrix stay as they were, and no redraw
        // is requested.
        if (srcBitmap == null) {
            return;
        }

        shader = new BitmapShader(srcBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);

        fillPaint.setAntiAlias(true);
        fillPaint.setShader(shader);

        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setAntiAlias(true);
        borderPaint.setColor(borderColor);
        borderPaint.setStrokeWidth(borderWidth);

        bitmapHeight = srcBitmap.getHeight();
        bitmapWidth = srcBitmap.getWidth();

        viewRect.set(0, 0, getWidth(), getHeight());
        // Example with a 100x100 view and a border of 4: borderRadius is 48, so the stroke covers
        // 46 to 50. Without overlay, fillRadius is 50 and the ring lies over the image's edge.
        // With overlay, contentRect runs from 4 to 96, fillRadius is 46, and the image stops at
        // the ring's inner edge.
        borderRadius = Math.min((viewRect.height() - borderWidth) / 2, (viewRect.width() - borderWidth) / 2);

        if (borderOverlay) {
            contentRect.set(borderWidth, borderWidth, viewRect.width() - borderWidth, viewRect.height() - borderWidth);
        } else {
            contentRect.set(0, 0, viewRect.width(), viewRect.height());
        }
        fillRadius = Math.min(contentRect.height() / 2, contentRect.width() / 2);
        updateShaderMatrix();
        invalidate();
    }

    // 将位图等比例放大或缩小至CircleImageView所能容纳的区域内
    private void updateShaderMatrix() {
        float scale;
        float dx = 0;
        float dy = 0;

        shaderMatrix.set(null);

        // Compares aspect ratios by cross-multiplying instead of dividing. It is true when the
        // bitmap is relatively wider than contentRect. In that case the height is matched and the
        // extra width is split over both sides as a negative dx. Example: a 200x100 bitmap in a
        // 100x100 rect gives a scale of 1 and dx = -50.
        if (bitmapWidth * contentRect.height() > contentRect.width() * bitmapHeight) {
            scale = contentRect.height() / bitmapHeight;
            dx = (contentRect.width() - bitmapWidth * scale) * 0.5f;
        } else {
            scale = contentRect.width() / bitmapWidth;
            dy = (contentRect.height() - bitmapHeight * scale) * 0.5f;
        }

        shaderMatrix.setScale(scale, scale);

        if (borderOverlay) {
            // (int)(dx + 0.5f) truncates toward zero, so 12.6 becomes 13 and -50 becomes -49. With
            // overlay, the shift also adds the border inset so the image starts at contentRect's
            // origin.
            shaderMatrix.postTranslate((int) (dx + 0.5f) + borderWidth, (int) (dy + 0.5f) + borderWidth);
        } else {
            shaderMatrix.postTranslate((int) (dx + 0.5f), (int) (dy + 0.5f));
        }

        // fillPaint already holds this shader. The invalidate call in setupShader redraws with the
        // new matrix.
        shader.setLocalMatrix(shaderMatrix);
    }

}
