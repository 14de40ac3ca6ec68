/*
 * Downloads and loads native libraries. start stores the URL and the required version in
 * AppConfig.soVersion and downloads only when the stored so version is older; otherwise it sets
 * status 24. startDownload is the background path reached from ApkUpdateManager: it fills the lib
 * temp dir, then finishes the APK update through ApkUpdateManager.onDownloadComplete and sends the
 * IL2CPPDownloaded callback. loadLibs later loads from the installed lib dir or the downloaded
 * one, moving the temp dir into place on a forced update.
 */
package my.alvinex.common.update.manager;

import android.content.Context;

import java.io.File;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.List;

import my.alvinex.common.config.AppConfig;
import my.alvinex.common.config.StoragePaths;
import my.alvinex.common.state.StateCode;
import my.alvinex.common.download.DownloadCanceller;
import my.alvinex.common.download.DownloadListener;
import my.alvinex.common.download.ZipDownloader;
import my.alvinex.common.util.Logger;
import my.alvinex.common.util.ScreenUtil;
import my.alvinex.common.util.io.FileUtil;
import my.alvinex.common.layout.UpdateLoadingView;
import my.alvinex.common.unity.UnityCallbacks;
import my.alvinex.common.update.AppUpdater;
import my.alvinex.common.update.UpdateManager;
import my.alvinex.common.update.install.LibLoader;
import my.alvinex.common.update.manager.instances.ComponentBase;

public class SoUpdateManager extends ComponentBase {
    public String soUrl;
    private boolean showProgress = false;
    /**
     * Makes loadLibs run once per instance, which also keeps the runtime library from being added
     * to libNames twice.
     */
    public boolean loaded = false;
    /**
     * Marks a background download: it selects the temp directory and the chain back into
     * ApkUpdateManager.
     */
    public boolean useServerPath = false;

    /**
     * Raises the stored so version but never lowers it, records whether this was a background
     * download, and sets status 24 only when progress is shown.
     */
    private void onLibDownloaded() {
        if (ScreenUtil.compareVersion(AppUpdater.UpdateState.soState.version, AppConfig.soVersion) != 1) {
            AppUpdater.UpdateState.soState.version = AppConfig.soVersion;
        }
        AppUpdater.UpdateState.soState.flag = useServerPath;
        AppUpdater.UpdateState.save();
        if (showProgress) {
            UpdateManager.getInstance().setStatus(24);
        }
        if (useServerPath) {
            ComponentBase.getInstance(ApkUpdateManager.class).onDownloadComplete();
            // 下载完毕
            UnityCallbacks.sendCallback("IL2CPPDownloaded", null);
        }
    }

    public void startDownload(Context activity, String url) {
        context = activity;
        soUrl = url;
        showProgress = false;
        // Background path: no progress, and checkLibVersion's version test is skipped.
        useServerPath = true;
        downloadLibs(null);
    }

    public void checkLibVersion() {
        if (ScreenUtil.compareVersion(AppUpdater.UpdateState.soState.version, AppConfig.soVersion) != -1) {
            UpdateManager.getInstance().setStatus(24);
        } else {
            AppConfig.failedState = StateCode.so_Loading;
            downloadLibs(null);
        }
    }

    public void setContext(Context unityContext) {
        context = unityContext;
    }

    public void loadLibs() {
        if (loaded) {
            return;
        }
        loaded = true;
        List<String> libnames = UpdateManager.getInstance().info.libNames;
        // Libraries count as current when the running app version is not older than the recorded
        // so version and the update is not forced; they then load from the installed lib path with
        // libNames as is.
        boolean installedLibsUpToDate = ScreenUtil.compareVersion(ScreenUtil.getAppVersionName(context), AppUpdater.UpdateState.soState.version) != -1
                && !AppUpdater.UpdateState.isForced();
        try {
            if (installedLibsUpToDate) {
                String libsDirectory = StoragePaths.getInstalledLibPath(context, AppConfig.libDir);
                LibLoader.load(context, libsDirectory, libnames);
            } else {
                String libType;
                if (!UpdateManager.getInstance().info.resConfig.useMono) {
                    libType = "libil2cpp";
                } else {
                    libType = "mono";
                }
                // Adds the runtime library to the list held by UpdateManager info: libil2cpp
                // unless resConfig.useMono selects mono.
                libnames.add(libType);
                String libsDirectory = StoragePaths.getLibPath(context, AppConfig.libDir);
                // A forced update replaces the lib dir with the temp dir filled by a background
                // download, deleting the old contents first; without a temp dir the existing lib
                // dir is loaded.
                if (AppUpdater.UpdateState.isForced()) {
                    String tempPath = StoragePaths.getLibTempPath(context, AppConfig.libDir);
                    File tempDir = new File(tempPath);
                    if (tempDir.exists()) {
                        File libDir = new File(libsDirectory);
                        FileUtil.deleteFile(libDir, true);
                        tempDir.renameTo(libDir);
                    }
                }
                LibLoader.load(context, libsDirectory, libnames);
            }
        } catch (Throwable tr) {
            Logger.error("加载So异常", tr);
        }
    }

    void downloadLibs(final List<String> zipFiles) {
        if (showProgress) {
            UpdateLoadingView.getInstance().showUpdateLoading();
        }
        // Background downloads go to the temp dir so the lib dir in use is not overwritten until
        // loadLibs moves them on a forced update.
        final File so = useServerPath ? new File(StoragePaths.getLibTempPath(context, AppConfig.libDir))
                : new File(StoragePaths.getLibPath(context, AppConfig.libDir));
        ScreenUtil.reportProgress(context, 10, 0, 1,
                "soft_update_libso");
        Thread task = new ZipDownloader(this.soUrl, so, new DownloadListener() {

            @Override
            public void onSuccess() {

                if (showProgress) {
                    ScreenUtil.reportProgress(context, 10, 1, 1, "soft_update_libso");
                }
                onLibDownloaded();
            }

            @Override
            public void onResponseError(int code) {
                AppConfig.failedState = StateCode.so_Load_Failed;
                // The response code is offset, so 404 becomes 5001404; connection-level exceptions
                // below use 5005, all others 5002.
                ScreenUtil.reportError(5001000 + code, null);
            }

            @Override
            public void onError(Exception e) {
                AppConfig.failedState = StateCode.so_Load_Failed;
                Logger.error(soUrl + "  startDownServerUpdate   " + e.getMessage());
                int errorId = 5002;
                if (e instanceof SocketException || e instanceof UnknownHostException || e instanceof ProtocolException) {
                    errorId = 5005;
                }
                ScreenUtil.reportError(errorId, null);
            }

            @Override
            public void onProgress(int progress, int total) {
                if (showProgress) {
                    ScreenUtil.reportProgress(context, 10, progress, total, "soft_update_libso");
                }
            }
        });
        DownloadCanceller.register(task);
        task.start();
    }

    public void start(String url, String version, boolean showProgress) {
        soUrl = url;
        AppConfig.soVersion = version;
        this.showProgress = showProgress;
        checkLibVersion();
    }
}
