/*
 * Maps a remote image URL to local file paths under the SDK's image directory, keeping the URL's
 * last path segment as the file name and logging each result.
 */
package com.jalrarex.chufaba.moudles.chat.helper;

import com.easemob.util.EMLog;
import com.easemob.util.PathUtil;

public class ImagePaths {

    public static String getImageFilePath(String remoteUrl) {
        // Takes everything after the last slash; with no slash lastIndexOf gives -1, so the whole
        // string is used. x/y/pic.jpg becomes pic.jpg.
        String imageName = remoteUrl.substring(remoteUrl.lastIndexOf("/") + 1, remoteUrl.length());
        String path = PathUtil.getInstance().getImagePath() + "/" + imageName;
        EMLog.d("msg", "image path:" + path);
        return path;

    }

    public static String getThumbnailFilePath(String remoteUrl) {
        String thumbImageName = remoteUrl.substring(remoteUrl.lastIndexOf("/") + 1, remoteUrl.length());
        // Same name with a th prefix, so pic.jpg maps to thpic.jpg beside the full image.
        String path = PathUtil.getInstance().getImagePath() + "/" + "th" + thumbImageName;
        EMLog.d("msg", "thum image path:" + path);
        return path;
    }
}
