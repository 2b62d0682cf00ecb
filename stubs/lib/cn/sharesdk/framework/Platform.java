/*
 * Stand-in for ShareSDK's Platform (not served by Maven Central): one social platform to share
 * to or sign in with.
 *
 * share(): a platform that works through its own client app (client package given by the
 * subclass) hands the text, link and first local image to that app with an ACTION_SEND intent
 * and reports onComplete; when the app is not installed it reports onError, as the real library
 * does. Email opens the system mail composer the same way. A platform without a client (web
 * sign-in only) reports onError, because no account is signed in.
 * authorize()/showUser(): third-party sign-in can't be done here; it reports onError.
 * Listener calls are posted to the main thread.
 */
package cn.sharesdk.framework;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;

public abstract class Platform {

    public static final int SHARE_TEXT = 1;
    public static final int SHARE_IMAGE = 2;
    public static final int SHARE_WEBPAGE = 4;

    public static final int ACTION_AUTHORIZING = 1;
    public static final int ACTION_USER_INFOR = 8;
    public static final int ACTION_SHARE = 9;

    private final PlatformDb db = new PlatformDb();
    private PlatformActionListener listener;
    private boolean ssoDisabled;

    public abstract String getName();

    /** Package of the platform's own client app, or null for a platform without one. */
    protected abstract String getClientPackage();

    /** The context recorded by ShareSDK.initSDK, or null before it ran. */
    protected static Context context() {
        return ShareSDK.getContext();
    }

    public PlatformDb getDb() {
        return db;
    }

    public void setPlatformActionListener(PlatformActionListener listener) {
        this.listener = listener;
    }

    /** true turns off sign-in through the client app (recorded only: sign-in is unavailable). */
    public void SSOSetting(boolean disable) {
        this.ssoDisabled = disable;
    }

    public void removeAccount() {
        db.clear();
    }

    public void authorize() {
        reportError(ACTION_AUTHORIZING, new Throwable(getName() + ": sign-in is not available"));
    }

    public void showUser(String account) {
        reportError(ACTION_USER_INFOR, new Throwable(getName() + ": sign-in is not available"));
    }

    public void share(ShareParams params) {
        Context context = context();
        String clientPackage = getClientPackage();
        if (clientPackage == null) {
            reportError(ACTION_SHARE, new Throwable(getName() + ": no account is signed in"));
            return;
        }
        if (context == null || !isInstalled(context, clientPackage)) {
            reportError(ACTION_SHARE, new Throwable(getName() + ": client app is not installed"));
            return;
        }
        Intent intent = buildSendIntent(params);
        intent.setPackage(clientPackage);
        startAndReport(context, intent);
    }

    protected Intent buildSendIntent(ShareParams params) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        StringBuilder text = new StringBuilder();
        if (params != null) {
            if (params.getText() != null) {
                text.append(params.getText());
            }
            String link = params.getUrl() != null ? params.getUrl() : params.getTitleUrl();
            if (link != null && text.indexOf(link) < 0) {
                text.append(text.length() > 0 ? " " : "").append(link);
            }
            if (params.getTitle() != null) {
                intent.putExtra(Intent.EXTRA_SUBJECT, params.getTitle());
            }
        }
        intent.putExtra(Intent.EXTRA_TEXT, text.toString());
        String imagePath = params != null ? params.firstImagePath() : null;
        if (imagePath != null) {
            intent.setType("image/*");
            intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(imagePath)));
        } else {
            intent.setType("text/plain");
        }
        return intent;
    }

    protected void startAndReport(Context context, Intent intent) {
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (context.getPackageManager().resolveActivity(intent, 0) == null) {
            reportError(ACTION_SHARE, new Throwable(getName() + ": no app can take the share"));
            return;
        }
        context.startActivity(intent);
        reportComplete(ACTION_SHARE, new HashMap<String, Object>());
    }

    protected static boolean isInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    protected void reportComplete(final int action, final HashMap<String, Object> result) {
        post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onComplete(Platform.this, action, result);
                }
            }
        });
    }

    protected void reportError(final int action, final Throwable error) {
        post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onError(Platform.this, action, error);
                }
            }
        });
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /** What to share; the platform classes extend it with no fields of their own. */
    public static class ShareParams {
        private int shareType = SHARE_TEXT;
        private String title;
        private String titleUrl;
        private String text;
        private String url;
        private String imagePath;
        private String imageUrl;
        private String[] imageArray;
        private Bitmap imageData;
        private String site;
        private String siteUrl;

        public void setShareType(int shareType) {
            this.shareType = shareType;
        }

        public int getShareType() {
            return shareType;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getTitle() {
            return title;
        }

        public void setTitleUrl(String titleUrl) {
            this.titleUrl = titleUrl;
        }

        public String getTitleUrl() {
            return titleUrl;
        }

        public void setText(String text) {
            this.text = text;
        }

        public String getText() {
            return text;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public String getUrl() {
            return url;
        }

        public void setImagePath(String imagePath) {
            this.imagePath = imagePath;
        }

        public String getImagePath() {
            return imagePath;
        }

        public void setImageUrl(String imageUrl) {
            this.imageUrl = imageUrl;
        }

        public String getImageUrl() {
            return imageUrl;
        }

        public void setImageArray(String[] imageArray) {
            this.imageArray = imageArray;
        }

        public String[] getImageArray() {
            return imageArray;
        }

        public void setImageData(Bitmap imageData) {
            this.imageData = imageData;
        }

        public Bitmap getImageData() {
            return imageData;
        }

        /** Name of the site the shared content comes from (QZone shows it). */
        public void setSite(String site) {
            this.site = site;
        }

        public String getSite() {
            return site;
        }

        public void setSiteUrl(String siteUrl) {
            this.siteUrl = siteUrl;
        }

        public String getSiteUrl() {
            return siteUrl;
        }

        /** A local image to hand over: the image path, else the first image of the array that
         * exists, else the bitmap written to a PNG file in the temp folder. */
        String firstImagePath() {
            if (imagePath != null && new File(imagePath).exists()) {
                return imagePath;
            }
            if (imageArray != null) {
                for (String path : imageArray) {
                    if (path != null && new File(path).exists()) {
                        return path;
                    }
                }
            }
            if (imageData != null && !imageData.isRecycled()) {
                try {
                    File file = File.createTempFile("share", ".png");
                    FileOutputStream out = new FileOutputStream(file);
                    try {
                        imageData.compress(Bitmap.CompressFormat.PNG, 100, out);
                    } finally {
                        out.close();
                    }
                    return file.getAbsolutePath();
                } catch (IOException e) {
                    return null;
                }
            }
            return null;
        }
    }
}
