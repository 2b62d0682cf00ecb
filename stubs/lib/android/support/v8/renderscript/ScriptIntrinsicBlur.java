/*
 * Part of the RenderScript support stand-in (see RenderScript): a Gaussian blur of the input
 * allocation into the output one, done in two passes (rows, then columns) in plain Java. The
 * radius (0 < radius <= 25, default 5) sets sigma = 0.4 * radius + 0.6; edges repeat the border
 * pixel.
 */
package android.support.v8.renderscript;

public class ScriptIntrinsicBlur {

    private float radius = 5f;
    private Allocation input;

    private ScriptIntrinsicBlur() {
    }

    public static ScriptIntrinsicBlur create(RenderScript rs, Element element) {
        return new ScriptIntrinsicBlur();
    }

    public void setRadius(float radius) {
        if (radius <= 0f || radius > 25f) {
            throw new IllegalArgumentException("Radius out of range (0 < r <= 25).");
        }
        this.radius = radius;
    }

    public void setInput(Allocation input) {
        this.input = input;
    }

    public void forEach(Allocation output) {
        int width = input.type.width;
        int height = input.type.height;
        float[] kernel = kernel(radius);
        int[] rows = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                rows[y * width + x] = sample(input.pixels, kernel, y * width, x, width, 1);
            }
        }
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                output.pixels[y * width + x] = sample(rows, kernel, x, y, height, width);
            }
        }
    }

    /** Weighted sum around index pos (0..count-1) of the line starting at base with step step. */
    private static int sample(int[] src, float[] kernel, int base, int pos, int count, int step) {
        int r = kernel.length / 2;
        float a = 0f, red = 0f, green = 0f, blue = 0f;
        for (int k = -r; k <= r; k++) {
            int p = Math.min(count - 1, Math.max(0, pos + k));
            int c = src[base + p * step];
            float w = kernel[k + r];
            a += w * (c >>> 24);
            red += w * ((c >> 16) & 0xff);
            green += w * ((c >> 8) & 0xff);
            blue += w * (c & 0xff);
        }
        return (clamp(a) << 24) | (clamp(red) << 16) | (clamp(green) << 8) | clamp(blue);
    }

    private static int clamp(float v) {
        return Math.min(255, Math.max(0, Math.round(v)));
    }

    private static float[] kernel(float radius) {
        int r = (int) Math.ceil(radius);
        float sigma = 0.4f * radius + 0.6f;
        float[] kernel = new float[2 * r + 1];
        float sum = 0f;
        for (int i = -r; i <= r; i++) {
            float w = (float) Math.exp(-(i * i) / (2f * sigma * sigma));
            kernel[i + r] = w;
            sum += w;
        }
        for (int i = 0; i < kernel.length; i++) {
            kernel[i] /= sum;
        }
        return kernel;
    }

    /** Frees the object; the stand-in holds nothing outside the Java heap. */
    public void destroy() {
    }
}
