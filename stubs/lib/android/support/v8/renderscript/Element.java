/*
 * Part of the RenderScript support stand-in (see RenderScript): the pixel format of an
 * allocation. Only 8-bit RGBA, the one the app asks for, exists.
 */
package android.support.v8.renderscript;

public class Element {

    private static final Element U8_4 = new Element();

    private Element() {
    }

    public static Element U8_4(RenderScript rs) {
        return U8_4;
    }
}
