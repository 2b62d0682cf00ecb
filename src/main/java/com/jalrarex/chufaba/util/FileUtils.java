/*
 * Static file helpers. One builds unique photo paths in a cached capture directory. Others copy a
 * file or give a file a random name that keeps its extension. The rest delete a tree or a
 * directory's contents and report a file's size in KB.
 */
package com.jalrarex.chufaba.util;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import com.jalrarex.chufaba.app.ChufabaApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.StringTokenizer;
import java.util.UUID;

public class FileUtils {
    private static final String TAG = FileUtils.class.getSimpleName();

    /**
     * 拍照后的照片的保存路径
     */
    private static String captureDir = null;

    private FileUtils() {

    }

    public static String newCapturePhotoPath() {
        // A random UUID makes each path unique within the directory.
        return getCaptureDir() + UUID.randomUUID().toString() + ".jpg";
    }

    private static String getCaptureDir() {
        if (captureDir == null) {
            File captureDirFile = null;
            // External storage is used only when mounted; otherwise a private app directory is
            // used.
            boolean isExternalStorageAvailable = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
            if (isExternalStorageAvailable) {
                captureDirFile = new File(Environment.getExternalStorageDirectory()
                        .getAbsolutePath()
                        + File.separator + "Wayfarer"
                        + File.separator + "CapturePhotos");
            } else {
                captureDirFile = ChufabaApplication.getContext().getDir("CapturePhotos", Context.MODE_PRIVATE);
            }
            if (captureDirFile == null) {
                return null;
            }
            // Ensures the directory exists before it is cached.
            captureDirFile.mkdirs();
            captureDir = captureDirFile.getAbsolutePath() + File.separator;
        }

        return captureDir;
    }

    public static boolean copyFile(String source, String dest) {
        LogUtils.debug(TAG, "copyFile: " + source + ", " + dest);
        // Returns false for a null argument or any I/O error. An existing dest is overwritten, and
        // both streams are closed in finally, with close errors ignored.
        if (source != null && dest != null) {
            FileInputStream in = null;
            FileOutputStream out = null;
            try {
                in = new FileInputStream(source);
                out = new FileOutputStream(dest);
                byte[] buf = new byte[4096];
                int len;
                while((len = in.read(buf)) != -1) {
                    out.write(buf, 0, len);
                }
                out.flush();
                return true;
            } catch (FileNotFoundException e) {
                return false;
            } catch (IOException e) {
                return false;
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                    }
                }
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException e) {
                    }
                }
            }
        } else {
            return false;
        }
    }

    /**
     * 根据远程的新文件名规则统一给文件起名，去掉后面的裁剪参数
     */
    public static String newImageFileName(String fileName) {
        if (TextUtils.isEmpty(fileName)) {
            fileName = UUID.randomUUID().toString();
        } else {
            // StringTokenizer skips empty tokens, so the last token is the extension only when
            // there are at least two tokens. "abc.jpg!200x200" gives "jpg!200x200", while "abc"
            // and ".jpg" give no extension and a bare UUID.
            StringTokenizer stringTokenizer = new StringTokenizer(fileName, ".");
            String fileExt = "";
            if (stringTokenizer.countTokens() > 1) {
                while (stringTokenizer.hasMoreTokens()) {
                    fileExt = stringTokenizer.nextToken();
                }
            }
            if (TextUtils.isEmpty(fileExt)) {
                fileName = UUID.randomUUID().toString();
            } else {
                int indexOfFirstBang = fileExt.indexOf("!");
                // Cuts the suffix from the first "!": "jpg!200x200" becomes "jpg" and the name
                // "<uuid>.jpg". A "!" at index 0 is kept.
                if (indexOfFirstBang > 0) {
                    fileExt = fileExt.substring(0, indexOfFirstBang);
                }
                fileName = UUID.randomUUID().toString() + "." + fileExt;
            }
        }
        return fileName;
    }

    /**
     * Deletes everything inside sDir but keeps sDir itself; null, missing or non-directory paths
     * do nothing.
     */
    public static void deleteDirContents(String sDir) {
        if(sDir!=null){
            File file = new File(sDir);
            if (file.exists()) {
                if (file.isDirectory()) {
                    String[] dirFiles = file.list();
                    if (!CommonUtils.isArrayEmpty(dirFiles)) {
                        for (String fileName : dirFiles) {
                            deleteRecursively(new File(file, fileName).getAbsolutePath());
                        }
                    }
                }
            }
        }
    }

    /**
     * Depth-first: children are deleted before their parent, because File.delete fails on a
     * non-empty directory. Failures to delete are ignored.
     */
    public static void deleteRecursively(String filePath) {
        if (filePath != null) {
            File file = new File(filePath);
            if (file.exists()) {
                if (file.isDirectory()) {
                    String[] children = file.list();
                    if (!CommonUtils.isArrayEmpty(children)) {
                        for (String child : children) {
                            deleteRecursively(new File(file, child).getAbsolutePath());
                        }
                        file.delete();
                    } else {
                        // 文件夹是空的
                        file.delete();
                    }
                } else {
                    // 这是一个文件
                    file.delete();
                }
            }
        }
    }

    public static long getFileSizeKb(String filename) {
        File file = new File(String.valueOf(filename));
        // Integer division truncates: 1500 bytes reports 1. A directory reports 0, and a null name
        // becomes the path "null".
        return file.isDirectory() ? 0 : file.length()/1024;
    }

    public interface FileOperationListener {
        void onFileCopied(String oldFile, String newFile);

        void onFileMoved(String oldFile, String newFile);
    }

}
