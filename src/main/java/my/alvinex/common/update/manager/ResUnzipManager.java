/*
 * Extracts the bundled archives named in AppConfig.resNames one at a time into the res output dir.
 * The position is kept in config.index and saved after each step, so extraction resumes where it
 * stopped. Each ZipExtractor's callbacks post messages to the handler, which runs onResUnzipped,
 * onUnzipFailed or onUnzipDone, and a success starts the next entry. init must run first because
 * the other methods read info and config. startUnzip and unzipAll are the entry points, guarded by
 * started and running.
 */
package my.alvinex.common.update.manager;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import java.io.InputStream;

import my.alvinex.common.model.update.UpdateInfo;
import my.alvinex.common.model.update.entry.ResProgress;
import my.alvinex.common.config.AppConfig;
import my.alvinex.common.state.StateCode;
import my.alvinex.common.download.DownloadCanceller;
import my.alvinex.common.download.ExtractListener;
import my.alvinex.common.download.ZipExtractor;
import my.alvinex.common.util.Logger;
import my.alvinex.common.util.ScreenUtil;
import my.alvinex.common.unity.UnityCallbacks;
import my.alvinex.common.update.UpdateManager;
import my.alvinex.common.update.manager.instances.ComponentBase;

public class ResUnzipManager extends ComponentBase {
    UpdateInfo info;
    /**
     * Holds the saved index into AppConfig.resNames; set by init from UpdateManager info.
     */
    ResProgress config;
    ResProgress resConfig;
    ZipExtractor unzipTask;
    /**
     * Failures in a row for the current entry; reset on every success, so each entry gets its own
     * three tries.
     */
    int retryCount = 0;
    /**
     * When set, status 30 is sent as the index reaches 2.
     */
    boolean notifyOnFinish = false;

    public int getCurrentIndex() {
        return config.index;
    }

    public boolean isDevMode() {
        return AppConfig.devBuild || AppConfig.testBuild;
    }

    /**
     * Called before each new extraction so any previous task is interrupted first.
     */
    public void interruptUnzip() {
        if (unzipTask != null) {
            unzipTask.interrupt();
        }
    }

    public void onUnzipDone() {
        running = false;
    }

    public void unzipRes(String res) {
        interruptUnzip();
        // Archives are read from the classpath; a missing one is logged and posted as a success,
        // so the index still moves on.
        InputStream inputStream = ResUnzipManager.class.getResourceAsStream(res);
        if (inputStream == null) {
            Logger.warn("没有获取到文件，跳过解压" + res);
            handler.sendEmptyMessage(6);
            return;
        }
        Logger.info("开始解压:" + res);
        unzipTask = new ZipExtractor(inputStream,
                ScreenUtil.getResOutputDir(context),
                new ExtractListener() {

                    @Override
                    public void onSuccess() {
                        handler.sendEmptyMessage(6);
                        Logger.info("解压完成:");
                    }

                    @Override
                    public void onError(Exception e) {
                        handler.sendEmptyMessage(8);
                        Logger.error("解压GameRes失败" + e.getMessage());
                    }

                    @Override
                    public void onEmpty() {
                        // Only logs: no message is posted, so nothing from here moves the index.
                        Logger.warn("没有拿到压缩资源");
                    }

                    @Override
                    public void onProgress(int progress, int total) {
                    }
                });
        DownloadCanceller.register(unzipTask);
        unzipTask.start();
    }

    /**
     * Before init, getResIndex returns the list length, so this is false.
     */
    public boolean hasMoreRes() {
        return getResIndex() < AppConfig.resNames.length;
    }

    public boolean running = false;
    public boolean started = false;

    /**
     * Runs once until completion or a final failure clears started. An index at or past the end is
     * clamped to the length without extracting; a negative index sends the callback and stops.
     */
    public void startUnzip(boolean notifyOnFinish) {
        if (started) {
            return;
        }
        started = true;
        this.notifyOnFinish = notifyOnFinish;
        retryCount = 0;
        if (notifyOnFinish && config.index == 2) {
            UpdateManager.getInstance().setStatus(30);
        }
        info.save();
        UnityCallbacks.sendCallback(UnityCallbacks.emptyMessage, String.valueOf(config.index));
        if (config.index < 0) {
            return;
        }
        if (config.index < AppConfig.resNames.length) {
            unzipNext();
        } else {
            config.index = AppConfig.resNames.length;
        }
    }

    public void restart() {
        unzipAll(notifyOnFinish);
    }

    /**
     * With local resources or an index already at the end, message 19 clears running at once; dev
     * and test builds always restart from index 0.
     */
    public void unzipAll(boolean notifyOnFinish) {
        if (running) {
            return;
        }
        running = true;
        this.notifyOnFinish = notifyOnFinish;
        retryCount = 0;
        if (!AppConfig.localRes) {
            if (isDevMode()) {
                config.index = 0;
                unzipNext();
            } else {
                if (config.index < AppConfig.resNames.length) {
                    unzipNext();
                } else {
                    handler.sendEmptyMessage(19);
                    if (this.notifyOnFinish) {
                        UpdateManager.getInstance().setStatus(30);
                    }
                }
            }
        } else {
            handler.sendEmptyMessage(19);
            if (this.notifyOnFinish) {
                UpdateManager.getInstance().setStatus(30);
            }
        }
    }

    /**
     * After the third failure in a row it reports 8002, or 8001 when the first entry (index 0)
     * failed, and clears both flags so a later start can run again.
     */
    public void onUnzipFailed() {
        retryCount++;
        if (retryCount >= 3) {
            int code = config.index > 0 ? 8002 : 8001;
            AppConfig.failedState = StateCode.unzip_reszip_failed;
            ScreenUtil.reportError(code, null);
            running = false;
            started = false;
            return;
        }
        unzipNext();
    }

    /**
     * With three names the index goes 0, 1, 2, 3; at 3 it is clamped, both flags are cleared and
     * unzipNext then does nothing.
     */
    public void onResUnzipped() {
        retryCount = 0;
        config.index++;
        if (notifyOnFinish) {
            if (config.index == 2) {
                UpdateManager.getInstance().setStatus(30);
            }
        }
        info.save();
        UnityCallbacks.sendCallback(UnityCallbacks.emptyMessage, String.valueOf(config.index));
        if (config.index < 0) {
            return;
        }
        if (config.index >= AppConfig.resNames.length) {
            config.index = AppConfig.resNames.length;
            running = false;
            started = false;
        }
        unzipNext();
    }

    public int getResIndex() {
        return info != null && config != null
                ? config.index
                : AppConfig.resNames.length;
    }

    public void init(Context unityContext) {
        context = unityContext;
        info = UpdateManager.getInstance().info;
        config = info.config;
        resConfig = info.resConfig;
    }

    /**
     * Indices from 0 to the length are accepted, but only those below the length extract anything.
     */
    void unzipNext() {
        if (config.index >= 0 && config.index <= AppConfig.resNames.length) {
            if (config.index < AppConfig.resNames.length) {
                unzipRes(AppConfig.resNames[config.index]);
            }
        }
    }

    /**
     * The no-argument Handler is bound to the looper of the thread that creates this object, so
     * the step methods run there rather than on extractor threads.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 6:
                    onResUnzipped();
                    break;
                case 8:
                    onUnzipFailed();
                    break;
                case 19:
                    onUnzipDone();
                    break;
                default:
                    break;
            }
        }
    };
}
