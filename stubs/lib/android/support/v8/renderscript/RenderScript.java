/*
 * Stand-in for the RenderScript support library (android.support.v8.renderscript, which Maven
 * Central does not serve). RenderScript itself is not run: this stand-in covers the blur the app
 * uses and does it in plain Java. Allocation holds a bitmap's pixels, ScriptIntrinsicBlur blurs
 * them with a Gaussian of the given radius, copyTo writes them back to a bitmap.
 * This class is only the context object the other classes take.
 */
package android.support.v8.renderscript;

import android.content.Context;

public class RenderScript {

    private RenderScript() {
    }

    public static RenderScript create(Context context) {
        return new RenderScript();
    }

    /** Waits for queued work; the stand-in's work is done when each call returns. */
    public void finish() {
    }

    public void destroy() {
    }
}
