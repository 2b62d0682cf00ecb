/*
 * Stand-in for the Easemob chat SDK's PathUtil (not served by Maven Central): where chat images
 * are kept. Here that is the folder "chat/image" under the system temp folder
 * (java.io.tmpdir); it is made on first use.
 */
package com.easemob.util;

import java.io.File;

public class PathUtil {

    private static final PathUtil instance = new PathUtil();

    public static PathUtil getInstance() {
        return instance;
    }

    public File getImagePath() {
        File dir = new File(new File(System.getProperty("java.io.tmpdir"), "chat"), "image");
        dir.mkdirs();
        return dir;
    }
}
