/*
 * A singleton that drives the update screen as a message-driven state machine on the main thread.
 * startUpdate binds the activity, wires the component managers and starts the splash. After that,
 * each step reports back by posting an int to the shared handler, and onMessage chooses the next
 * step. Messages that arrive after release clears the activity are dropped.
 */
package my.alvinex.common.update;

import android.app.Activity;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import my.alvinex.common.config.AppConfig;
import my.alvinex.common.config.ResourceLookup;
import my.alvinex.common.config.ResourceLookup.ResourceType;
import my.alvinex.common.layout.UpdateLoadingView;
import my.alvinex.common.model.update.UpdateInfo;
import my.alvinex.common.model.update.entry.VersionInfo;
import my.alvinex.common.unity.UnityCallbacks;
import my.alvinex.common.update.manager.ApkUpdateManager;
import my.alvinex.common.update.manager.DexUpdateManager;
import my.alvinex.common.update.manager.ResUnzipManager;
import my.alvinex.common.update.manager.SoUpdateManager;
import my.alvinex.common.update.manager.instances.ComponentBase;
import my.alvinex.common.util.ScreenUtil;

/**
 * 更新流程：闪屏 → 版本配置 → 更新提示 → so(24) → dex(26) → 解压原始 apk(22) → 重新打包(20)
 * → 安装或重启提示 → 解压包内资源(30) → 进度到达目标(93)后进入游戏。
 * setStatus 与 sendEvent 只向主线程发消息，后台线程可以调用。
 */
public class UpdateManager {
    private static UpdateManager instance;
    public UpdateInfo info;
    public String key;
    private Activity activity;
    private Class<?> mainActivity;
    /**
     * Set by 30 when resources finish unzipping. 93 switches activities only when this is true, so
     * the game starts only once resources are ready and progress has reached its target.
     */
    private boolean ready;
    /**
     * soChanged and dexChanged are computed at 16 and reused at 24 (whether to run dex) and at 20
     * (whether to show the restart tip).
     */
    private boolean soChanged;
    private boolean dexChanged;

    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Because release nulls activity, messages that background threads post late are
            // ignored instead of touching a finished screen.
            if (activity != null) {
                onMessage(msg.what);
            }
        }
    };

    public static UpdateManager getInstance() {
        if (instance == null) {
            instance = new UpdateManager();
        }
        return instance;
    }

    public void startUpdate(Activity activity, Class<?> main, String key) {
        this.activity = activity;
        this.mainActivity = main;
        // Set here, before the splash ends, so downloadConfig at 12 can build its URL.
        this.key = key;
        ready = false;
        activity.setContentView(ResourceLookup.getIdentifier(activity, "activity_update", ResourceType.layout));
        UpdateLoadingView view = UpdateLoadingView.getInstance();
        view.attach(activity, handler);
        ComponentBase.getInstance(ApkUpdateManager.class).setContext(activity);
        ComponentBase.getInstance(SoUpdateManager.class).setContext(activity);
        ComponentBase.getInstance(DexUpdateManager.class).setContext(activity);
        ComponentBase.getInstance(ResUnzipManager.class).init(activity);
        // Run before the splash starts; its boolean result is ignored here, unlike at status 20.
        ComponentBase.getInstance(ApkUpdateManager.class).installIfNeeded();
        view.showFirstWindow();
        view.playSplashAnimation();
    }

    public void setStatus(int status) {
        handler.sendEmptyMessage(status);
    }

    public void sendEvent(int event) {
        // Uses the same handler and what field as setStatus, so events and statuses share one
        // number space: 0x12 is 18 and 0x1b is 27, which no status handled below uses.
        handler.sendEmptyMessage(event);
    }

    public void release() {
        UpdateLoadingView.getInstance().cancelProgressTimers();
        activity = null;
    }

    /** 还有包内资源没解压时从已保存的 index 继续（两个已解压则先进入游戏），否则直接完成 */
    private void unzipRes() {
        ResUnzipManager unzip = ComponentBase.getInstance(ResUnzipManager.class);
        if (unzip.hasMoreRes()) {
            unzip.startUnzip(true);
        } else {
            unzip.unzipAll(true);
        }
    }

    private void onMessage(int what) {
        UpdateLoadingView view = UpdateLoadingView.getInstance();
        VersionInfo v = info.versionInfo;
        switch (what) {
            case 12: // 闪屏结束
                view.showSplashState();
                info.downloadConfig();
                break;
            case 16: // 版本配置已下载
                // downloadConfig posts 16 right after parse assigns versionInfo, so v is already
                // set when this runs.
                AppConfig.downloadSizeMB = v.size;
                boolean dexNewer = ScreenUtil.compareVersion(AppUpdater.UpdateState.dexState.version, v.dexVersion) == -1;
                soChanged = ScreenUtil.compareVersion(AppUpdater.UpdateState.soState.version, v.soVersion) == -1;
                // A newer dex still brings up the update tip when SDK_INT is above maxSdk, but
                // dexChanged is then false, so 24 skips the dex step.
                dexChanged = dexNewer && Build.VERSION.SDK_INT <= AppConfig.maxSdk;
                if (soChanged || dexNewer
                        || ScreenUtil.compareVersion(AppUpdater.UpdateState.apkState.version, v.version) == -1) {
                    view.showUpdateTip(v.size, ScreenUtil.isWifi(activity));
                } else {
                    unzipRes();
                }
                break;
            case 0x1b: // 点击更新
                view.showUpdateState();
                // The chain always starts with so, whatever changed; each later step is started by
                // the status the step before it reports.
                ComponentBase.getInstance(SoUpdateManager.class).start(v.soUrl, v.soVersion, true);
                break;
            case 24: // so 完成
                if (dexChanged) {
                    ComponentBase.getInstance(DexUpdateManager.class).start(v.dexUrl, v.dexVersion, true);
                    break;
                }
                // 没有 dex 要更新：同 26 继续
            case 26: // dex 完成
                ComponentBase.getInstance(ApkUpdateManager.class).unzipApk(true);
                break;
            case 22: // 原始 apk 已解压
                ComponentBase.getInstance(ApkUpdateManager.class).start(v.apkPath, v.version, true);
                break;
            case 20: // apk 已更新
                // true means installation has taken over, so the flow stops here. Otherwise a
                // restart tip is shown when so or dex changed, because AppUpdater loads both only
                // at app start.
                if (ComponentBase.getInstance(ApkUpdateManager.class).installIfNeeded()) {
                    break;
                }
                if (soChanged || dexChanged) {
                    view.showRestartTip(false);
                } else {
                    unzipRes();
                }
                break;
            case 0x12: // 稍后重启
                unzipRes();
                break;
            case 30: // 包内资源解压完成
                ready = true;
                break;
            case 93: // 进度到达目标
                if (ready) {
                    // Cleared before switching, so a repeated 93 cannot start the main activity
                    // twice.
                    ready = false;
                    view.cancelProgressTimers();
                    UnityCallbacks.switchActivity(activity, mainActivity);
                }
                break;
            default:
                break;
        }
    }
}
