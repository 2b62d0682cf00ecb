/*
 * Gathers the image helpers used across the app: showing pictures in Fresco drawee views, decoding
 * and shrinking bitmaps from files, and storing pictures in two private app folders
 * ("UploadedImgs" and "UserImage"). A display call turns a url, a path or a bare file name into a
 * Uri through toImageUrl, then displayUriImage sets a controller on the view. When a LoadCallback
 * is given, a second pipeline fetch reports the decoded bitmap on the global executor. Storing
 * goes through copyAsUserImage, which measures the file with isOversized, decodes a sampled
 * bitmap, lowers JPEG quality step by step and turns the picture by its EXIF orientation. The
 * default drawables and the two folder paths are static fields, filled on first use and shared by
 * every caller.
 */
package com.jalrarex.chufaba.util.image;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.text.TextUtils;

import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.RoundingParams;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.app.ChufabaApplication;
import com.jalrarex.chufaba.common.view.fresco.BaseSimpleDraweeView;
import com.jalrarex.chufaba.common.view.photoview.DraweePhotoView;
import com.jalrarex.chufaba.connection.callback.ApiUrls;
import com.jalrarex.chufaba.util.DisplayUtil;
import com.jalrarex.chufaba.util.FileUtils;
import com.jalrarex.chufaba.util.LogUtils;
import com.jalrarex.chufaba.util.StringUtils2;
import com.jalrarex.chufaba.util.ThreadPoolUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;

public class ImageUtils {
    private static final String TAG = ImageUtils.class.getSimpleName();
    /**
     * Filled by the first getDefaultImage call and emptied only by clearDefaultDrawables.
     */
    private static Drawable defaultImageDrawable = null;
    private static Drawable defaultAvatarDrawable;

    /**
     * The first Resources passed decides the cached drawable; each call returns a new copy of it
     * until clearDefaultDrawables runs.
     */
    public static Drawable getDefaultImage(Resources resources) {
        if (defaultImageDrawable == null) {
            defaultImageDrawable = resources.getDrawable(R.drawable.image_default);
        }
        // newDrawable gives each caller its own Drawable sharing the cached constant state, so
        // bounds or alpha set by one view do not change the drawable of another.
        return defaultImageDrawable.getConstantState().newDrawable(resources);
    }

    /**
     * Caches the avatar placeholder in the same way getDefaultImage caches the image placeholder,
     * under its own field.
     */
    public static Drawable getDefaultAvatar(Resources resources){
        if (defaultAvatarDrawable == null){
            defaultAvatarDrawable = resources.getDrawable(R.drawable.user_avatar_default);
        }
        return defaultAvatarDrawable.getConstantState().newDrawable(resources);
    }

    /**
     * 清除默认的图片drawable
     */
    public static void clearDefaultDrawables() {
        // After this, the next getDefault call reloads the drawable from whichever Resources it is
        // given.
        defaultImageDrawable = null;
        defaultAvatarDrawable = null;
    }

    /**
     * Builds a center-crop hierarchy with a 300 ms fade, using a fresh copy of the default image
     * for both the placeholder and the failure image.
     */
    public static com.facebook.drawee.generic.GenericDraweeHierarchy createHierarchy(Resources resources, boolean roundTop, boolean roundBottom) {
        com.facebook.drawee.generic.GenericDraweeHierarchyBuilder builder = new com.facebook.drawee.generic.GenericDraweeHierarchyBuilder(resources).
                setFadeDuration(300).
                setActualImageScaleType(ScalingUtils.ScaleType.CENTER_CROP).
                setPlaceholderImage(getDefaultImage(resources), ScalingUtils.ScaleType.CENTER_CROP).
                setFailureImage(getDefaultImage(resources), ScalingUtils.ScaleType.CENTER_CROP);
        // With neither flag set, no rounding params are set and all corners stay square.
        if (roundTop || roundBottom){
            int radiusTop = roundTop ? DisplayUtil.dpToPx(4.0F) : 0;
            int radiusBottom = roundBottom ? DisplayUtil.dpToPx(4.0F) : 0;
            // The radii run top-left, top-right, bottom-right, bottom-left, so roundTop alone
            // gives (4dp, 4dp, 0, 0) and rounds only the upper corners.
            RoundingParams params = RoundingParams.fromCornersRadii(radiusTop, radiusTop, radiusBottom, radiusBottom);
            builder.setRoundingParams(params);
        }
        return builder.build();
    }

