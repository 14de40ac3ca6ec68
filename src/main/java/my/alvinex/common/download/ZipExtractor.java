/*
 * Extracts a zip archive from an already open InputStream into outputDir, either directly through
 * extract or on its own thread through run. Progress is counted in compressed bytes against a
 * total estimated from input.available() at the start. Bytes written are scaled back by each
 * entry's size ratio. Entries can be dropped by file name through setExcludeNames, and existing
 * files are deleted and rewritten while overwrite is true. After all streams are closed, the
 * listener gets onSuccess or onError; a null input gives onEmpty instead.
 */
package my.alvinex.common.download;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import my.alvinex.common.constants.DownloadState;
import my.alvinex.common.util.Logger;
import my.alvinex.common.util.io.FileUtil;

public class ZipExtractor extends Thread{
    ExtractListener listener;
    boolean overwrite = true;
    private List<String> excludeNames = null;
    String outputDir;
    /**
     * Ends as SUCCESS or ERROR and selects the final callback extract sends.
     */
    int status = DownloadState.SUCCESS;
    InputStream input;
    /**
     * Public so callers can read the estimate; it shrinks as excluded entries are skipped.
     */
    public int totalBytes;
    private int extractedBytes;
    private String entryPrefix;
    public ZipExtractor(InputStream inputStream, String outputDir, ExtractListener listener){
        this.input =inputStream;
        this.outputDir = outputDir;
        this.listener = listener;
    }
    /**
     * Clamped so reported progress never passes totalBytes, which available() may have
     * underestimated.
     */
    private void updateProgress(long progress) {
        extractedBytes += progress;
        if(extractedBytes >= totalBytes){
            extractedBytes = totalBytes;
        }

        if(listener != null){
            listener.onProgress(extractedBytes, totalBytes);
        }
    }
    /**
     * Compares only the last name component, so excluding "a.txt" skips a.txt in every folder. A
     * null list excludes nothing.
     */
    public boolean shouldExtract(File file){
        if(excludeNames == null){
            return true;
        }
        for(int i = 0; i < excludeNames.size(); i++){
            if(file.getName().equals(excludeNames.get(i))){
                return false;
            }
        }
        return true;
    }
    /**
     * Keeps the caller's list itself, so later changes to it affect entries not yet read.
     */
    public void setExcludeNames(List<String> excludes){
        excludeNames = excludes;
    }
    /**
     * Canonical paths resolve ".." and links; the added separator keeps a sibling like /out2 from
     * matching /out.
     */
    private static boolean isInside(File base, File file) throws IOException {
        String basePath = base.getCanonicalPath();
        if(!basePath.endsWith(File.separator)){
            basePath += File.separator;
        }
        return file.getCanonicalPath().startsWith(basePath);
    }
    /**
     * When called directly it runs on the caller's thread, and the listener is called on that
     * thread.
     */
    public void extract() {
        if(input == null){
            Logger.warn("unzip输入流为空");
            if(listener != null){
                listener.onEmpty();
            }
            return ;
        }

        ZipInputStream zipStream = new ZipInputStream(input);
        try {
            // available() counts only bytes readable without blocking, so totalBytes is an
            // estimate; if it throws, totalBytes becomes 1.
            totalBytes = input.available();
        }catch (IOException e){
            totalBytes = 1;
            Logger.exception("获取输入流大小失败",e);
        }
        ZipEntry zipEntry;
        OutputStream bufOutputStream = null;
        FileOutputStream fileOutputStream =null;

        IOException ioe = null;
        try {
            while ((zipEntry = zipStream.getNextEntry()) != null) {
                String fileName = zipEntry.getName();
                if(!zipEntry.isDirectory()) {
                    // Removes entryPrefix when the name starts with it, e.g. "root/" turns
                    // "root/a/b.txt" into "a/b.txt".
                    if (entryPrefix != null && fileName.substring(0, entryPrefix.length()).equals(entryPrefix)) {
                        fileName = fileName.substring(entryPrefix.length());
                    }
                    int compressSize = (int) zipEntry.getCompressedSize();
                    File dlLocalFile = new File(outputDir + File.separator + fileName);
                    // Path containment is checked before exclusion, so an escaping entry fails
                    // even if its name is excluded.
                    if(!isInside(new File(outputDir + File.separator), dlLocalFile)){
                        throw new IOException("压缩条目路径超出目标目录:" + fileName);
                    }
                    // Excluded entries are removed from the total instead of counted, so the
                    // remaining entries span the whole range.
                    if(!shouldExtract(dlLocalFile)){
                        totalBytes -= compressSize;
                        continue;
                    }

                    long originSize = zipEntry.getSize();
                    // progress is counted in compressed bytes, so written bytes are scaled by this ratio
                    double ratio = originSize * 1.0d / compressSize;
                    File targetDir = dlLocalFile.getParentFile();
                    if (!targetDir.exists()) {
                        targetDir.mkdirs();
                    }
                    if (dlLocalFile.exists()) {
                        // With overwrite off, an existing file is left untouched and counted as
                        // done.
                        if (overwrite) {
                            FileUtil.deleteFile(dlLocalFile, false);
                        } else {
                            updateProgress(compressSize);
                            continue;
                        }
                    }
                    dlLocalFile.createNewFile();

                    byte[] buf = new byte[2 * 1024];

                    fileOutputStream = new FileOutputStream(dlLocalFile);
                    bufOutputStream = new BufferedOutputStream(fileOutputStream);

                    int count;
                    // Each chunk of up to 1024 bytes is divided by the ratio, e.g. 1024 bytes at
                    // ratio 4.0 add 256.
                    while ((count = zipStream.read(buf, 0, 1024)) != -1) {
                        bufOutputStream.write(buf, 0, count);
                        updateProgress((int) (count / ratio));
                    }

                    // Closed per entry so each file is flushed before the next one. The finally
                    // block closes them again, which also covers an entry cut off by an exception.
                    bufOutputStream.close();
                    fileOutputStream.close();
                }
            }
            // Forces a final 1/1 report, since the estimated total may not have been reached.
            if(listener != null){
                listener.onProgress(1, 1);
            }
            status = DownloadState.SUCCESS;

        }catch (IOException ioce){
            ioe = ioce;
            status = DownloadState.ERROR;
            Logger.error("解压进程异常:"+ ioce.getMessage());
        }finally {
            if(bufOutputStream != null){
                try {
                    bufOutputStream.close();
                }catch (IOException e){
                    Logger.warn("关闭输出流缓冲区buffer异常："+e);
                }
            }
            if(fileOutputStream != null){
                try {
                    fileOutputStream.close();
                }catch (IOException e){
                    Logger.warn("关闭输出流异常："+e);
                }
            }
            try {
                zipStream.close();
            }catch (IOException e){
                Logger.warn("关闭压缩输入流异常："+e);
            }

            try {
                if (input != null) {
                    input.close();
                }
            }catch (IOException e){
                Logger.warn("关闭输入流异常："+e);
            }
        }
        // Runs after every stream is closed, so the written files are complete when onSuccess is
        // called.
        if(listener != null){
            if(status == DownloadState.SUCCESS){
                listener.onSuccess();
            }
            if(status == DownloadState.ERROR){
                listener.onError(ioe);
            }
        }
    }
    @Override
    public void run() {
        extract();
    }
}
