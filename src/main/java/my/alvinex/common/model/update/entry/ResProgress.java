/*
 * A plain record that persists itself under a key prefix chosen by the caller. This lets
 * UpdateInfo keep two instances, under "config." and "resConfig.", in one preferences file without
 * key collisions.
 */
package my.alvinex.common.model.update.entry;

import android.content.SharedPreferences;

/**
 * 资源进度：index、version、unzipped 为本地进度，fileMode、clearCache、useMono 来自服务器配置
 */
public class ResProgress {
    /** 已解压的包内资源压缩包个数 */
    public int index;
    public String version = "";
    /** 原始 apk 是否已解压 */
    public boolean unzipped;
    /** 整包下载（否则下载差异包重新打包） */
    public boolean fileMode;
    public boolean clearCache;
    public boolean useMono;

    public void save(SharedPreferences.Editor editor, String prefix) {
        // Only stages the values; nothing is stored until the caller applies or commits the
        // editor.
        editor.putInt(prefix + "index", index)
                .putString(prefix + "version", version)
                .putBoolean(prefix + "unzipped", unzipped)
                .putBoolean(prefix + "fileMode", fileMode)
                .putBoolean(prefix + "clearCache", clearCache)
                .putBoolean(prefix + "useMono", useMono);
    }

    public void load(SharedPreferences prefs, String prefix) {
        // Every key has a default, so a fresh install loads index 0, an empty version and all
        // flags false.
        index = prefs.getInt(prefix + "index", 0);
        version = prefs.getString(prefix + "version", "");
        unzipped = prefs.getBoolean(prefix + "unzipped", false);
        fileMode = prefs.getBoolean(prefix + "fileMode", false);
        clearCache = prefs.getBoolean(prefix + "clearCache", false);
        useMono = prefs.getBoolean(prefix + "useMono", false);
    }
}
