/*
 * Drives the APK and resource update. start compares the stored apk version with
 * AppConfig.targetVersion, then either downloads one file (fileMode) or runs a two-step chain:
 * downloadRes fills the res dir, then startZipDownload writes to the temp path. onDownloadComplete
 * is the shared finish. It moves the temp file to the apk path in foreground mode, records the
 * version in UpdateManager info and AppUpdater.UpdateState, and sets status 20. A background run
 * from startBackgroundDownload leaves the file at the temp path and hands off to SoUpdateManager,
 * whose completion calls back into onDownloadComplete; installIfNeeded later moves the right file
 * to the install path and installs it.
 */
package my.alvinex.common.update.manager;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import my.alvinex.common.config.AppConfig;
import my.alvinex.common.config.StoragePaths;
import my.alvinex.common.state.StateCode;
import my.alvinex.common.download.DownloadCanceller;
import my.alvinex.common.download.DownloadListener;
import my.alvinex.common.download.ExtractListener;
import my.alvinex.common.download.FileDownloadCallback;
import my.alvinex.common.download.FileDownloadTask;
import my.alvinex.common.download.ZipDownloadCallback;
import my.alvinex.common.download.ZipDownloadTask;
import my.alvinex.common.download.ZipDownloader;
import my.alvinex.common.download.ZipExtractor;
import my.alvinex.common.util.Logger;
import my.alvinex.common.util.ScreenUtil;
import my.alvinex.common.util.io.FileUtil;
import my.alvinex.common.layout.UpdateLoadingView;
import my.alvinex.common.update.AppUpdater;
import my.alvinex.common.update.UpdateManager;
import my.alvinex.common.update.manager.instances.ComponentBase;

public class ApkUpdateManager extends ComponentBase {
    /**
     * Source URL for both startDownload and downloadRes; set by start or startBackgroundDownload
     * before any download begins.
     */
    public String apkUrl;
    private boolean showProgress = false;
    /**
     * True only after startBackgroundDownload; it keeps finished files at the temp path and makes
     * the zip step hand off to SoUpdateManager instead of finishing here.
     */
    private boolean background = false;
    /**
     * Used only in background mode, where it is passed on to SoUpdateManager after the zip step
     * succeeds.
     */
    private String soUrl = "";

    /**
     * Single-file path taken when resConfig.fileMode is set; the file lands at the temp path and
     * onDownloadComplete moves it to the apk path unless running in background.
     */
    private void startDownload() {
        final String localResPath = StoragePaths.getTempPath(context);
        FileDownloadTask task = new FileDownloadTask(apkUrl, localResPath, new FileDownloadCallback() {

            @Override
            public void onSuccess(File file) {
                onDownloadComplete();
            }

            @Override
            public void onResponseError(int code) {
                AppConfig.failedState = StateCode.androidAssest_failed;
                // The response code is folded into one error id, so a response code of 404 is
                // reported as 3001404.
                ScreenUtil.reportError(3001000 + code, null);
            }

            @Override
            public void onError(Exception e) {
                AppConfig.failedState = StateCode.androidAssest_failed;
                int errorId = 3002;
                // Connection-level exceptions are reported as 3005 so they stay apart from every
                // other failure, which keeps 3002.
                if (e instanceof SocketException || e instanceof UnknownHostException || e instanceof ProtocolException) {
                    errorId = 3005;
                }
                ScreenUtil.reportError(errorId, null);
            }

            @Override
            public void onProgress(float progress, float total) {
                if (showProgress) {
                    ScreenUtil.reportProgress(context, 40,
                            (int) progress,
                            (int) total,
                            "soft_update_res");
                }
            }
        });
        DownloadCanceller.register(task);
        task.start();
    }

    /**
     * Picks the source by forced state: a forced update takes the file still at the temp path,
     * where background downloads leave it, otherwise the file moveCacheFile placed at the apk
     * path. The source replaces any older file at the install path, and a file already at the
     * install path is still installed when no new source exists.
     */
    private void installCachedApk() {
        String downloadFilePath;
        if (AppUpdater.UpdateState.isForced()) {
            downloadFilePath = StoragePaths.getTempPath(context);
        } else {
            downloadFilePath = StoragePaths.getApkPath(context);
        }
        String installFilePath = StoragePaths.getInstallPath(context);
        File file = new File(downloadFilePath);
        if (file.exists()) {
            File installApk = new File(installFilePath);
            if (installApk.exists()) {
                installApk.delete();
            }
            file.renameTo(installApk);
        }
        file = new File(installFilePath);
        // Nothing to install when neither a fresh download nor an earlier install file is present.
        if (!file.exists()) {
            return;
        }
        try {
            ApkInstaller.clearCache(context);
            ApkInstaller.install(context, file.getAbsolutePath());
        } catch (Throwable e) {
            Logger.warn(e.getMessage());
        }
    }