    /**
     * Shows a circular picture: the area outside the circle is painted with the given color
     * resource, there is a 2 dp black_10 border, and the default avatar serves as placeholder and
     * failure image.
     */
    public static com.facebook.drawee.generic.GenericDraweeHierarchy createCoverHierarchy(Resources resources, int roundingColorRes) {
        return new com.facebook.drawee.generic.GenericDraweeHierarchyBuilder(resources).
                setFadeDuration(100).
                setPlaceholderImage(getDefaultAvatar(resources), ScalingUtils.ScaleType.CENTER_CROP).
                setFailureImage(getDefaultAvatar(resources), ScalingUtils.ScaleType.CENTER_CROP).
                setRoundingParams(RoundingParams.asCircle().setOverlayColor(DisplayUtil.getCachedColor(resources, roundingColorRes))
                        .setBorder(DisplayUtil.getCachedColor(resources, R.color.black_10), DisplayUtil.dpToPx(2.0F))).build();
    }

    public static void displayResImage(int resId, BaseSimpleDraweeView destView){
        displayResImage(resId, destView, null, null);
    }

    public static void displayResImage(int resId, BaseSimpleDraweeView destView, LoadCallback callback, Object data){
        // The "res" scheme with the resource id as its path is how Fresco loads a drawable
        // resource, and setPhotoResImage and PhotoViewSubscriber build their Uris the same way.
        Uri uri = new Uri.Builder().scheme("res").
                path(String.valueOf(resId)).
                build();
        displayUriImage(uri, destView, callback, data);
    }

    public static void displayImage(String url, BaseSimpleDraweeView view) {
        displayImage(url, view, null, null);
    }

    public static void displayImage(int resId, BaseSimpleDraweeView view) {
        displayResImage(resId, view);
    }

    /**
     * A blank url shows the bundled default avatar rather than the server placeholder path through
     * toImageUrl.
     */
    public static void displayAvatar(String url, BaseSimpleDraweeView view){
        if (!StringUtils2.isBlank(url)) {
            ImageUtils.displayImage(url, view);
        } else {
            ImageUtils.displayResImage(R.drawable.user_avatar_default, view);
        }
    }

    public static void displayImage(String url, BaseSimpleDraweeView view, LoadCallback callback, Object data) {
        // A null view is ignored here. displayUriImage and displayImageResized, when called
        // directly, use the view without this check.
        if (view != null) {
            String imageUrl = toImageUrl(url, false);
            Uri imageUri = Uri.parse(imageUrl);
            displayUriImage(imageUri, view, callback, data);
        }
    }

    /**
     * Picks how a string is loaded. An absolute path becomes a file url. A url on the photo host
     * gets its size suffix set. Urls with other known schemes pass unchanged. Anything else is
     * taken as a file name: it is loaded from the user image folder when that file exists,
     * otherwise from the server under ApiUrls.imageHost with a size suffix. A null url is treated
     * as empty and so reaches the last branch.
     */
    public static String toImageUrl(String url, boolean small) {
        if (url == null) {
            url = "";
        }
        if (url.startsWith("/")) {
            url = "file://" + url.replace("%", "%25");
        } else if (url.startsWith("http://img.photos.example/") || url.startsWith("https://img.photos.example/")) {
            // Urls on this photo host keep their host and path but have any size suffix replaced
            // by the one for the requested size.
            url = appendSizeSuffix(url, small);
        } else if (url.startsWith("http://") || url.startsWith("https://") || url.startsWith("file://")
                || url.startsWith("asset://") || url.startsWith("content://") || url.startsWith("res://")) {
            //ignore
        } else {
            String filePath = UserImage.getUserImageDir() + url;
            File f = new File(filePath);
            // The isDirectory test matters for an empty name, where filePath is the user image
            // folder itself, so such a name is sent to the server branch.
            if (f.exists() && !f.isDirectory()) {
                //local
                url = "file://" + filePath;
            } else {
                //from server
                url = ApiUrls.imageHost + url;
                url = appendSizeSuffix(url, small);
            }
        }
        return url;
    }

    /**
     * Cuts the url at its first '!' and appends "!375" for small or "!600" otherwise. For example,
     * "a.jpg!375" with small false becomes "a.jpg!600", and "a.jpg" with small true becomes
     * "a.jpg!375". An empty or null url is returned as it is.
     */
    private static String appendSizeSuffix(String url, boolean small) {
        String finalUrl = url;
        if (!TextUtils.isEmpty(url)) {
            StringBuilder sb;
            int pos = url.indexOf('!');
            if (pos != -1) {
                String strWithoutSuffix = url.substring(0, pos);
                sb = new StringBuilder(strWithoutSuffix);
            } else {
                sb = new StringBuilder(url);
            }
            if (small) {
                sb.append("!375");
            } else {
                sb.append("!600");
            }
            finalUrl = sb.toString();
        }
        return finalUrl;
    }

    /**
     * Both methods run on the global executor thread that the pipeline subscription uses, not on
     * the UI thread. data is the object given at the start of the load, or null if it was
     * collected.
     */
    public interface LoadCallback {
        void onSuccess(Object data, Bitmap bitmap);
        void onFail(Object data);
    }

