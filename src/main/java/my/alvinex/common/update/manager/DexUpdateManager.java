/*
 * Downloads a dex archive into the dex path when the stored dex version is older than the
 * requested one, then records the new version and sets status 26. start stores the URL, version
 * and progress flag and calls loadDex, which clears the cache dir before delegating to
 * downloadDex. Every path that does not fail ends with status 26, including skipped and
 * already-current cases. On SDK levels above AppConfig.maxSdk each entry point returns without
 * setting any status.
 */
package my.alvinex.common.update.manager;

import android.content.Context;
import android.os.Build;

import java.io.File;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.UnknownHostException;

import my.alvinex.common.config.AppConfig;
import my.alvinex.common.config.StoragePaths;
import my.alvinex.common.state.StateCode;
import my.alvinex.common.download.DownloadCanceller;
import my.alvinex.common.download.DownloadListener;
import my.alvinex.common.download.ZipDownloader;
import my.alvinex.common.util.Logger;
import my.alvinex.common.util.ScreenUtil;
import my.alvinex.common.util.io.FileUtil;
import my.alvinex.common.update.AppUpdater;
import my.alvinex.common.update.UpdateManager;
import my.alvinex.common.update.manager.instances.ComponentBase;

public class DexUpdateManager extends ComponentBase {
    public String dexUrl;
    public String dexVersion;
    private boolean showProgress = false;

    public void loadDex() {
        if (Build.VERSION.SDK_INT > AppConfig.maxSdk) {
            return;
        }
        if (ScreenUtil.compareVersion(AppUpdater.UpdateState.dexState.version, dexVersion) == -1) {
            // The cache directory is removed only when a download will follow.
            FileUtil.deleteFile(new File(StoragePaths.getCachePath(context)), true);
            downloadDex(dexUrl, dexVersion, showProgress);
        } else {
            UpdateManager.getInstance().setStatus(26);
        }
    }

    public void setContext(Context unityContext) {
        context = unityContext;
    }

    /**
     * Repeats the SDK and version checks so it can also be called on its own; a missing context,
     * URL or version is treated as nothing to do and sets status 26.
     */
    void downloadDex(final String dexUrl, final String dexVersion, final boolean showProgress) {
        if (Build.VERSION.SDK_INT > AppConfig.maxSdk) {
            return;
        }
        if (context == null || dexVersion == null || dexVersion.isEmpty() || dexUrl == null
                || dexUrl.isEmpty()) {
            UpdateManager.getInstance().setStatus(26);
            return;
        }
        if (ScreenUtil.compareVersion(AppUpdater.UpdateState.dexState.version, dexVersion) == -1) {
            final String localResPath = StoragePaths.getDexPath(context);
            if (showProgress) {
                ScreenUtil.reportProgress(context, 30, 0, 1,
                        "soft_update_dex");
            }
            DownloadListener listener = new DownloadListener() {

                @Override
                public void onSuccess() {
                    if (showProgress) {
                        ScreenUtil.reportProgress(context, 30, 1, 1, "soft_update_dex");
                    }
                    // The version is saved only after the archive is in place, so a failed
                    // download is attempted again on the next start.
                    AppUpdater.UpdateState.dexState.version = dexVersion;
                    AppUpdater.UpdateState.save();
                    UpdateManager.getInstance().setStatus(26);
                }

                @Override
                public void onResponseError(int code) {
                    AppConfig.failedState = StateCode.dex_Load_Failed;
                    // The response code is offset, so 503 becomes 4001503; connection-level
                    // exceptions below use 4004, all others 4002.
                    ScreenUtil.reportError(code + 4001000, null);
                }

                @Override
                public void onError(Exception e) {
                    AppConfig.failedState = StateCode.dex_Load_Failed;
                    Logger.error("dex_Load_Failed   " + e.getMessage());
                    int errorId = 4002;
                    if (e instanceof SocketException || e instanceof UnknownHostException || e instanceof ProtocolException) {
                        errorId = 4004;
                    }
                    ScreenUtil.reportError(errorId, null);
                }

                // No per-chunk progress is shown, only the 0 of 1 and 1 of 1 reports around the
                // download.
                @Override
                public void onProgress(int progress, int total) {

                }
            };
            Thread task = new ZipDownloader(dexUrl, localResPath, listener);
            DownloadCanceller.register(task);
            task.start();
        } else {
            UpdateManager.getInstance().setStatus(26);
        }
    }

    public void start(String dexUrl, String version, boolean showProgress) {
        if (Build.VERSION.SDK_INT > AppConfig.maxSdk) {
            return;
        }
        this.dexUrl = dexUrl;
        dexVersion = version;
        this.showProgress = showProgress;
        loadDex();
    }
}
