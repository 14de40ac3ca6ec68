/*
 * onProgress receives the bytes done so far and the Content-Length; total is -1 when the server
 * sends no length.
 */
package my.alvinex.common.download;

import java.io.File;

/**
 * Callbacks run on the task's thread, not the caller's.
 */
public interface FileDownloadCallback {
    void onSuccess(File file);
    void onResponseError(int code);
    void onError(Exception e);
    void onProgress(float progress, float total);
}
