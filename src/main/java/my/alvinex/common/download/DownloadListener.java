/*
 * Callbacks for a download: success, a non-OK HTTP status, an exception, and byte progress.
 */
package my.alvinex.common.download;

public interface DownloadListener {
    void onSuccess();
    void onResponseError(int code);
    void onError(Exception e);
    void onProgress(int downloaded, int total);
}
