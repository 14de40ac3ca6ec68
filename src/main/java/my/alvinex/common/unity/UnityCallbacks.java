/*
 * Holds the Unity target object name and method names used when sending messages to Unity, and
 * forwards messages only once callbackReady is true. switchActivity optionally shows the splash
 * state of the loading view, cancels downloads through DownloadCanceller, then starts the given
 * activity and finishes the current one with a fixed transition animation.
 */
package my.alvinex.common.unity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.example.commonlib.R;
import com.unity3d.player.UnityPlayer;

import my.alvinex.common.config.AppConfig;
import my.alvinex.common.layout.UpdateLoadingView;
import my.alvinex.common.util.Logger;
import my.alvinex.common.download.DownloadCanceller;

/**
 * @category Unity 回调处理
 */
public class UnityCallbacks {
    public static String callbackTarget = "(Android_Callback)";
    public static String pendingMessage = "";
    /**
     * While false, sendCallback drops messages without logging them.
     */
    public static boolean callbackReady = false;

    public static String loginSuccessMethod = "OnAndroidLoginSuccess";
    public static String logoutMethod = "OnLogoutAccount";
    public static String paySuccessMethod = "OnPaySuccess";
    public static String quitGameMethod = "QuitGame";
    public static String downloadingMethod = "DownLoading";
    public static String movingFileMethod = "OnMovingFile";
    public static String copyFileCompleteMethod = "CopyFileComplete";
    public static String batteryChangedAction = "ACTION_BATTERY_CHANGED";
    public static String emptyMessage = "";
    public static String voicePermissionMethod = "OnVoicePermesionSuc";
    /**
     * 更新页面转场
     *
     * @param context  上下文
     * @param activity 启动界面
     */
    public static void switchActivity(Context context,Class<?> activity) {
        if (!AppConfig.skipLoadingView)
        {
            UpdateLoadingView loadingView = UpdateLoadingView.getInstance();
            loadingView.showSplashState();
        }
        // Downloads are cancelled before the current activity is finished.
        DownloadCanceller.cancelAll();
        Intent intent = new Intent(context,activity);
        context.startActivity(intent);
        // Requires context to be an Activity; otherwise this cast throws after the new activity
        // has already been started.
        Activity localActivity = (Activity)context;
        localActivity.finish();
        //设置跳转动画
        localActivity.overridePendingTransition(R.anim.normal,R.anim.normal);
    }
    public static void sendCallback(String method,String msg)
    {
            if(!callbackReady)
            {
                return;
            }
        try
        {
            if(msg == null)
            {
                // A null message is sent as an empty string.
                msg = "";
            }
            UnityPlayer.UnitySendMessage(callbackTarget,method,msg);
        }catch (Exception e)
        {
            // Failures are only logged with the method and message and are not passed to the
            // caller.
            Logger.error("sendCallback " + method + " error : " + msg);
        }

    }

}