    /**
     * Holds the callback and its data only weakly, so a callback nothing else refers to can be
     * collected before the load ends and then nothing is reported. downloadImage adds strong
     * fields for this reason.
     */
    private static class CallbackSubscriber extends com.facebook.imagepipeline.datasource.BaseBitmapDataSubscriber {
        private final WeakReference<LoadCallback> listenerRef;
        private final WeakReference<Object> dataRef;
        private String sourceUrl;

        private CallbackSubscriber(LoadCallback listener, Object data, String sourceUrl) {
            this.listenerRef = new WeakReference<>(listener);
            this.dataRef = new WeakReference<>(data);
            this.sourceUrl = sourceUrl;
        }

        @Override
        protected void onNewResultImpl(Bitmap bitmap) {
            LoadCallback listener = listenerRef.get();
            // Clearing the references makes the callback fire at most once per subscriber.
            listenerRef.clear();
            if (listener != null) {
                Object data = null;
                data = dataRef.get();
                dataRef.clear();
                listener.onSuccess(data, bitmap);
            }
        }

        @Override
        protected void onFailureImpl(com.facebook.datasource.DataSource<com.facebook.common.references.CloseableReference<com.facebook.imagepipeline.image.CloseableImage>> dataSource) {
            LoadCallback listener = listenerRef.get();
            listenerRef.clear();
            if (listener != null) {
                Object data = null;
                data = dataRef.get();
                dataRef.clear();
                listener.onFail(data);
            }
        }
    }

    /**
     * Once the bitmap is decoded, passes its pixel size to the DraweePhotoView so the view can
     * size its zoom area. On failure, the view is switched to the default image and that image is
     * fetched again to report its size.
     */
    private static class PhotoViewSubscriber extends com.facebook.imagepipeline.datasource.BaseBitmapDataSubscriber {
        private final WeakReference<DraweePhotoView> view;
        private final boolean adjustBounds;
        private final String sourceTag;

        public PhotoViewSubscriber(DraweePhotoView view, boolean adjustBounds, String sourceTag) {
            this.view = new WeakReference<>(view);
            this.adjustBounds = adjustBounds;
            this.sourceTag = sourceTag;
        }

        @Override
        protected void onNewResultImpl(Bitmap bitmap) {
            if (bitmap != null) {
                // Logs the decoded size in MiB as rowBytes times height over 1024*1024. For
                // example, a 1000x1000 ARGB_8888 bitmap has 4000 row bytes and logs about 3.81.
                LogUtils.error("" + sourceTag, "" + bitmap.getRowBytes() * bitmap.getHeight() / (1024F * 1024F));
                DraweePhotoView view = this.view.get();
                this.view.clear();
                if (view != null) {
                    view.updateImageSize(bitmap.getWidth(), bitmap.getHeight(), adjustBounds);
                }
            }
        }

        @Override
        protected void onFailureImpl(com.facebook.datasource.DataSource<com.facebook.common.references.CloseableReference<com.facebook.imagepipeline.image.CloseableImage>> dataSource) {
            LogUtils.error("InnerBaseBitmapDataSubscriber", "onFailureImpl: " + sourceTag);
            final DraweePhotoView photoView = view.get();
            view.clear();
            if (photoView != null) {
                // The subscriber runs on the executor, so the view change is posted to the view's
                // own thread.
                photoView.post(new Runnable() {
                    @Override
                    public void run() {
                        Uri uri = new Uri.Builder().scheme("res").
                                path(String.valueOf(R.drawable.image_default)).
                                build();
                        photoView.setImageURI(uri);
                        ImageRequest request = ImageRequestBuilder.newBuilderWithSource(uri).build();
                        com.facebook.datasource.DataSource<com.facebook.common.references.CloseableReference<com.facebook.imagepipeline.image.CloseableImage>> dataSource =
                                com.facebook.drawee.backends.pipeline.Fresco.getImagePipeline().fetchDecodedImage(request, (Object) null);
                        // The fallback subscriber passes adjustBounds as false, so the default
                        // image never changes the view's bounds.
                        PhotoViewSubscriber subscriber = new PhotoViewSubscriber(photoView, false, uri + "") {
                            @Override
                            protected void onFailureImpl(com.facebook.datasource.DataSource<com.facebook.common.references.CloseableReference<com.facebook.imagepipeline.image.CloseableImage>> dataSource) {
                                //ignore fail again to prevent infinite loop
                            }
                        };
                        dataSource.subscribe(subscriber, ThreadPoolUtils.getGlobalExecutor());
                    }
                });
            }
        }
    }

