package com.jalrarex.chufaba.util;

import com.jalrarex.chufaba.common.view.fresco.BaseSimpleDraweeView;
import com.jalrarex.chufaba.util.image.ImageUtils2;

/**
 * The image helpers under their name in this package: those of ImageUtils2, plus the picture
 * display that takes either a url or a drawable resource.
 */
public class ImageUtil extends ImageUtils2 {

    public static void callIntendForNeedPic(String url, BaseSimpleDraweeView view) {
        displayImage(url, view);
    }

    public static void callIntendForNeedPic(int resId, BaseSimpleDraweeView view) {
        displayResImage(resId, view);
    }
}