    /**
     * Background entry: it skips checkAndStart's version test, hides progress and goes straight to
     * downloadRes; the given context replaces the inherited one.
     */
    public void startBackgroundDownload(Context context, String apkUrl, String soUrl) {
        this.apkUrl = apkUrl;
        this.soUrl = soUrl;
        this.context = context;
        this.showProgress = false;
        this.background = true;
        Logger.info("开始后台下载APK文件:" + this.apkUrl);
        downloadRes(null);
    }

    /**
     * Shared finish for startDownload, the foreground zip step and SoUpdateManager's background
     * completion.
     */
    public void onDownloadComplete() {
        if (showProgress && !UpdateManager.getInstance().info.resConfig.fileMode) {
            ScreenUtil.reportProgress(context, 60,
                    1,
                    1,
                    "soft_update_zipapkfinish");
        }
        // In background mode the file stays at the temp path, which installCachedApk reads only
        // when the update is forced.
        if (!background) {
            moveCacheFile();
        }
        UpdateManager.getInstance().info.config.version = AppConfig.targetVersion;
        UpdateManager.getInstance().info.save();
        // Raises the stored apk version to the target but never lowers it: the old value is kept
        // only when compareVersion returns 1.
        if (ScreenUtil.compareVersion(AppUpdater.UpdateState.apkState.version, AppConfig.targetVersion) != 1) {
            AppUpdater.UpdateState.apkState.version = AppConfig.targetVersion;
        }
        // Records whether this finish came from a background download.
        AppUpdater.UpdateState.apkState.flag = background;
        AppUpdater.UpdateState.save();
        UpdateManager.getInstance().setStatus(20);
    }

    /**
     * Moves the temp download to the apk path, deleting any older file there first; with no temp
     * file nothing changes.
     */
    public void moveCacheFile() {
        String downloadFilePath = StoragePaths.getTempPath(context);
        String apkFilePath = StoragePaths.getApkPath(context);
        File file = new File(downloadFilePath);
        if (file.exists()) {
            File installApk = new File(apkFilePath);
            if (installApk.exists()) {
                installApk.delete();
            }
            file.renameTo(installApk);
        }
    }

    /**
     * Any compareVersion result other than -1 for stored versus target ends here with status 20,
     * so calling start again after a finished update downloads nothing.
     */
    public void checkAndStart() {
        // 当前apk完整性状态已经正常更新完毕
        if (ScreenUtil.compareVersion(AppUpdater.UpdateState.apkState.version, AppConfig.targetVersion) != -1) {
            UpdateManager.getInstance().setStatus(20);
            return;
        }
        if (UpdateManager.getInstance().info.resConfig.fileMode) {
            startDownload();
        } else {
            // 下载分包资源，根据配置判断是否需要清理缓存
            if (UpdateManager.getInstance().info.resConfig.clearCache) {
                FileUtil.deleteFile(new File(StoragePaths.getCachePath(context)), true);
            }
            downloadRes(null);
        }
    }

    /**
     * Second stage of the resource chain, reached only from downloadRes success; it reads the res
     * dir and writes the temp path, and resumable lets an interrupted transfer continue.
     */
    void startZipDownload() {
        ZipDownloadTask task = new ZipDownloadTask(
                new File(StoragePaths.getResDir(context)),
                StoragePaths.getTempPath(context),
                new ZipDownloadCallback() {
                    @Override
                    public void onSuccess() {
                        if (!background) {
                            onDownloadComplete();
                        } else {
                            // SoUpdateManager.startDownload sets its useServerPath, and its
                            // completion calls onDownloadComplete on this instance, where
                            // background is still true.
                            ComponentBase.getInstance(SoUpdateManager.class).startDownload(context, soUrl);
                        }
                    }

                    @Override
                    public void onProgress(long progress, long total) {
                        if (showProgress) {
                            ScreenUtil.reportProgress(context, 60,
                                    progress,
                                    total,
                                    "soft_update_zipapk");
                        }
                    }

                    @Override
                    public void onError() {
                        // Failures of this step report only 3004 and leave AppConfig.failedState
                        // unchanged.
                        ScreenUtil.reportError(3004, null);
                    }
                });
        task.resumable = true;
        DownloadCanceller.register(task);
        task.start();
    }

    public void setContext(Context unityContext) {
        context = unityContext;
    }

    /**
     * Installs when the running app version compares -1 against the recorded apk version or the
     * update is forced; true is returned in both cases even when installCachedApk finds no file.
     */
    public boolean installIfNeeded() {
        if (ScreenUtil.compareVersion(ScreenUtil.getAppVersionName(context), AppUpdater.UpdateState.apkState.version) == -1
                || AppUpdater.UpdateState.isForced()) {
            installCachedApk();
            return true;
        }
        return false;
    }

