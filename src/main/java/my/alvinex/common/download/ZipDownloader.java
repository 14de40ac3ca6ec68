/*
 * Downloads a zip archive over HTTP on its own thread and unpacks it entry by entry straight from
 * the response stream into a target directory. run opens a GET connection, takes the
 * Content-Length as the progress total and passes the body to unzip. unzip writes each file entry,
 * skips names listed in skipNames, and reports progress in compressed bytes through
 * updateProgress. A listener that is set gets onProgress during extraction, then one of three
 * calls: onSuccess, onResponseError for a non-200 status, or onError for any exception. An entry
 * whose path resolves outside the target directory stops extraction with an IOException.
 */
package my.alvinex.common.download;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import my.alvinex.common.util.Logger;
import my.alvinex.common.util.io.FileUtil;

public class ZipDownloader extends Thread{
    public URL url;
    public DownloadListener listener;
    public File targetDir;

    public int errorCode = 0;
    public Exception error = null;

    public List<String> skipNames = new ArrayList<String>();

    /**
     * Progress is counted in compressed bytes: totalSize comes from the response's Content-Length,
     * and downloadedSize adds up scaled chunks.
     */
    int totalSize = 0;
    int downloadedSize = 0;
    ZipInputStream zipStream;
    /**
     * A malformed URL is only logged and leaves url null, so run then throws when opening the
     * connection and reports the exception through onError.
     */
    public ZipDownloader(String sUrl,File dir,DownloadListener listener){
        try {
            url = new URL(sUrl);
        } catch (MalformedURLException e) {
            Logger.exception("url格式异常" + sUrl,e);
        }
        this.listener = listener;
        targetDir = dir;
    }
    /**
     * Same as the File constructor, but the target directory is built from a path string.
     */
    public ZipDownloader(String sUrl,String path,DownloadListener listener){
        try {
            url = new URL(sUrl);
        } catch (MalformedURLException e) {
            Logger.exception("url格式异常" + sUrl,e);
        }
        this.listener = listener;
        targetDir = new File(path);
    }

    /**
     * Clamps the running count at totalSize, e.g. 990 + 30 with a total of 1000 reports 1000. If
     * Content-Length was -1, the count is pinned at -1.
     */
    private void updateProgress(long progress) {
        downloadedSize += progress;
        if(downloadedSize >= totalSize){
            downloadedSize = totalSize;
        }
        if (this.listener != null) {
            listener.onProgress(downloadedSize, totalSize);
        }
    }
    /**
     * Compares canonical paths, so ".." segments and symbolic links are resolved first. The
     * trailing separator stops a sibling such as /data/out2 from matching the base /data/out.
     */
    private static boolean isInside(File base, File file) throws IOException {
        String basePath = base.getCanonicalPath();
        if(!basePath.endsWith(File.separator)){
            basePath += File.separator;
        }
        return file.getCanonicalPath().startsWith(basePath);
    }
    /**
     * A null stream is logged and nothing is extracted, yet run still goes on to call onSuccess.
     */
    private void unzip(InputStream inStream) throws IOException {
        if(inStream == null){
            Logger.warn("unzipStart输入流为空");
            return;
        }
        zipStream = new ZipInputStream(inStream);
        ZipEntry zipEntry;
        while( (zipEntry = zipStream.getNextEntry()) != null){
            String fileName = zipEntry.getName();
            long originSize = zipEntry.getSize();
            long compressSize = zipEntry.getCompressedSize();
            // progress is counted in compressed bytes, so written bytes are scaled by this ratio
            double ratio = originSize * 1.0d / compressSize;
            // Matches the full entry name including folders. A skipped entry still counts its
            // whole compressed size as progress.
            if(skipNames.contains(fileName)){
                updateProgress(compressSize);
                continue;
            }
            // Directory entries create nothing; parent folders are made when a file inside them is
            // written.
            if(!zipEntry.isDirectory()){
                File dlLocalFile= new File(targetDir + File.separator +fileName);
                // Checked before any folder or file is created, so an entry like "../x" writes
                // nothing outside targetDir.
                if(!isInside(new File(targetDir + File.separator), dlLocalFile)){
                    throw new IOException("压缩条目路径超出目标目录:" + fileName);
                }

                File parentDir = dlLocalFile.getParentFile();
                if(!parentDir.exists()){
                    parentDir.mkdirs();
                }
                // An existing file is deleted and recreated so that the entry replaces it
                // completely.
                if(dlLocalFile.exists()){
                    FileUtil.deleteFile(dlLocalFile,false);
                }
                try{
                    // A failure here is only logged; opening the FileOutputStream below then
                    // decides whether the entry can be written.
                    dlLocalFile.createNewFile();
                }catch (IOException ioe){
                    Logger.exception(targetDir + File.separator + fileName + "    " ,ioe);
                }

                byte[] buf =new byte[2*1024];
                try (BufferedOutputStream dest=new BufferedOutputStream(new FileOutputStream(dlLocalFile))) {
                    int count;
                    // Reads at most 1024 bytes per call into the 2 KB buffer. Each chunk is
                    // divided by the ratio, e.g. 1024 bytes of an entry 4000 bytes long, stored as
                    // 1000, add 256 to progress.
                    while((count = zipStream.read(buf,0,1024)) != -1){
                        dest.write(buf,0,count);
                        updateProgress((int) ( count / ratio));
                    }
                }
            }
        }
    }
    @Override
    public void run() {
        HttpURLConnection connection = null;
        InputStream inStream = null;
        try {
            connection = (HttpURLConnection)url.openConnection();
            connection.setRequestMethod("GET");
            connection.setRequestProperty("Charset", "UTF-8");
            // Connect and read timeouts are both 60 seconds.
            connection.setConnectTimeout(1000 * 60);
            connection.setReadTimeout(1000 * 60);
            connection.setUseCaches(true);
            connection.setRequestProperty("Connection", "Keep-Alive");
            connection.connect();
            int status = connection.getResponseCode();
            if (status == HttpURLConnection.HTTP_OK) {
                // getContentLength gives -1 when the server sends no length, and the progress
                // total then becomes -1.
                totalSize = connection.getContentLength();
                inStream = connection.getInputStream();
                unzip(inStream);
                // Closed before onSuccess; the finally block repeats the close and disconnect on
                // every path, including errors.
                inStream.close();
                connection.disconnect();
                if(listener != null){
                    listener.onSuccess();
                }
            }else{
                if(listener != null){
                    listener.onResponseError(status);
                }
                Logger.warn("请求失败,Code为:" + status);
            }
        } catch (Exception e) {
            // Any exception ends here, including a rejected entry path or a null url. Files
            // already written stay in place.
            e.printStackTrace();
            if(listener != null){
                listener.onError(e);
            }
            Logger.error(url + " 下载文件异常  ioe:" + e.getMessage());
        }finally {
            if(inStream != null){
                try {
                    inStream.close();
                } catch (IOException e) {
                    Logger.exception("关闭输入流异常" + url.getPath(),e);
                }
            }
            if(connection != null){
                connection.disconnect();
            }
        }
    }

}
