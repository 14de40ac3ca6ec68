/*
 * run first walks dir recursively, collecting regular files and summing their sizes. pack then
 * streams each file into a ZIP entry named by its path relative to dir and reports cumulative
 * bytes through onProgress. An interrupt deletes the output with no callback, an IOException
 * deletes it and calls onError, and otherwise onSuccess follows the optional rename from the .part
 * file.
 */
package my.alvinex.common.download;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import my.alvinex.common.util.Logger;

/**
 * Thread that packs every file under dir into a zip at path. The outcome is reported through the
 * callback.
 */
public class ZipDownloadTask extends Thread{
    /**
     * Writes to path + ".part" and moves it onto path only once the zip is complete, so a run
     * that is cut off leaves no half-written package.
     */
    public boolean resumable;
    File dir;
    String path;
    ZipDownloadCallback callback;

    public ZipDownloadTask(File dir,String path,ZipDownloadCallback callback){
        this.dir = dir;
        this.path = path;
        this.callback = callback;
    }

    /**
     * Depth-first. Directories get no entries of their own, so empty directories are left out of
     * the zip. A null from listFiles (missing or unreadable) counts as having no children, so a
     * missing dir yields an empty zip.
     */
    private static void listFiles(File parent, List<File> files){
        File[] children = parent.listFiles();
        if(children == null){
            return;
        }
        for(File child : children){
            if(child.isDirectory()){
                listFiles(child, files);
            }else{
                files.add(child);
            }
        }
    }

    /**
     * Returns false when the thread was interrupted; the stream is closed either way.
     */
    private boolean pack(File output, List<File> files, long totalBytes) throws IOException {
        String basePath = dir.getAbsolutePath();
        long doneBytes = 0;
        byte[] buf = new byte[8 * 1024];
        ZipOutputStream zipStream = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(output)));
        try {
            for(File file : files){
                if(isInterrupted()){
                    return false;
                }
                // The name is the text after basePath plus one separator, so dir /a/res and file
                // /a/res/lib/x.so give "lib/x.so". Separators become '/', as ZIP entry names use.
                String name = file.getAbsolutePath().substring(basePath.length() + 1).replace(File.separatorChar, '/');
                zipStream.putNextEntry(new ZipEntry(name));
                InputStream in = new FileInputStream(file);
                try {
                    int count;
                    while((count = in.read(buf)) != -1){
                        // Checked before each file and each 8 KB chunk. Returning from inside the
                        // try still runs the finally blocks that close both streams, so the
                        // partial output is closed before run deletes it.
                        if(isInterrupted()){
                            return false;
                        }
                        zipStream.write(buf,0,count);
                        doneBytes += count;
                        // totalBytes was measured before packing, so doneBytes can exceed it if a
                        // file grows in the meantime.
                        callback.onProgress(doneBytes,totalBytes);
                    }
                } finally {
                    in.close();
                }
                zipStream.closeEntry();
            }
        } finally {
            zipStream.close();
        }
        return true;
    }

    @Override
    public void run() {
        File target = new File(path);
        File output = resumable ? new File(path + ".part") : target;
        List<File> files = new ArrayList<File>();
        listFiles(dir, files);
        long totalBytes = 0;
        for(File file : files){
            totalBytes += file.length();
        }
        try {
            File parentDir = target.getAbsoluteFile().getParentFile();
            if(parentDir != null && !parentDir.exists()){
                parentDir.mkdirs();
            }
            if(!pack(output, files, totalBytes)){
                // Cancelled through DownloadCanceller: nothing is reported.
                output.delete();
                Logger.info("打包已取消:" + path);
                return;
            }
            if(resumable){
                // The old target is removed before the rename, so briefly no package exists at
                // path. A failed rename becomes an IOException, which deletes the .part file and
                // calls onError.
                if(target.exists()){
                    target.delete();
                }
                if(!output.renameTo(target)){
                    throw new IOException("重命名失败:" + output);
                }
            }
            callback.onSuccess();
        } catch (IOException e) {
            output.delete();
            Logger.error("打包异常:" + path, e);
            callback.onError();
        }
    }
}
