/*
 * Builds every hot-update location from one root, filesDir plus "/update", so the temp, finished
 * and install apks, the dex, its cache and the libraries all live in one tree. These methods only
 * concatenate strings and never create directories, so callers must create them first, as
 * AppUpdater does for the cache path.
 */
package my.alvinex.common.config;

import android.content.Context;

/**
 * 热更新用到的本地路径，都在应用自己的目录下
 */
public class StoragePaths {
    /**
     * Every path below is built on this root, so changing it moves all update files together.
     */
    private static String updateDir(Context context) {
        return context.getFilesDir().getAbsolutePath() + "/update";
    }

    /** 原始 apk 解压与资源更新的目录，打包成新的 apk */
    public static String getResDir(Context context) {
        return updateDir(context) + "/res";
    }

    /** 正在生成或下载的 apk */
    public static String getTempPath(Context context) {
        return updateDir(context) + "/temp.apk";
    }

    /** 生成完毕的 apk */
    public static String getApkPath(Context context) {
        return updateDir(context) + "/update.apk";
    }

    /** 安装器读取的 apk */
    public static String getInstallPath(Context context) {
        return updateDir(context) + "/install.apk";
    }

    /** dex 的优化缓存 */
    public static String getCachePath(Context context) {
        return updateDir(context) + "/cache";
    }

    public static String getDexPath(Context context) {
        return updateDir(context) + "/dex";
    }

    public static String getLibPath(Context context, String libDir) {
        // With libDir "arm64-v8a" (the AppConfig.libDir default) this gives
        // <filesDir>/update/lib_arm64-v8a; the temp variant differs only by its "libtemp_" prefix.
        return updateDir(context) + "/lib_" + libDir;
    }

    /** 后台下载的 so，下次启动时移到 getLibPath */
    public static String getLibTempPath(Context context, String libDir) {
        return updateDir(context) + "/libtemp_" + libDir;
    }

    /** 随 apk 安装的 so 目录 */
    public static String getInstalledLibPath(Context context, String libDir) {
        return context.getApplicationInfo().nativeLibraryDir;
    }
}
