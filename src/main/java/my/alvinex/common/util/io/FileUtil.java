package my.alvinex.common.util.io;

import java.io.File;

public class FileUtil {
    /**
     * 删除文件；recursive 为 true 时连同目录内容一起删除
     */
    public static boolean deleteFile(File file, boolean recursive) {
        if (recursive && file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteFile(child, true);
                }
            }
        }
        return file.delete();
    }
}
