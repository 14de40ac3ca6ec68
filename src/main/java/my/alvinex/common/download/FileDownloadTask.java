/*
 * Runs on its own thread. It opens the connection with one-minute timeouts and sends any status
 * other than 200 to onResponseError. It then copies the body to the file in 4 KB chunks, calling
 * onProgress after each chunk. If the thread is interrupted, the copy stops and the partial file
 * is deleted with no callback. Any other exception goes to onError. The finally block always
 * releases the streams and the connection.
 */
package my.alvinex.common.download;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import my.alvinex.common.util.Logger;

/**
 * Thread that downloads one file over HTTP into path, replacing an existing file. The outcome is
 * reported through the callback.
 */
public class FileDownloadTask extends Thread{
    URL url;
    File file;
    FileDownloadCallback callback;

    /**
     * A malformed URL is only logged and url stays null, so run() then fails and the failure
     * reaches the callback through onError.
     */
    public FileDownloadTask(String sUrl,String path,FileDownloadCallback callback){
        try {
            url = new URL(sUrl);
        } catch (MalformedURLException e) {
            Logger.exception("url格式异常" + sUrl,e);
        }
        file = new File(path);
        this.callback = callback;
    }

    /**
     * Logs close failures as warnings instead of throwing, so cleanup cannot hide the real
     * outcome. On success outStream is closed twice (once before onSuccess and again in finally),
     * and a second close of a FileOutputStream has no effect.
     */
    private static void close(Closeable stream){
        if(stream != null){
            try {
                stream.close();
            } catch (IOException e) {
                Logger.warn("关闭流异常:" + e);
            }
        }
    }

    @Override
    public void run() {
        HttpURLConnection connection = null;
        InputStream inStream = null;
        OutputStream outStream = null;
        try {
            connection = (HttpURLConnection)url.openConnection();
            connection.setConnectTimeout(1000 * 60);
            connection.setReadTimeout(1000 * 60);
            int status = connection.getResponseCode();
            // Any status other than exactly 200, including 204 or 206, counts as a failure, and
            // nothing is written.
            if (status != HttpURLConnection.HTTP_OK) {
                Logger.warn("请求失败,Code为:" + status);
                callback.onResponseError(status);
                return;
            }
            // This is -1 when the server sends no length.
            float total = connection.getContentLength();
            // getAbsoluteFile gives a relative path a parent. A failed mkdirs is not checked here;
            // it shows up as a FileNotFoundException from the FileOutputStream below.
            File parentDir = file.getAbsoluteFile().getParentFile();
            if(parentDir != null && !parentDir.exists()){
                parentDir.mkdirs();
            }
            inStream = connection.getInputStream();
            // FileOutputStream truncates, so an existing file is replaced.
            outStream = new FileOutputStream(file);
            byte[] buf = new byte[4 * 1024];
            long done = 0;
            int count;
            while((count = inStream.read(buf)) != -1){
                // Checked once per chunk, after read returns, so a cancel takes effect at the next
                // chunk boundary; a read blocked on the network waits for data or for the read
                // timeout.
                if(isInterrupted()){
                    throw new InterruptedIOException("下载已取消");
                }
                outStream.write(buf,0,count);
                done += count;
                // Both values are passed as floats: with total 2,000,000 and done 4,096,
                // done/total is 0.002048. When total is -1 that ratio is negative.
                callback.onProgress(done,total);
            }
            // Closed before onSuccess so the callback sees the complete file.
            outStream.close();
            callback.onSuccess(file);
        } catch (Exception e) {
            // Cancelled through DownloadCanceller (the interrupt may also surface as an exception
            // from read): the partial file is removed and nothing is reported.
            if(isInterrupted()){
                // The file is deleted only if the output stream was opened, so an interrupt before
                // truncation leaves an existing file untouched.
                if(outStream != null){
                    close(outStream);
                    file.delete();
                }
                Logger.info("下载已取消:" + url);
                return;
            }
            Logger.error(url + " 下载文件异常:" + e.getMessage());
            callback.onError(e);
        } finally {
            close(outStream);
            close(inStream);
            if(connection != null){
                connection.disconnect();
            }
        }
    }
}
