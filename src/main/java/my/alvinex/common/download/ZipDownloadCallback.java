package my.alvinex.common.download;

/**
 * Callbacks run on the task's thread, not the caller's.
 */
public interface ZipDownloadCallback {
    void onSuccess();
    void onProgress(long progress, long total);
    void onError();
}
