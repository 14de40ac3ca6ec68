/*
 * Normal is the initial AppConfig.failedState; UpdateInfo sets Versoin_Download_Failed when
 * fetching the version config fails.
 */
package my.alvinex.common.state;

/**
 * 界面模式与失败步骤（AppConfig.failedState 决定重试哪一步）
 */
public enum StateCode {
    Normal,
    UnitySplash,
    UnityUpdate,
    Versoin_Download_Failed,
    sourceAPK_Unzip_Failed,
    so_Loading,
    so_Load_Failed,
    androidAssest_failed,
    dex_Load_Failed,
    NecessaryRes_Load_Failed,
    apkInstallFailed,
    unzip_reszip_failed
}
