/*
 * Drives a loading and update screen. It binds views from the host activity by resource name and
 * shows the splash, update-prompt, restart, quit and error panels. A single overall percentage is
 * drawn on a progress bar whose raw value is the percent times 100. Real progress arrives through
 * updateStage, updateProgressMessage and updateDownloadProgress. Meanwhile startInitProgress and
 * startDownloadProgress run a 50 ms Timer that posts to a Handler to advance the bar on its own,
 * and they send message 93 to the host handler once the target percent is reached. The shared
 * currentPercent feeds both the bar logic and a once-per-second speed estimate, and attachInMode
 * must run before any method that touches the views.
 */
package my.alvinex.common.layout;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.example.commonlib.R;

import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import my.alvinex.common.config.AppConfig;
import my.alvinex.common.config.LoadingState;
import my.alvinex.common.config.ResourceLookup;
import my.alvinex.common.config.ResourceLookup.ResourceType;
import my.alvinex.common.state.StateCode;
import my.alvinex.common.download.DownloadCanceller;
import my.alvinex.common.model.update.UpdateInfo;
import my.alvinex.common.util.Logger;
import my.alvinex.common.util.ScreenUtil;
import my.alvinex.common.update.UpdateManager;
import my.alvinex.common.update.manager.ApkInstaller;
import my.alvinex.common.update.manager.ApkUpdateManager;
import my.alvinex.common.update.manager.DexUpdateManager;
import my.alvinex.common.update.manager.NecessaryResManager;
import my.alvinex.common.update.manager.ResUnzipManager;
import my.alvinex.common.update.manager.SoUpdateManager;
import my.alvinex.common.update.manager.instances.ComponentBase;

public class UpdateLoadingView {
    // 游戏logo显示
    public ImageView logoImage;
    // 主界面
    public RelativeLayout firstActivityWnd;
    // 更新界面
    public RelativeLayout updateLoadingWnd;

    /**
     * The view fields from here on are filled by attachInMode, which looks up each id by name
     * through ResourceLookup. They stay null until it runs. showRestartTip and showUpdateTip log
     * and return in that case.
     */
    public ProgressBar downProgressBar;
    public TextView downProgressLabel;
    public RelativeLayout updateTipWnd;
    public RelativeLayout restartTipWnd;
    public RelativeLayout quitGameWnd;
    public ImageView loadingRotate;
    public ImageView shImage;
    public TextView updateDesc;
    // 更新按钮
    public Button updateButton;
    // 更新取消按钮
    public Button updateCancelButton;
    // error
    public RelativeLayout errorTipWnd;
    public TextView errorTipCode;
    public TextView errorTipDesc;
    public Button errorTipButton;
    public Button restartButton;
    public Button restartLaterButton;
    public Button quitButton;
    public Button cancelQuitButton;

    /**
     * Action chosen by applyErrorButton for the error now shown: 0 retries, 2 opens settings, and
     * any other value exits the process.
     */
    private int errorAction;

    /**
     * Created lazily by getInstance and shared by every caller.
     */
    private static UpdateLoadingView instance;
    /**
     * Set by attachInMode, which also casts it to Activity, so it has to be an Activity.
     */
    Context context;
    Activity activity;
    /**
     * Receives message 93 from the progress tasks and message 12 after the splash animation.
     */
    Handler hostHandler;

    /**
     * Percent at which the current stage began. updateProgressMessage interpolates from here
     * toward the stage's target and refreshes it whenever the stage id changes.
     */
    public int previousPercent;
    /**
     * High-water mark in percent (0 to 100) used by updateProgressBar, so the bar never moves
     * backward through that method. Nothing in this class lowers it.
     */
    private float maxProgressFraction;
    /**
     * Simulated progress on the bar's scale of percent times 100, where 10000 is full. The timer
     * handlers add progressStep to it on each tick, and resetProgress sets it back to 0.
     */
    private int downloadedProgress;

    // 更新进度增长
    Timer progressTimer;
    /**
     * Task, timer and handler of the simulated progress run. cancelProgressTimers clears the task
     * and timer before a new run starts, so only one timer feeds progressHandler.
     */
    TimerTask progressTask;
    Handler progressHandler;
    /**
     * Static, so the elapsed time behind the speed estimate counts from the first attach in the
     * process rather than from each reattach.
     */
    private static long startTime;

    /**
     * Runs speedTask once a second after a 1.5 s delay. speedText keeps the last formatted rate,
     * which updateProgressMessage appends to the label.
     */
    private Timer speedTimer;
    private long lastUpdateTime = 0;
    private float lastSpeed = 0;
    private String speedText = "0KB/s";

