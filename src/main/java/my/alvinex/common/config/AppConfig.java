/*
 * Process-wide settings kept in static fields with no synchronisation, which the update flow reads
 * and writes. For example, UpdateInfo sets failedState when the version config cannot be fetched,
 * and UpdateManager copies the config's size into downloadSizeMB.
 */
package my.alvinex.common.config;

import my.alvinex.common.state.StateCode;

/**
 * 全局配置
 */
public class AppConfig {
    public static String packageName;
    public static int platformId;
    public static int channelId;
    public static boolean canLogin = true;
    public static boolean skipLoadingView = false;
    /** 失败的步骤，重试时按它重新执行 */
    public static StateCode failedState = StateCode.Normal;
    public static float downloadSizeMB;
    public static float extraSizeMB;
    public static float downloadProgressStep = 30.0f;
    public static float initProgressStep = 30.0f;
    public static boolean loadingRotateEnabled = true;
    public static int splashType = 0;
    public static String targetVersion;
    public static String soVersion;
    public static boolean testBuild = false;
    public static boolean devBuild = false;
    public static boolean localRes = false;
    /** 高于此系统版本不做 dex 热更 */
    public static int maxSdk = 35;
    public static String libDir = "arm64-v8a";
    /** 包内资源压缩包，按顺序解压 */
    public static String[] resNames = {"/assets/First.zip", "/assets/Second.zip", "/assets/SpecialRes.zip"};
    /** 更新服务器地址，版本配置为 updateUrl + key + ".json" */
    public static String updateUrl = "http://127.0.0.1:8000/";
}