    /**
     * Extracts the original APK into the res dir. In background mode outside testBuild a set
     * config.unzipped skips extraction and goes to downloadRes. In foreground mode info.isReady()
     * must hold, or only status 22 is set.
     */
    public void unzipApk(final boolean report) {
        if (this.background) {
            if (!AppConfig.testBuild) {
                // 如果是后台更新模式，首先检查解压状态
                if (UpdateManager.getInstance().info.config.unzipped) {
                    downloadRes(null);
                    return;
                }
            }
        } else {
            if (!UpdateManager.getInstance().info.isReady()) {
                UpdateManager.getInstance().setStatus(22);
                return;
            }
        }
        try {
            if (report) {
                UpdateLoadingView.getInstance().showUpdateLoading();
            }
            File apkFile = new File(AppUpdater.originalApkPath);
            FileInputStream inputStream = new FileInputStream(apkFile);
            ZipExtractor task = new ZipExtractor(inputStream, StoragePaths.getResDir(context),
                    new ExtractListener() {

                        @Override
                        public void onSuccess() {
                            if (report) {
                                ScreenUtil.reportProgress(context, 50,
                                        1,
                                        1,
                                        "soft_update_unzipapkfinish");
                            }
                            UpdateManager.getInstance().info.config.unzipped = true;
                            UpdateManager.getInstance().info.save();
                            // After extraction, background mode goes on to the resource download,
                            // while foreground mode sets the same status 22 as the not-ready path.
                            if (background) {
                                downloadRes(null);
                            } else {
                                UpdateManager.getInstance().setStatus(22);
                            }
                        }

                        @Override
                        public void onError(Exception e) {
                            AppConfig.failedState = StateCode.sourceAPK_Unzip_Failed;
                            ScreenUtil.reportError(2001, null);
                        }

                        @Override
                        public void onEmpty() {
                            // An empty archive reports the same 2001 as an error but also sets
                            // status 23.
                            AppConfig.failedState = StateCode.sourceAPK_Unzip_Failed;
                            ScreenUtil.reportError(2001, null);
                            UpdateManager.getInstance().setStatus(23);
                        }

                        @Override
                        public void onProgress(int progress, int total) {
                            if (report) {
                                ScreenUtil.reportProgress(context, 50,
                                        progress,
                                        total,
                                        "soft_update_unzipapk");
                            }
                        }
                    });
            // These nested archives inside the APK are left out of the extraction.
            List<String> excludes = new ArrayList<>();
            excludes.add("First.zip");
            excludes.add("Second.zip");
            excludes.add("SpecialRes.zip");
            excludes.add("arm.zip");
            excludes.add("arm64.zip");
            task.setExcludeNames(excludes);
            DownloadCanceller.register(task);
            task.start();
        } catch (FileNotFoundException e) {
            ScreenUtil.reportError(2002, null);
            Logger.error("完成原始apk未找到", e);
        }
    }

    /**
     * First stage of the resource chain: downloads from apkUrl into the res dir and, on success,
     * starts startZipDownload; the task is kept in downloadTask.
     */
    void downloadRes(List<String> zipFiles) {
        final String localResPath = StoragePaths.getResDir(context);
        if (showProgress) {
            UpdateLoadingView.getInstance().showUpdateLoading();
        }
        if (showProgress) {
            // Reports 0 of 1 before the transfer and 1 of 1 on success, so the stage ends complete
            // even without progress events.
            ScreenUtil.reportProgress(context, 40, 0, 1,
                    "soft_update_res");
        }
        downloadTask = new ZipDownloader(
                apkUrl,
                localResPath,
                new DownloadListener() {

                    @Override
                    public void onSuccess() {
                        if (showProgress) {
                            ScreenUtil.reportProgress(context, 40, 1, 1, "soft_update_res");
                        }
                        startZipDownload();
                    }

                    @Override
                    public void onResponseError(int code) {
                        AppConfig.failedState = StateCode.androidAssest_failed;
                        ScreenUtil.reportError(3001000 + code, null);
                    }

                    @Override
                    public void onError(Exception e) {
                        AppConfig.failedState = StateCode.androidAssest_failed;
                        Logger.error(apkUrl + "   " + e.getMessage());
                        int errorId = 3002;
                        if (e instanceof SocketException || e instanceof UnknownHostException || e instanceof ProtocolException) {
                            errorId = 3005;
                        }
                        ScreenUtil.reportError(errorId, null);
                    }

                    @Override
                    public void onProgress(int progress, int total) {
                        if (showProgress) {
                            ScreenUtil.reportProgress(context, 40, progress, total, "soft_update_res");
                        }
                    }
                }
        );
        DownloadCanceller.register(downloadTask);
        downloadTask.start();
    }

    /**
     * Foreground entry; the version written to AppConfig.targetVersion is what checkAndStart
     * compares against and onDownloadComplete records.
     */
    public void start(String apkUrl, String version, boolean showProgress) {
        this.apkUrl = apkUrl;
        AppConfig.targetVersion = version;
        this.showProgress = showProgress;
        checkAndStart();
    }

    ZipDownloader downloadTask;
}