    /**
     * Stage id last passed to updateProgressMessage; -1 until the first call.
     */
    public int currentStageId = -1;

    /**
     * Runs on the Timer's own thread and only rewrites speedText, which the UI side reads on its
     * next progress update. A TimerTask can be scheduled only once, which is why attachInMode
     * schedules it only while speedTimer is still null.
     */
    TimerTask speedTask = new TimerTask() {

        @Override
        public void run() {
            updateSpeedText();
        }
    };

    /**
     * A caller sets this to true to make startInitProgress speed up. While it is true, the step
     * grows by 5 per tick up to 100 instead of shrinking. startInitProgress resets it to false.
     */
    public boolean stalled;

    protected final int idleMode = 0;
    protected final int splashMode = 1;
    protected final int updateMode = 2;
    /**
     * Percent at which the progress tasks stop ticking and start sending message 93. It is 100 for
     * the init run and ProgressCalculator.computePartialPercent() for the download run.
     */
    float targetPercent = 100.0f;
    /**
     * Amount added to downloadedProgress on each 50 ms tick, in hundredths of a percent. Each run
     * overwrites it from AppConfig. Example: a step of 30 adds 0.3 percent per tick, about 6
     * percent a second.
     */
    public float progressStep = 30.0f;

    /**
     * 重试失败步骤
     */
    private void retryFailedStep() {
        errorTipWnd.setVisibility(View.INVISIBLE);
        ScreenUtil.onRetry();
        UpdateInfo updateInfo = UpdateManager.getInstance().info;
        // The error panel is already hidden at this point, so it stays hidden even when there is
        // no UpdateInfo and nothing is retried.
        if (updateInfo == null) {
            return;
        }
        // Outstanding downloads are cancelled and the progress state is reset to stage 0 before
        // the retry, so the retried step starts with an empty stage queue.
        DownloadCanceller.cancelAll();
        resetState();
        // Each listed failure state restarts only the failed step through its manager from
        // ComponentBase. A state not listed here has no retry path, and the process exits.
        if (AppConfig.failedState == StateCode.Versoin_Download_Failed) {
            Logger.log("配置文件下载失败，重新下载");
            updateInfo.downloadConfig();
        } else if (AppConfig.failedState == StateCode.sourceAPK_Unzip_Failed) {
            ComponentBase.getInstance(ApkUpdateManager.class).unzipApk(true);
        } else if (AppConfig.failedState == StateCode.so_Load_Failed) {
            ComponentBase.getInstance(SoUpdateManager.class).checkLibVersion();
        } else if (AppConfig.failedState == StateCode.androidAssest_failed) {
            ComponentBase.getInstance(ApkUpdateManager.class).checkAndStart();
        } else if (AppConfig.failedState == StateCode.dex_Load_Failed) {
            ComponentBase.getInstance(DexUpdateManager.class).loadDex();
        } else if (AppConfig.failedState == StateCode.NecessaryRes_Load_Failed) {
            ComponentBase.getInstance(NecessaryResManager.class).retry();
        } else if (AppConfig.failedState == StateCode.apkInstallFailed) {
            ComponentBase.getInstance(ApkInstaller.class).install();
        } else if (AppConfig.failedState == StateCode.unzip_reszip_failed) {
            ComponentBase.getInstance(ResUnzipManager.class).restart();
        } else {
            System.exit(0);
        }
    }


    /**
     * Stage ids that have reported progress but not finished, in arrival order. When the current
     * stage finishes, the head of this list becomes current.
     */
    private List<Integer> pendingStages = new LinkedList<Integer>();
    /**
     * Stage whose progress is drawn. It is -1 at start and whenever the queue empties, and 0 after
     * resetState. Any value above 0 keeps other new stages from drawing, while 0 or less lets the
     * next new stage take over.
     */
    private Integer currentStage = -1;

    /**
     * Creates the object on the first call and returns that same object on every later call. Its
     * views are bound only once attachInMode runs on it.
     */
    public static UpdateLoadingView getInstance() {
        if (instance == null) {
            instance = new UpdateLoadingView();
        }
        return instance;
    }


    private void showProgressBar() {
        if (downProgressBar.getVisibility() != View.VISIBLE) {
            downProgressBar.setVisibility(View.VISIBLE);
        }
    }


