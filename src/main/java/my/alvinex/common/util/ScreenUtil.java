package my.alvinex.common.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;

import my.alvinex.common.config.AppConfig;
import my.alvinex.common.config.ResourceLookup;
import my.alvinex.common.layout.UpdateLoadingView;

/**
 * 屏幕、版本号与更新界面的进度和错误上报（上报都转到主线程）
 */
public class ScreenUtil {
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static void setFullScreen(Activity activity) {
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    public static boolean isWifi(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /** 打开应用详情设置界面 */
    public static void openSettings(Context context) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", AppConfig.packageName, null));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * 比较点分版本号，a 小于、等于、大于 b 时返回 -1、0、1；null 或空串最小
     */
    public static int compareVersion(String a, String b) {
        boolean aEmpty = a == null || a.isEmpty();
        boolean bEmpty = b == null || b.isEmpty();
        if (aEmpty || bEmpty) {
            return aEmpty == bEmpty ? 0 : (aEmpty ? -1 : 1);
        }
        String[] as = a.split("\\.");
        String[] bs = b.split("\\.");
        for (int i = 0; i < Math.max(as.length, bs.length); i++) {
            long x = i < as.length ? Long.parseLong(as[i]) : 0;
            long y = i < bs.length ? Long.parseLong(bs[i]) : 0;
            if (x != y) {
                return x < y ? -1 : 1;
            }
        }
        return 0;
    }

    public static String getAppVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Logger.error("获取版本号失败", e);
            return "";
        }
    }

    /** 游戏读取解压资源的目录 */
    public static String getResOutputDir(Context context) {
        return context.getExternalFilesDir(null).getAbsolutePath();
    }

    /**
     * 上报阶段进度，done / total 换算为万分比
     */
    public static void reportProgress(final Context context, final int stage, long done, long total, String stringName) {
        final int progress = (int) (done * 10000 / total);
        final String msg = context.getString(ResourceLookup.getIdentifier(context, stringName, ResourceLookup.ResourceType.string));
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                UpdateLoadingView.getInstance().updateStage(stage, progress, msg);
            }
        });
    }

    public static void reportError(final int code, final String msg) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                UpdateLoadingView.getInstance().showError(code, msg);
            }
        });
    }

    /**
     * 错误提示：有 msg 时用 msg，否则按错误码首位取对应的提示
     */
    public static String getErrorMessage(Context context, int code, String msg) {
        if (msg != null && !msg.isEmpty()) {
            return msg;
        }
        int id = ResourceLookup.getIdentifier(context, "error_msg_" + String.valueOf(code).charAt(0), ResourceLookup.ResourceType.string);
        if (id == 0) {
            id = ResourceLookup.getIdentifier(context, "error_msg_default", ResourceLookup.ResourceType.string);
        }
        return context.getString(id);
    }

    /** 重试时重新显示加载菊花 */
    public static void onRetry() {
        UpdateLoadingView.getInstance().showLoadingRotate();
    }
}