    /**
     * The view's request turns the picture by EXIF orientation. The separate fetch for the
     * callback is built without that option, and its bitmap is decoded apart from the one the view
     * shows. setOldController lets Fresco reuse the view's current controller.
     */
    public static void displayUriImage(Uri uri, BaseSimpleDraweeView destView, LoadCallback callback, Object data) {
        ImageRequest request = ImageRequestBuilder.newBuilderWithSource(uri).setAutoRotateEnabled(true).build();
        destView.setController(com.facebook.drawee.backends.pipeline.Fresco.newDraweeControllerBuilder()
                .setOldController(destView.getController())
                .setImageRequest(request)
                .setCallerContext((Object) null)
                .setControllerListener(new LoggingControllerListener(uri.toString())).build());
        if (callback != null) {
            com.facebook.drawee.backends.pipeline.Fresco.getImagePipeline()
                    .fetchDecodedImage(ImageRequestBuilder.newBuilderWithSource(uri).build(), (Object) null)
                    .subscribe(new CallbackSubscriber(callback, data, uri.toString()), ThreadPoolUtils.getGlobalExecutor());
        }
    }


    /**
     * Logs only failures, with the url it was built for. Every other event keeps the base class's
     * empty handling.
     */
    private static class LoggingControllerListener extends com.facebook.drawee.controller.BaseControllerListener<com.facebook.imagepipeline.image.ImageInfo> {
        private String url;

        public LoggingControllerListener(String url) {
            this.url = url;
        }

        @Override
        public void onFailure(String id, Throwable throwable) {
            LogUtils.error("BaseControllerListenerWrapper", url + ", onFailure: " + throwable);
        }
    }

    public static void displayImageResized(String url, BaseSimpleDraweeView destView, int width, int height, LoadCallback callback, Object data) {
        // Only when both sides are positive does the pipeline downsample to about width by height.
        // Otherwise the full-size displayImage path is used. The callback fetch is not resized in
        // either case.
        if (width > 0 && height > 0) {
            Uri uri = Uri.parse(toImageUrl(url, false));
            ImageRequest request = ImageRequestBuilder.newBuilderWithSource(uri).setAutoRotateEnabled(true)
                    .setResizeOptions(new com.facebook.imagepipeline.common.ResizeOptions(width, height))
                    .build();
            destView.setController(com.facebook.drawee.backends.pipeline.Fresco.newDraweeControllerBuilder()
                    .setOldController(destView.getController())
                    .setImageRequest(request)
                    .setCallerContext((Object) null)
                    .setControllerListener(new LoggingControllerListener(uri.toString())).build());
            if (callback != null) {
                com.facebook.drawee.backends.pipeline.Fresco.getImagePipeline()
                        .fetchDecodedImage(ImageRequestBuilder.newBuilderWithSource(uri).build(), (Object) null)
                        .subscribe(new CallbackSubscriber(callback, data, uri.toString()), ThreadPoolUtils.getGlobalExecutor());
            }
        } else {
            displayImage(url, destView, callback, data);
        }
    }

    /**
     * fileName travels as the load's data and becomes the name under the user image folder. A file
     * already stored under that name is kept, and a failed download is ignored.
     */
    public static void downloadAndSaveImage(String url, String fileName) {
        ImageUtils.downloadImage(url, new LoadCallback() {
            @Override
            public void onSuccess(Object data, Bitmap bitmap) {
                if (data != null) {
                    ImageUtils.UserImage.saveUserImage(bitmap, data.toString(), false);
                }
            }

            @Override
            public void onFail(Object data) {

            }
        }, fileName);
    }

    public static void downloadImage(String url, final LoadCallback callback, final Object data) {
        // The small flag makes server pictures load with the "!375" suffix.
        url = toImageUrl(url, true);
        com.facebook.drawee.backends.pipeline.Fresco.getImagePipeline()
                .fetchDecodedImage(ImageRequestBuilder.newBuilderWithSource(Uri.parse(url)).build(), (Object) null)
                .subscribe(new CallbackSubscriber(callback, data, url) {
                    // Strong references keep the callback and its data alive while the load is pending.
                    private final LoadCallback heldCallback = callback;
                    private final Object heldData = data;
                }, ThreadPoolUtils.getGlobalExecutor());
    }

    public static void setPhotoImage(String url, DraweePhotoView photoView) {
        setPhotoImage(url, photoView, false);
    }

    /**
     * The url is resolved at the small size. The view shows it through setImageURI, while a
     * separate fetch decodes it only to report its size through PhotoViewSubscriber.
     */
    public static void setPhotoImage(String url, final DraweePhotoView photoView, boolean adjustBounds) {
        String imageUrl = toImageUrl(url, true);
        Uri uri = Uri.parse(imageUrl);
        photoView.setImageURI(uri);
        ImageRequest request = ImageRequestBuilder.newBuilderWithSource(uri).build();
        com.facebook.drawee.backends.pipeline.Fresco.getImagePipeline()
                .fetchDecodedImage(request, (Object) null)
                .subscribe(new PhotoViewSubscriber(photoView, adjustBounds, url), ThreadPoolUtils.getGlobalExecutor());
    }