    private void updateSpeedText() {
        long nowTime = System.currentTimeMillis();
        // Rate in KB/s is the fraction done, times total MB (download plus extra), times 1024 KB
        // per MB, times 1000 ms per s, divided by elapsed ms. Example: 50 percent of 100 MB after
        // 20000 ms gives 0.5*100*1024*1000/20000 = 2560 KB/s, shown as 2.50M/s. The 1.5 s
        // scheduling delay keeps the elapsed time above zero.
        float speed = currentPercent / 100.0f * (AppConfig.downloadSizeMB + AppConfig.extraSizeMB) * 1024f * 1000f / (nowTime - startTime);// KB/s
        if (speed > 1000) {
            speedText = String.format("%.2fM/s", speed / 1024f);
        } else if (speed != 0) {
            speedText = String.format("%.2fKB/s", speed);
        }

        // The timer stops itself once the percent reaches 100. speedTimer stays non-null
        // afterwards, so attachInMode does not start it again.
        if (currentPercent >= 100) {
            if (speedTimer != null) {
                speedTimer.cancel();
            }
        }
    }


    /**
     * 当前进度百分比，包含了所有阶段
     */
    public int currentPercent;

    private void setCurrentPercent(int percent) {
        if (currentPercent == percent) {
            return;
        }
        currentPercent = percent;
    }

    /**
     * Restarts the simulated init progress from zero. That run writes the bar through
     * setProgressBarValue, which does not consult the high-water mark, so the bar can drop back
     * here.
     */
    private void resetProgress() {
        downloadedProgress = 0;
        startInitialProgress();
    }

    /**
     * 确保进度条不会倒退
     */
    private void updateProgressBar(float percent) {
        if (downProgressBar != null) {
            // percent runs from 0 to 100 and the bar takes it times 100, so 42.5 becomes 4250. A
            // value below the highest one already set is ignored.
            if (percent < maxProgressFraction) {
                return;
            }
            maxProgressFraction = percent;
            downProgressBar.setProgress((int) (percent * 100));
        }
    }

    /**
     * Writes a raw bar value with no high-water check. The init run uses it because its value is
     * already in hundredths of a percent.
     */
    private void setProgressBarValue(int barValue) {
        if (downProgressBar != null) {
            downProgressBar.setProgress(barValue);
        }
    }

