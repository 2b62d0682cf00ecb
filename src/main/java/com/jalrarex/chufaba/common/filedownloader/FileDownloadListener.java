package com.jalrarex.chufaba.common.filedownloader;

/**
 * Callbacks of one FileDownloader download, all on the main thread.
 */
public interface FileDownloadListener {
    /**
     * max is the total size in bytes (-1 when the server does not say), progress the bytes read.
     */
    void onProgress(int max, int progress);

    /**
     * path is the absolute path of the saved file.
     */
    void onDownloadFinish(String path);

    void onDownloadFail();
}
