package com.jalrarex.chufaba.util;

import com.jalrarex.chufaba.common.view.fresco.BaseSimpleDraweeView;
import com.jalrarex.chufaba.util.image.ImageUtils;

/**
 * The image helpers under their name in this package: those of ImageUtils, plus the picture
 * display that takes either a url or a drawable resource.
 */
public class ImageUtil extends ImageUtils {

    public static void callIntendForNeedPic(String url, BaseSimpleDraweeView view) {
        displayImage(url, view);
    }

    public static void callIntendForNeedPic(int resId, BaseSimpleDraweeView view) {
        displayResImage(resId, view);
    }
}