    private void startDownloadProgress() {
        progressStep = AppConfig.downloadProgressStep;
        // The handler is created on the calling thread's Looper, so its ticks run there; the
        // TimerTask below only posts messages to it.
        progressHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // int += float truncates the sum. Each tick feeds the running total to stage 80,
                // where 10000 means the stage-80 target is fully reached.
                downloadedProgress += progressStep;
                updateProgressMessage(80, downloadedProgress, "下载中...");
            }
        };
        // Any earlier run is stopped first so that only one timer ticks.
        cancelProgressTimers();
        if (currentPercent < 100) {
            currentPercent++;
        }

        progressTask = new TimerTask() {
            @Override
            public void run() {
                // The task is not cancelled on reaching the target, so the host receives message
                // 93 every 50 ms until cancelProgressTimers runs.
                if (currentPercent < targetPercent) {
                    Message message = new Message();
                    message.what = 1;
                    progressHandler.sendMessage(message);
                } else {
                    hostHandler.sendEmptyMessage(93);
                }
            }
        };

        // Assigned before scheduling so that the first tick already compares against the partial
        // target.
        targetPercent = ProgressCalculator.computePartialPercent();
        progressTimer = new Timer();
        progressTimer.schedule(progressTask, 0L, 50L);
    }

    /**
     * 根据错误码设置按钮文字，并返回按钮的操作类型
     */
    public int applyErrorButton(int errorCode) {
        // Example: 7003 gives an exit label and returns 1; 9001 or 9002 give a settings label and
        // return 2; any other code, such as 500, gives a retry label and returns 0.
        if (errorCode == 7003) {
            errorTipButton.setText("退   出");
            return 1;
        } else if (errorCode == 9001 || errorCode == 9002) {
            errorTipButton.setText("立即开启");
            return 2;
        }
        errorTipButton.setText("重   试");
        return 0;
    }

    /**
     * 显示重启提示
     */
    public void showRestartTip(boolean withRestartLaterButton) {
        // A null restartTipWnd means attachInMode has not bound the views yet.
        if (restartTipWnd == null) {
            Log.e("Android", "界面未加载");
            return;
        }
        loadingRotate.setVisibility(View.INVISIBLE);
        restartTipWnd.setVisibility(View.VISIBLE);
        // With the flag true, the later button is hidden and the restart button is re-anchored
        // from the right edge to the center. With it false, the later button is shown and the
        // layout rules are left as they are.
        restartLaterButton.setVisibility(withRestartLaterButton ? View.INVISIBLE : View.VISIBLE);
        if (withRestartLaterButton) {
            RelativeLayout.LayoutParams btnParams = (RelativeLayout.LayoutParams) restartButton.getLayoutParams();
            btnParams.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            btnParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            restartButton.setLayoutParams(btnParams);
        }
        // Pops the panel in: it scales from 0 to 1 around its center while fading in from
        // transparent, both over 300 ms with a shared interpolator.
        ScaleAnimation scaleAnimation = new ScaleAnimation(0, 1, 0, 1,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);

        AlphaAnimation aa = new AlphaAnimation(0, 1);
        AnimationSet animationSet = new AnimationSet(true);
        animationSet.addAnimation(scaleAnimation);
        animationSet.addAnimation(aa);
        animationSet.setDuration(300);
        restartTipWnd.startAnimation(animationSet);
    }

    public void showUpdateTip(float gameWholePackageMB, boolean isWifiNet) {
        if (loadingRotate == null) {
            Log.e("Android", "界面未加载");
            return;
        }
        loadingRotate.setVisibility(View.INVISIBLE);
        updateTipWnd.setVisibility(View.VISIBLE);
        // Requires UpdateManager's info and its versionInfo to be present, since the message is
        // built from them.
        String version = UpdateManager.getInstance().info.versionInfo.version;
        String tip = "";
        // The network wording follows ScreenUtil.isWifi(context) at call time. Html.fromHtml
        // renders the font tags so that the size and the network type appear colored.
        if (!ScreenUtil.isWifi(context)) {
            tip = String.format("游戏版本已更新至%s，更新包大小为<font color=\"#11ca60\">%.2fMB</>，检测到您当前为<font color=\"#11ca60\">非wifi网络</>，是否立刻更新?", version, gameWholePackageMB);
        } else {
            tip = String.format("游戏版本已更新至%s，更新包大小为<font color=\"#11ca60\">%.2fMB</>，检测到您当前为<font color=\"#11ca60\">wifi网络</>，是否立刻更新?", version, gameWholePackageMB);
        }

        updateDesc.setText(Html.fromHtml(tip));
        // Same pop-in as the restart panel.
        ScaleAnimation scaleAnimation = new ScaleAnimation(0, 1, 0, 1,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        AlphaAnimation aa = new AlphaAnimation(0, 1);
        AnimationSet animationSet = new AnimationSet(true);
        animationSet.addAnimation(scaleAnimation);
        animationSet.addAnimation(aa);
        animationSet.setDuration(300);
        updateTipWnd.startAnimation(animationSet);
    }

    /**
     * 显示异常
     *
     * @param errorCode
     * @param message
     */
    public void showError(int errorCode, Object message) {
        // A second error that arrives while one is showing is dropped, so the first code and
        // message stay on screen.
        if (errorTipWnd.getVisibility() == View.VISIBLE) {
            return;
        }
        hideLoadingRotate();
        errorTipWnd.setVisibility(View.VISIBLE);
        // A null message lets ScreenUtil build the text from the code alone.
        if (message == null) {
            errorTipDesc.setText(ScreenUtil.getErrorMessage(context, errorCode, null));
        } else {
            errorTipDesc.setText(ScreenUtil.getErrorMessage(context, errorCode, message.toString()));
        }
        final String codeDescription = context.getResources().getString(R.string.error_code);

        // Example: code 7003 shows the error_code string followed by " (7003)".
        final String text = String.format("%s (%d)", codeDescription, errorCode);
        errorTipCode.setText(text);
        errorAction = applyErrorButton(errorCode);

        // Every call replaces the button's listener with one that matches the action just
        // returned.
        if (errorAction == 0) {
            errorTipButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    retryFailedStep();
                }

            });
        } else if (errorAction == 2) {
            errorTipButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    ScreenUtil.openSettings(context);
                }

            });
        } else {
            // Action 1, and any other value, exits the process.
            errorTipButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    System.exit(0);
                }
            });
        }
        ScaleAnimation scaleAnimation = new ScaleAnimation(0, 1, 0, 1,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        AlphaAnimation aa = new AlphaAnimation(0, 1);
        AnimationSet animationSet = new AnimationSet(true);
        animationSet.addAnimation(scaleAnimation);
        animationSet.addAnimation(aa);
        animationSet.setDuration(300);
        errorTipWnd.startAnimation(animationSet);
    }


    /**
     * 显示更新中界面
     */
    public void showUpdateLoading() {
        // Each progress update calls this method, so it switches panels only when the loading
        // panel is still hidden.
        if (updateLoadingWnd.getVisibility() != View.VISIBLE) {
            loadingRotate.setVisibility(View.INVISIBLE);
            updateTipWnd.setVisibility(View.INVISIBLE);
            updateLoadingWnd.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 更新进度
     *
     * @param stageId
     * @param progress
     * @param msg
     */
    public void updateStage(int stageId, int progress, String msg) {
        // progress is in hundredths of a percent, so integer division treats 10000 to 10099 as
        // finished: 10000/100 is 100, while 9999/100 is 99.
        if (progress / 100 == 100) {
            updateProgressMessage(stageId, progress, msg);
            // A finished stage is drawn even when it is not the current one.
            if (pendingStages.contains(stageId)) {
                // The finished stage leaves the queue and its head, or -1 when none is left, is
                // current.
                pendingStages.remove((Integer) stageId);
                this.currentStage = (pendingStages.size() > 0 ? pendingStages.get(0) : -1);
            }
        } else {

            // A new stage is queued, and it takes over only when no stage above 0 is current.
            // Progress from a queued stage that is not current is dropped until that stage becomes
            // the head.
            if (this.currentStage != stageId) {
                if (!pendingStages.contains(stageId)) {
                    pendingStages.add(stageId);
                    if (this.currentStage > 0) {
                        return;
                    } else {
                        this.currentStage = stageId;
                    }
                } else {
                    return;
                }
            }
            updateProgressMessage(stageId, progress, msg);
        }
    }

    /**
     * 关闭菊花旋转
     */
    public void hideLoadingRotate() {
        // Stops the endless rotation started by showLoadingRotate before hiding the view.
        loadingRotate.clearAnimation();
        loadingRotate.setVisibility(View.INVISIBLE);
    }

    /**
     * 显示第一层窗口
     */
    public void showFirstWindow() {
        shImage.setVisibility(View.INVISIBLE);
        firstActivityWnd.setVisibility(View.VISIBLE);
    }

    public void startInitialProgress() {
        startInitProgress(10);
    }

    /**
     * 启动初始的进度
     */
    public void startInitProgress(int waittingProgress) {
        // Each run reloads the step from AppConfig and clears displayPercent and stalled, so the
        // slowdown or speed-up of an earlier run does not carry over.
        progressStep = AppConfig.initProgressStep;
        displayPercent = 0;
        stalled = false;
        // This local startTime shadows the static field and measures only this run's elapsed time
        // for the slowdown.
        final long startTime = System.currentTimeMillis();
        progressHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                downloadedProgress += progressStep;
                // Once more than 80 percent is displayed, the step shrinks by 0.5 per tick down to
                // 10, so the bar crawls near the end unless stalled is set.
                if (displayPercent > 80 && !stalled) {
                    progressStep -= 0.5f;
                    if (progressStep < 10.0f) {
                        progressStep = 10.0f;
                    }
                } else if (!stalled) {
                    // Below that point, each tick subtracts 0.02 times the elapsed seconds, capped
                    // at 0.2 from 10 s on, with a floor of 20. Example: at 5 s, each tick removes
                    // 0.1.
                    float elapsedSeconds = (System.currentTimeMillis() - startTime) / 1000.0f;
                    float slowdown = elapsedSeconds * 0.02f;
                    if (slowdown > 0.2f) {
                        slowdown = 0.2f;
                    }
                    progressStep -= slowdown;
                    if (progressStep < 20.0f) {
                        progressStep = 20.0f;
                    }
                } else {
                    // When stalled, the step grows by 5 per tick up to 100, which is a full
                    // percent per 50 ms tick, so the run finishes quickly.
                    progressStep += 5.0f;
                    if (progressStep > 100.0f) {
                        progressStep = 100.0f;
                    }
                }
                // updateInitProgress writes the raw value to the bar and returns the clamped
                // percent, which drives the branches above. currentPercent is the value that the
                // timer task compares with the target of 100.
                displayPercent = updateInitProgress(81, downloadedProgress, "正在初始化");
                currentPercent = downloadedProgress / 100;
            }
        };

        cancelProgressTimers();

        // Same stop rule as the download run: once 100 is reached, message 93 repeats on every
        // tick.
        progressTask = new TimerTask() {
            @Override
            public void run() {
                if (currentPercent < targetPercent) {
                    Message message = new Message();
                    message.what = 1;
                    progressHandler.sendMessage(message);
                } else {
                    hostHandler.sendEmptyMessage(93);
                }
            }
        };
        targetPercent = 100.0f;
        progressTimer = new Timer();
        progressTimer.schedule(progressTask, 0L, 50L);
    }

    public void hideAllWindows() {
        firstActivityWnd.setVisibility(View.INVISIBLE);
        updateTipWnd.setVisibility(View.INVISIBLE);
        updateLoadingWnd.setVisibility(View.INVISIBLE);
        loadingRotate.setVisibility(View.INVISIBLE);
        restartTipWnd.setVisibility(View.INVISIBLE);
        errorTipWnd.setVisibility(View.INVISIBLE);
        quitGameWnd.setVisibility(View.INVISIBLE);
    }

    /**
     * Leaves only the first window visible, with the logo scaled to zero, and restarts the init
     * progress from zero.
     */
    public void showSplashState() {
        firstActivityWnd.setVisibility(View.VISIBLE);
        logoImage.setScaleX(0);
        logoImage.setScaleY(0);
        updateTipWnd.setVisibility(View.INVISIBLE);
        updateLoadingWnd.setVisibility(View.INVISIBLE);
        loadingRotate.setVisibility(View.INVISIBLE);
        restartTipWnd.setVisibility(View.INVISIBLE);
        errorTipWnd.setVisibility(View.INVISIBLE);
        quitGameWnd.setVisibility(View.INVISIBLE);
        resetProgress();
    }


    /**
     * The loading panel is made visible and then invisible again further down, so it ends hidden
     * until a progress update calls showUpdateLoading. After that, the simulated download run
     * starts.
     */
    public void showUpdateState() {
        firstActivityWnd.setVisibility(View.VISIBLE);
        updateLoadingWnd.setVisibility(View.VISIBLE);
        logoImage.setScaleX(0);
        logoImage.setScaleY(0);
        updateTipWnd.setVisibility(View.INVISIBLE);
        updateLoadingWnd.setVisibility(View.INVISIBLE);
        loadingRotate.setVisibility(View.INVISIBLE);
        restartTipWnd.setVisibility(View.INVISIBLE);
        errorTipWnd.setVisibility(View.INVISIBLE);
        quitGameWnd.setVisibility(View.INVISIBLE);
        startDownloadProgress();
    }

    /**
     * 获取界面
     *
     * @param ctx
     * @param handler
     */
    public void attach(Context ctx, Handler handler) {
        attachInMode(ctx, handler, StateCode.Normal);
    }

    int displayPercent;

    /**
     * ctx is cast to Activity. Calling this again rebinds every view and listener to the new
     * activity, but startTime and speedTimer keep the values from the first call.
     */
    public void attachInMode(Context ctx, Handler handler, StateCode mode) {
        context = ctx;
        hostHandler = handler;
        activity = (Activity) ctx;

        LayoutAdapter.adaptLayout(activity);

        logoImage = (ImageView) activity.findViewById(ResourceLookup.getIdentifier(ctx, "logo", ResourceType.id));
        shImage = (ImageView) activity.findViewById(ResourceLookup.getIdentifier(ctx, "sh", ResourceType.id));
        firstActivityWnd = (RelativeLayout) activity.findViewById(ResourceLookup.getIdentifier(ctx, "FirstActivityWnd", ResourceType.id));
        updateLoadingWnd = (RelativeLayout) activity.findViewById(ResourceLookup.getIdentifier(ctx, "updateloadingWnd", ResourceType.id));
        downProgressBar = (ProgressBar) activity.findViewById(ResourceLookup.getIdentifier(ctx, "downProgressBar", ResourceType.id));
        downProgressLabel = (TextView) activity.findViewById(ResourceLookup.getIdentifier(ctx, "downProgressLabel", ResourceType.id));

        loadingRotate = (ImageView) activity.findViewById(ResourceLookup.getIdentifier(ctx, "loading_rotate", ResourceType.id));
        updateTipWnd = (RelativeLayout) activity.findViewById(ResourceLookup.getIdentifier(ctx, "updateTipWnd", ResourceType.id));
        restartTipWnd = (RelativeLayout) activity.findViewById(ResourceLookup.getIdentifier(ctx, "restartTipWnd", ResourceType.id));
        quitGameWnd = (RelativeLayout) activity.findViewById(ResourceLookup.getIdentifier(ctx, "quitGameWnd", ResourceType.id));
        restartButton = (Button) activity.findViewById(ResourceLookup.getIdentifier(ctx, "btnrestart", ResourceType.id));
        restartLaterButton = (Button) activity.findViewById(ResourceLookup.getIdentifier(ctx, "btnrestartlater", ResourceType.id));
        quitButton = (Button) activity.findViewById(ResourceLookup.getIdentifier(ctx, "btnQuit", ResourceType.id));
        cancelQuitButton = (Button) activity.findViewById(ResourceLookup.getIdentifier(ctx, "btnCancelQuit", ResourceType.id));
        updateDesc = (TextView) activity.findViewById(ResourceLookup.getIdentifier(ctx, "updateDesc", ResourceType.id));
        errorTipWnd = (RelativeLayout) activity.findViewById(ResourceLookup.getIdentifier(ctx, "errorTipWnd", ResourceType.id));
        errorTipCode = (TextView) activity.findViewById(ResourceLookup.getIdentifier(ctx, "errorTip_code", ResourceType.id));
        errorTipDesc = (TextView) activity.findViewById(ResourceLookup.getIdentifier(ctx, "errorTip_desc", ResourceType.id));
        errorTipButton = (Button) activity.findViewById(ResourceLookup.getIdentifier(ctx, "errorTip_btn", ResourceType.id));
        updateButton = (Button) activity.findViewById(ResourceLookup.getIdentifier(ctx, "btnupdate", ResourceType.id));
        // Restart, quit and update-cancel all kill the process. Restart-later and update send
        // events to UpdateManager, and cancel-quit only hides the quit panel.
        restartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        });
        restartLaterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UpdateManager.getInstance().sendEvent(0x0012);
            }
        });
        cancelQuitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (quitGameWnd != null) {
                    quitGameWnd.setVisibility(View.INVISIBLE);
                }
            }
        });
        quitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        });
        updateButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                UpdateManager.getInstance().sendEvent(0x001b);
            }

        });
        updateCancelButton = (Button) activity.findViewById(ResourceLookup.getIdentifier(ctx, "btnupdateCancel", ResourceType.id));
        updateCancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                android.os.Process.killProcess(android.os.Process.myPid());
            }

        });

        // Any other mode leaves panel visibility as the layout defines it.
        if (mode == StateCode.Normal) {
            hideAllWindows();
        } else if (mode == StateCode.UnitySplash) {
            showSplashState();
        } else if (mode == StateCode.UnityUpdate) {
            showUpdateState();
        }

        // Both checks make the start time and the speed timer one-time setup, however often attach
        // is called.
        if (startTime == 0) {
            startTime = System.currentTimeMillis();
        }
        if (speedTimer == null) {
            speedTimer = new Timer();
            speedTimer.schedule(speedTask, 1500L, 1000L);
        }
    }


    /**
     * Both strings are looked up by name at run time. Any exception, such as a missing resource,
     * is caught, and then no dialog appears. The dialog cannot be cancelled, so its confirm
     * button, which exits, is the only way out.
     */
    public void showExitDialog() {
        try {
            AlertDialog.Builder ad = new AlertDialog.Builder(context);
            ad.setMessage(context.getString(context.getResources().getIdentifier("config_file_no_exit", "string", context.getPackageName())));
            ad.setPositiveButton(context.getString(context.getResources().getIdentifier("confirm", "string", context.getPackageName())), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    System.exit(0);
                }
            });
            Dialog dialog = ad.create();
            dialog.setCancelable(false);
            dialog.show();
        } catch (Exception e) {
        }
    }


    void resetState() {
        // Stage 0 with progress 0 becomes the current stage id, and previousPercent is updated if
        // the stage changed. currentStage 0 then lets the next new stage in updateStage take over
        // at once.
        updateProgressMessage(0, 0, "");
        pendingStages.clear();
        this.currentStage = 0;
    }

    public void showLoadingRotate() {
        // The spinner appears only when AppConfig enables it and LoadingState.suppressCount is
        // zero or below.
        if (AppConfig.loadingRotateEnabled && LoadingState.suppressCount <= 0) {
            loadingRotate.setVisibility(View.VISIBLE);

            // One turn per second around the center, at constant speed and without end, until
            // hideLoadingRotate clears it.
            RotateAnimation anim = new RotateAnimation(0.0f, 360f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            anim.setRepeatMode(Animation.RESTART);
            anim.setDuration(1000);
            anim.setRepeatCount(Animation.INFINITE);
            anim.setInterpolator(new LinearInterpolator());
            anim.setFillAfter(true);

            loadingRotate.startAnimation(anim);
        }
    }


    public void playSplashAnimation() {
        shImage.setVisibility(View.INVISIBLE);
        logoImage.setVisibility(View.VISIBLE);

        AlphaAnimation aa = new AlphaAnimation(0, 1);
        AnimationSet animationSet = new AnimationSet(true);
        animationSet.addAnimation(aa);
        animationSet.setDuration(3000);
        animationSet.setAnimationListener(new Animation.AnimationListener() {


            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // With splashType 1, the second image fades in 3.5 s after the logo fade ends, and
                // the host gets message 12 after 7 s. Otherwise message 12 arrives 3.5 s after the
                // logo fade ends.
                long timeIgnoreUnitySplash = AppConfig.splashType == 1 ? 3500 : 0;
                if (AppConfig.splashType == 1) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            fadeInShImage();
                        }
                    }, 3500);
                }
                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        hostHandler.sendEmptyMessage(12);
                    }
                }, 3500 + timeIgnoreUnitySplash);
            }
        });
        logoImage.startAnimation(animationSet);
    }

    /**
     * Parts already null are skipped. A cancelled Timer cannot take new tasks, so each run creates
     * its own after this clears both references.
     */
    public void cancelProgressTimers() {
        if (progressTask != null) {
            progressTask.cancel();
            progressTask = null;
        }
        if (progressTimer != null) {
            progressTimer.cancel();
            progressTimer = null;
        }
    }

    public void fadeInShImage() {
        logoImage.setVisibility(View.INVISIBLE);
        shImage.setVisibility(View.VISIBLE);

        AlphaAnimation aa = new AlphaAnimation(0, 1);
        AnimationSet animationSet = new AnimationSet(true);
        animationSet.addAnimation(aa);
        animationSet.setDuration(3000);
        shImage.startAnimation(animationSet);
    }

    /**
     * value is a percent from 0 to 100 and total is the size in MB. Stage 30 is ignored, as it is
     * in updateProgressMessage.
     */
    public void updateDownloadProgress(int stageId, float value, float total, String msg) {
        if (stageId == 30) {
            return;
        }
        showProgressBar();
        showUpdateLoading();
        // currentPercent takes the new value before the backward check below, so the speed
        // estimate sees it even when the bar does not move.
        setCurrentPercent((int) value);
        float curPercent = downProgressBar.getProgress() / 100.0f;
        if (value < curPercent) {
            return;
        }
        if (value <= 100) {
            updateProgressBar(value);
            // Example: value 40 with a total of 250 shows 100.00MB/250.00MB.
            downProgressLabel.setText(msg + "  " + String.format("%.2fMB/%.2fMB", currentPercent * total / 100.0f, total));
        }
    }

    /**
     * 显示进度条
     * @param stageId
     * @param progress
     * @param progressMessage
     */
    public void updateProgressMessage(int stageId, float progress, String progressMessage) {
        // Stage 30 never draws. Stage 80 is ignored once stage 92 is current, which keeps the
        // simulated download ticks from moving the bar past it.
        if (stageId == 30) {
            return;
        }
        if (currentStageId == 92 && stageId == 80) {
            return;
        }
        // On a stage change, the current percent becomes the starting point for the new stage.
        if (currentStageId != stageId) {
            previousPercent = currentPercent;
            currentStageId = stageId;
        }
        showProgressBar();
        showUpdateLoading();
        float filledPercent = ProgressCalculator.progressForStage(currentPercent, stageId);
        // Interpolates from previousPercent toward the stage's target by progress/10000. Example:
        // previous 20, target 60 and progress 5000 give 20 + 40*0.5 = 40.
        float newFilledPercent = previousPercent + (filledPercent - previousPercent) * progress / 10000.0F;
        float curPercent = downProgressBar.getProgress() / 100.0f;
        // A value below what the bar already shows is ignored, and currentPercent stays unchanged.
        if (newFilledPercent < curPercent) {
            return;
        }
        setCurrentPercent((int) newFilledPercent);
        if (currentPercent <= 100) {
            updateProgressBar(newFilledPercent);
            // Downloaded MB is the overall percent of AppConfig.downloadSizeMB. For example, 25
            // percent of 200 MB shows 50.00MB/200.00MB, followed by the speed text.
            downProgressLabel.setText(progressMessage + "  " + String.format("%.2fMB/%.2fMB", currentPercent * AppConfig.downloadSizeMB / 100.0f, AppConfig.downloadSizeMB) + "   " + speedText);
        }
    }

    /**
     * value is in hundredths of a percent and is written to the bar as is. The label and the
     * return value are value/100 clamped to 100, so 8450 shows 84% and 10300 shows 100%.
     */
    public int updateInitProgress(int stageId, int value, String msg) {
        // 设置进度条与百分比
        showProgressBar();
        showUpdateLoading();
        setProgressBarValue(value);
        int percent = value / 100;
        percent = percent <= 100 ? percent : 100;
        downProgressLabel.setText(msg + "  " + percent + "%");
        return percent;
    }
}
