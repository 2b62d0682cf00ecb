/*
 * Part of the Easemob chat stand-in (see EMChatManager): the image of an image message, as a
 * local file; the remote and thumbnail addresses stay empty because no server stores images.
 */
package com.easemob.chat;

import java.io.File;

public class ImageMessageBody extends MessageBody {

    private final String localUrl;
    private String remoteUrl;
    private String thumbnailUrl;

    public ImageMessageBody(File localFile) {
        this.localUrl = localFile.getAbsolutePath();
    }

    public String getLocalUrl() {
        return localUrl;
    }

    public String getRemoteUrl() {
        return remoteUrl;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }
}