    /**
     * Same pattern as setPhotoImage for a drawable resource, always without adjusting bounds.
     */
    public static void setPhotoResImage(int resId, DraweePhotoView photoView){
        Uri uri = new Uri.Builder().scheme("res").
                path(String.valueOf(resId)).
                build();
        photoView.setImageURI(uri);
        ImageRequest request = ImageRequestBuilder.newBuilderWithSource(uri).build();
        com.facebook.drawee.backends.pipeline.Fresco.getImagePipeline()
                .fetchDecodedImage(request, (Object) null)
                .subscribe(new PhotoViewSubscriber(photoView, false, resId + ""), ThreadPoolUtils.getGlobalExecutor());
    }

    /**
     * 判断文件是否超过指定大小
     *
     * @param path
     * @param maxWidth
     * @param maxHeight
     * @return 超过返回true
     */
    private static boolean isOversized(String path, int maxWidth, int maxHeight) {

        // Decoding with inJustDecodeBounds reads only the header. If the file cannot be decoded,
        // the sizes stay -1, so the result is false and the file counts as not oversized.
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, opts);
        int height = opts.outHeight;
        int width = opts.outWidth;
        LogUtils.debug("TAG", "width:" + width + "\theight:" + height);
        return width > maxWidth || height > maxHeight;
    }


    /**
     * 作为用户图片复制入内置空间。临时图片复制
     *
     * @param fromFile
     * @param toFileName
     * @return 复制是否成功
     */
    public static boolean copyAsUserImage(String fromFile, String toFileName) {
        // Writes into the upload folder, not the user image folder. A picture wider or taller than
        // 1600 is re-encoded as JPEG at quality 50 from a downsampled decode, and any other file
        // is copied byte for byte.
        LogUtils.debug(TAG, "copyAsUserImage");
        if (StringUtils2.isBlank(fromFile) || StringUtils2.isBlank(toFileName))
            return false;

        //判断文件是否过大，若过大进行压缩保存
        if (isOversized(fromFile, 1600, 1600)) {
            FileOutputStream outStream = null;
            Bitmap sourcBitmap = null;
            try {
                // The sample size is a power of two chosen by the longer side, so a 4000x3000
                // photo decodes at 1000x750.
                sourcBitmap = decodeSampledBitmap(fromFile, 1600, 1600);
                if (sourcBitmap == null) {
                    return false;
                }
                outStream = new FileOutputStream(getUploadDir() + toFileName);
                sourcBitmap.compress(Bitmap.CompressFormat.JPEG, 50, outStream);
                outStream.flush();
                return true;
            } catch (IOException e) {
                LogUtils.warn(TAG, "copyAsUserImage | IOException: " + e.getMessage());
                return false;
            } finally {
                if (outStream != null) {
                    try {
                        outStream.close();
                    } catch (IOException e) {
                    }
                }
                if (sourcBitmap != null) {
                    sourcBitmap.recycle();
                }
            }
        } else {
            //直接复制文件
            return FileUtils.copyFile(fromFile, getUploadDir() + toFileName);
        }
    }

    /**
     * 保存bitmap到文件
     *
     * @param bitmap
     * @param fileName
     */
    public static String saveBitmapToFile(Bitmap bitmap, String fileName, boolean isRecycle) {
        LogUtils.debug(TAG, "saveBitmapToFile");
        // Returns null for a null or recycled bitmap, for a blank name, or on an IOException.
        // Otherwise it returns the path written.
        if (bitmap == null || bitmap.isRecycled()
                || StringUtils2.isBlank(fileName))
            return null;
        FileOutputStream outStream = null;
        try {
            outStream = new FileOutputStream(fileName);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outStream);
            outStream.flush();
            // The bitmap is recycled only after a successful write, so on failure the caller still
            // owns it.
            if (isRecycle)
                bitmap.recycle();
            return fileName;
        } catch (IOException e) {
            LogUtils.error(TAG, "saveBitmapToFile | IOException: " + e.getMessage());
            return null;
        } finally {
            if (outStream != null) {
                try {
                    outStream.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * 将一张图片按比例解析成一张指定大小的图片，宽高都指定时根据较长边
     *
     * @param savePath 存储文件名
     */
    public static Bitmap decodeSampledBitmap(String savePath, int width, int height) {
        // Null when the path is blank, the file is missing, or neither bound is positive.
        if (StringUtils2.isBlank(savePath) || (width <= 0 && height <= 0))
            return null;
        File saveFile = new File(savePath);
        if (!saveFile.exists())
            return null;
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(savePath, opts);
        int realH = opts.outHeight;
        int realW = opts.outWidth;
        // The bound compared is chosen next. With both bounds given, a landscape or square picture
        // compares its width with width, and a portrait picture compares its height with height.
        // With only width given, the width is compared. With only height given, the product is not
        // positive and the height is compared.
        int totalPixels = width * height;
        if (totalPixels <= 0) {
            //只指定了一边时按指定的边计算
            if (width > 0) {
                height = width;
                realH = realW;
            }
        } else if (realH <= realW) {
            //使用最长的一边进行设置
            height = width;
            realH = realW;
        }
        int desHeight = height;
        int sampleSize = 1;
        // The sample doubles until the chosen side divided by it is no more than the target. For a
        // side of 4000 and a target of 1600: 4000 gives 2, 2000 gives 4, and 1000 fits, so the
        // sample is 4.
        if (desHeight < realH) {
            while (realH / (sampleSize) > desHeight)
                sampleSize *= 2;
        }
        opts.inSampleSize = sampleSize;
        opts.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(savePath, opts);
    }

    /**
     * Null for a blank path, a width that is not positive, or a missing file.
     */
    public static Bitmap decodeBitmapByWidth(String path, int desWidth) {
        if (StringUtils2.isBlank(path) || desWidth <= 0)
            return null;
        File saveFile = new File(path);
        if (!saveFile.exists())
            return null;
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, opts);
        int realH = opts.outHeight;
        int realW = opts.outWidth;
        // The target height keeps the aspect ratio. For 2000x1500 with desWidth 280, desHeight is
        // 210.
        int desHeight = (int) ((float) desWidth / realW * realH);
        int sampleSize = 1;
        if (realH > desHeight || realW > desWidth) {
            // Halving both sides first keeps the decode at least about twice the target. For
            // 2000x1500 at 280: 750 and 1000 beat 210 and 280, giving 2. 375 and 500 still beat
            // them, giving 4. 187 does not, so the decode is 500x375.
            int heightRatio = realH / 2;
            int widthRatio = realW / 2;
            while (heightRatio / (sampleSize) > desHeight
                    && widthRatio / (sampleSize) > desWidth)
                sampleSize *= 2;
        }
        opts.inSampleSize = sampleSize;
        opts.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, opts);
    }

    /**
     * 大于指定kb以上的图片就压缩，否则原样返回
     *
     * @param orignBitmap
     * @param kb
     * @param isRecycle
     * @return
     */
    public static Bitmap compressBitmap(Bitmap orignBitmap, final int kb,
                                        boolean isRecycle) {
        // Null for a null bitmap or one with no pixels.
        if (orignBitmap == null || orignBitmap.getWidth() <= 0
                || orignBitmap.getHeight() <= 0)
            return null;
        int rowBytes = orignBitmap.getRowBytes();
        int height = orignBitmap.getHeight();
        // KiB of pixel memory. For 1000x1000 ARGB_8888 this is 4000*1000/1024, which is 3906.
        int imgSize = (rowBytes * height) / 1024;
        if (imgSize > kb) {
            // Scaling both sides by the square root scales the area by kb/imgSize. With kb 1000,
            // the ratio is about 0.506, giving 506x506 and about 1000 KiB.
            float scaleRatio = (float) Math.sqrt((double) kb / imgSize);
            int destWidth = (int) (orignBitmap.getWidth() * scaleRatio);
            int destHeight = (int) (orignBitmap.getHeight() * scaleRatio);
            Bitmap destBitmap = Bitmap.createScaledBitmap(orignBitmap,
                    destWidth, destHeight, true);
            // The source is recycled only when asked and only when scaling produced a new bitmap,
            // so the returned bitmap is never recycled here.
            if (isRecycle && destBitmap != orignBitmap) {
                if (!orignBitmap.isRecycled())
                    orignBitmap.recycle();
            }
            return destBitmap;
        } else {
            return orignBitmap;
        }
    }

    /**
     * 按280的宽度解析图片
     *
     * @param path
     * @return
     */
    public static Bitmap decodeBitmap(String path) {
        // Decodes at a target width of 280 through the width-based sampling of
        // decodeBitmapByWidth.
        return decodeBitmapByWidth(path, 280);
    }

    /**
     * 按指定宽度解析图片并根据Exif信息旋转，失败返回null
     *
     * @param path
     * @param preferWidth
     * @return
     */
    public static Bitmap decodeBitmapWithRotation(String path, int preferWidth) {
        // Null when the width is not positive or the decode fails. Otherwise the bitmap is turned
        // by the file's EXIF orientation.
        if (preferWidth <= 0)
            return null;
        Bitmap orgBitmap = decodeBitmapByWidth(path, preferWidth);
        if (orgBitmap != null)
            return rotateByExif(orgBitmap, path);
        else
            return null;
    }

    /**
     * 根据Exif信息旋转图片
     *
     * @param orgBitmap
     * @param path
     * @return
     */
    public static Bitmap rotateByExif(Bitmap orgBitmap, String path) {
        // Only the 90, 180 and 270 orientations change the bitmap. The flip, transpose and
        // transverse values are left as they are, and an EXIF read error returns the input
        // untouched.
        try {
            // 读取拍照图片的旋转角度
            ExifInterface orient = new ExifInterface(path);
            int res = orient.getAttributeInt(
                    ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            switch (res) {
                case ExifInterface.ORIENTATION_NORMAL:
                    // No matrix will be used, can return original.
                    break;
                case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                    break;
                case ExifInterface.ORIENTATION_ROTATE_90:
                    // rotateBitmap recycles the input when it returns a new bitmap, so after a
                    // rotation only the returned bitmap is valid.
                    orgBitmap = rotateBitmap(orgBitmap, 90);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    orgBitmap = rotateBitmap(orgBitmap, 180);
                    break;
                case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                    break;
                case ExifInterface.ORIENTATION_TRANSPOSE:
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    orgBitmap = rotateBitmap(orgBitmap, 270);
                    break;
                case ExifInterface.ORIENTATION_TRANSVERSE:
                    break;
            }
        } catch (IOException e) {

        }
        return orgBitmap;
    }

    private static Bitmap rotateBitmap(Bitmap orgBitmap, float angle) {
        if (orgBitmap == null) return null;
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        Bitmap destBitmap = null;
        try {
            // With filter true, the matrix output is smoothed. A turn of 90 or 270 swaps width and
            // height.
            destBitmap = Bitmap.createBitmap(orgBitmap, 0, 0,
                    orgBitmap.getWidth(), orgBitmap.getHeight(), matrix,
                    true);
            if (destBitmap != orgBitmap && !orgBitmap.isRecycled())
                orgBitmap.recycle();
        } catch (OutOfMemoryError e) {
            destBitmap = null;
        }
        return destBitmap;
    }

    /**
     * Path of the private "UploadedImgs" folder with a trailing separator, so callers append a
     * bare file name. It is computed once.
     */
    private static String uploadDir;

    /**
     * 内部内存用户上传的图片存储路径
     *
     * @return
     */
    public static String getUploadDir() {
        if (uploadDir == null) {
            // getDir creates the folder when it is absent.
            File appDir = ChufabaApplication.getContext().getDir("UploadedImgs", Context.MODE_PRIVATE);
            uploadDir = appDir.getAbsolutePath() + File.separator;
        }
        return uploadDir;
    }

    /**
     * 删除某个上传的文件
     *
     * @param pathName 只要文件名即可
     */
    public static void deleteUploadedImage(String pathName) {
        // Takes a bare name under the upload folder. Whether the delete worked is not reported.
        new File(getUploadDir() + pathName).delete();
    }

    /**
     * 用户图片存储相关
     */
    public static class UserImage {
        /**
         * Path of the private "UserImage" folder with a trailing separator, computed on first use.
         * SyncTaskManager uploads files from here and toImageUrl looks for local files here.
         */
        private static String userImageDir;

        /**
         * 获取用户所存储图片的路径
         *
         * @return
         */
        public static String getUserImageDir() {
            if (userImageDir == null) {
                File appDir = ChufabaApplication.getContext().getDir("UserImage", Context.MODE_PRIVATE);
                userImageDir = appDir.getAbsolutePath() + File.separator;
            }
            return userImageDir;
        }

        /**
         * A file already present under the name is kept and its path returned, without writing and
         * without recycling the bitmap even when isRecycle is set. Otherwise it returns the result
         * of saveBitmapToFile, which is null on failure.
         */
        public static String saveUserImage(Bitmap bitmap, String fileName, boolean isRecycle) {
            String savedPath = getUserImageDir() + fileName;
            if (!new File(savedPath).exists()) {
                savedPath = saveBitmapToFile(bitmap, savedPath, isRecycle);
            }
            return savedPath;
        }


        /**
         * 作为用户图片复制入内置空间
         *
         * @param fromFile
         * @param toFileName
         * @param isDelete   源文件是否删除
         * @return 复制是否成功
         */
        public static boolean copyAsUserImage(String fromFile, String toFileName,
                                              boolean isDelete) {
            // A picture goes through compression when either side exceeds 1600 or the file exceeds
            // 200 KB. A picture under both limits is copied, or re-saved turned when the source is
            // to be deleted.
            LogUtils.debug(TAG, "copyAsUserImage: " + fromFile + ", " + toFileName + ", " + isDelete);
            if (StringUtils2.isBlank(fromFile) || StringUtils2.isBlank(toFileName))
                return false;
            //图片过大时压缩保存
            if (isOversized(fromFile, 1600, 1600) || FileUtils.getFileSizeKb(fromFile) > 200) {
                FileOutputStream outStream = null;
                Bitmap bitmap = null;
                try {
                    bitmap = decodeScaledBitmap(fromFile);
                    // Quality starts at 100 and drops by 10 until the JPEG fits in 200 KB. For
                    // example, if 100 gives 650 KB, 90 gives 320 KB and 80 gives 190 KB, the file
                    // is written at 80.
                    int quality = 100;

                    //首先获取文件大小
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    //质量压缩方法，把压缩后的数据存放到baos中 (100表示不压缩，0表示压缩到最小)
                    bitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos);
                    while ((baos.toByteArray().length / 1024) > 200) {
                        //循环判断压缩后图片是否大于200kb
                        baos.reset();//重置baos即清空baos
                        quality -= 10;//每次都减少10
                        //这里压缩quality%，把压缩后的数据存放到baos中
                        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos);
                    }
                    try {
                        baos.close();
                    } catch (IOException e) {
                    }

                    // The target is opened only once the quality is known. EXIF rotation comes
                    // after the size test, and turning does not change the pixel count.
                    outStream = new FileOutputStream(getUserImageDir() + toFileName);

                    //对bitmap进行翻转
                    bitmap = rotateByExif(bitmap, fromFile);

                    //将生成的bitmap文件保存到内部存储中
                    bitmap.compress(Bitmap.CompressFormat.JPEG, quality, outStream);
                    outStream.flush();
                    //删除文件拷贝进内部空间
                    if (isDelete) {
                        // The source is deleted only after the compressed copy has been written
                        // and flushed.
                        new File(fromFile).delete();
                    }
                    return true;
                } catch (IOException e) {
                    LogUtils.warn(TAG, "copyAsUserImage | IOException: " + e.getMessage());
                    return false;
                } finally {
                    if (outStream != null) {
                        try {
                            outStream.close();
                        } catch (IOException e) {
                        }
                    }
                    // Recycled in the finally block on every path, so callers never receive this
                    // bitmap.
                    if (bitmap != null) {
                        LogUtils.debug("TAG", "widthFile:" + bitmap.getWidth() + "\theightFile:" + bitmap.getHeight());
                        bitmap.recycle();
                    }
                }
            } else {
                //直接复制文件到内部空间
                if (isDelete) {
                    //旋转后保存并删除源文件
                    Bitmap bitmap = BitmapFactory.decodeFile(fromFile);
                    bitmap = rotateByExif(bitmap, fromFile);
                    // saveUserImage returns the path when the target already exists, so the source
                    // is deleted then too.
                    if (saveUserImage(bitmap, toFileName, true) != null) {
                        new File(fromFile).delete();
                        return true;
                    } else {
                        return false;
                    }
                } else {
                    return FileUtils.copyFile(fromFile, getUserImageDir() + toFileName);
                }
            }
        }

        public static void deleteUserImage(String pathName) {
            new File(getUserImageDir() + pathName).delete();
        }

        /**
         * Runs the copy on the global executor and reports on that thread: onFileCopied when the
         * copy worked and onFileMoved when it failed. ImageCompressor reads its result the same
         * way.
         */
        public static void copyAsUserImageAsync(final String fromFile, final String toFileName,
                                                final boolean isDelete, final FileUtils.FileOperationListener listener) {
            ThreadPoolUtils.getGlobalExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    boolean copyRet = copyAsUserImage(fromFile, toFileName, isDelete);
                    if (listener != null) {
                        if (copyRet) {
                            listener.onFileCopied(fromFile, toFileName);
                        } else {
                            listener.onFileMoved(fromFile, toFileName);
                        }
                    }
                }
            });
        }

        public static Bitmap decodeScaledBitmap(String path) {
            // Downsamples to about 1600 on the longer side by a power of two.
            return decodeSampledBitmap(path, 1600, 1600);
        }

        public static Bitmap decodeUserImage(String fileName) {
            // The name is relative to the user image folder and is decoded at width 280.
            return decodeBitmap(getUserImageDir() + fileName);
        }

        public static boolean isValidPath(String filePath) {
            // The only test is a length over 10 characters. The file is not checked on disk.
            return filePath != null && filePath.length() > 10;
        }

        public static int getCoverResource(int index) {
            int coverResId = R.drawable.cover1;

            // Cycles through the eight cover drawables, so index 9 gives cover2. A negative index
            // leaves a negative remainder that matches no case, and cover1 is returned.
            switch (index % 8) {
                case 0:
                    coverResId = R.drawable.cover1;
                    break;
                case 1:
                    coverResId = R.drawable.cover2;
                    break;
                case 2:
                    coverResId = R.drawable.cover3;
                    break;
                case 3:
                    coverResId = R.drawable.cover4;
                    break;
                case 4:
                    coverResId = R.drawable.cover5;
                    break;
                case 5:
                    coverResId = R.drawable.cover6;
                    break;
                case 6:
                    coverResId = R.drawable.cover7;
                    break;
                case 7:
                    coverResId = R.drawable.cover8;
                    break;
            }
            return coverResId;
        }
    }
}
