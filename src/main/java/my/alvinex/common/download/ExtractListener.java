/*
 * Callbacks for extraction; onEmpty means no input stream was supplied.
 */
package my.alvinex.common.download;

public interface ExtractListener {
    void onSuccess();
    void onError(Exception e);
    void onEmpty();
    void onProgress(int downloaded, int total);
}
