/*
 * Runs the launch screen's checks before the game starts. onCreate goes full screen and checks the
 * permissions in PrivacyPermissions; EnterGame, which subclasses supply, is called once that step
 * is passed. Missing permissions are requested under code 321. A refused storage or phone-state
 * permission opens a dialog that either sends the user to the app's settings screen (code 123) or
 * finishes the activity. onActivityResult also handles codes 100 and 101 for the APK update flow:
 * 101 sets beginInstallNewApk so that the next onResume shows an install-failure dialog.
 */
package my.alvinex.common;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;

import java.util.LinkedList;
import java.util.List;

import my.alvinex.common.util.Logger;
import my.alvinex.common.util.ScreenUtil;
import my.alvinex.common.layout.UpdateLoadingView;
import my.alvinex.common.update.UpdateManager;
import my.alvinex.common.update.manager.ApkInstaller;
import my.alvinex.common.update.manager.instances.ComponentBase;

public abstract class FirstActivityBase extends Activity {

    /**
     * 涉及到的隐私权限，在OnCreate 之后，在EnterGame 之前检查，可以继承后重新定义, 也可以不赋值（为空时不申请任何权限）
     */
    protected String[] PrivacyPermissions = {};

    /**
     * Rebuilt on each CheckPermissions call with the permissions not yet granted; stays null below
     * Android M.
     */
    private List<String> permissionList = null;
    private AlertDialog dialog;

    /**
     * 判断接受是否是全屏 true ：是 ，false 不是
     */
    public boolean isOnCreateFullScene = true;

    /**
     * Set when code 101 comes back in onActivityResult, and cleared by the next onResume.
     */
    boolean beginInstallNewApk = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When isOnCreateFullScene is false, full screen is applied just before EnterGame in
        // CheckPermissions instead. A subclass must change the flag before this onCreate runs for
        // that to take effect.
        if (isOnCreateFullScene)
            ScreenUtil.setFullScreen(this);

        CheckPermissions();
    }

    public abstract void  EnterGame();

    public void CheckPermissions(){
        // Below Android M no runtime permissions are requested, so the game starts at once. At M
        // and above, with the default empty array or with every listed permission already granted,
        // the list stays empty and EnterGame also runs right away.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            permissionList = new LinkedList<>();
            for (int i = 0; i < PrivacyPermissions.length; i++) {
                int permission = ContextCompat.checkSelfPermission(this,
                        PrivacyPermissions[i]);
                if (permission != PackageManager.PERMISSION_GRANTED)
                    permissionList.add(PrivacyPermissions[i]);
            }
            if (permissionList.size() > 0) {
                String[] permissionArray = new String[permissionList.size()];
                // Entry waits for onRequestPermissionsResult, which gets this request under code
                // 321.
                ActivityCompat.requestPermissions(this, permissionList.toArray(permissionArray),
                        321);
            } else {
                if (!isOnCreateFullScene)
                    ScreenUtil.setFullScreen(this);
                EnterGame();
            }
        } else {
            if (!isOnCreateFullScene)
                ScreenUtil.setFullScreen(this);
            EnterGame();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Full screen is applied again each time the window regains focus.
        if (hasFocus) {
            ScreenUtil.setFullScreen(this);
        }
    }

    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 321) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Only storage and phone-state refusals stop entry. The first one found shows the
                // settings dialog and returns; any other refused permission is skipped by
                // continue. So EnterGame still runs when no such refusal is found, including when
                // grantResults is empty.
                for (int i = 0; i < grantResults.length; i++) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        String accessPermissionTitle = "";
                        String accessPermissionMessage = "";
                        if (permissions[i]
                                .equalsIgnoreCase(Manifest.permission.WRITE_EXTERNAL_STORAGE) ||
                                permissions[i]
                                        .equalsIgnoreCase(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                            accessPermissionTitle = "存储权限不可用";
                            accessPermissionMessage = "请开启存储权限";
                        } else if (permissions[i]
                                .equalsIgnoreCase(Manifest.permission.READ_PHONE_STATE)) {
                            accessPermissionTitle = "无法获取设备信息";
                            accessPermissionMessage = "请开启设备信息权限";
                        } else {
                            continue;
                        }
                        showDialogTipUserGoToAppSettting(accessPermissionTitle,
                                accessPermissionMessage);
                        return;
                    }
                }
                EnterGame();
            }
        }
    }

    /**
     * 显示提示信息
     *
     * @param title 标题
     * @param message 内容
     */
    private void showDialogTipUserGoToAppSettting(String title, String message) {

        // The dialog is kept in the field so onActivityResult can dismiss it. setCancelable(false)
        // stops Back or an outside tap from closing it, so the user must choose to open settings
        // or to finish().
        dialog = new AlertDialog.Builder(this).setTitle(title)
                .setMessage(message).setPositiveButton("立即开启", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        goToAppSetting();
                    }
                }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                }).setCancelable(false).show();

    }

    /**
     * 跳转到设置权限的界面
     */
    private void goToAppSetting() {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", getPackageName(), null);
        intent.setData(uri);
        // The result returns to onActivityResult under code 123, which checks the permissions
        // again.
        startActivityForResult(intent, 123);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 123) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                String accessPermissionTitle = "";
                String accessPermissionMessage = "";
                // This check looks at storage and phone state directly, not at PrivacyPermissions.
                // checkSelfPermission returns PERMISSION_GRANTED (0) or PERMISSION_DENIED (-1), so
                // the sum is 0 only when both storage permissions are granted. 0 + 0 passes, while
                // 0 + -1 = -1 shows the storage dialog.
                if (ContextCompat.checkSelfPermission(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE) +
                        ContextCompat.checkSelfPermission(this,
                                Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    accessPermissionTitle = "存储权限不可用";
                    accessPermissionMessage = "请开启存储权限";
                } else if (ContextCompat
                        .checkSelfPermission(this,
                                Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                    accessPermissionTitle = "无法获取设备信息";
                    accessPermissionMessage = "请开启设备信息权限";
                } else {
                    // Everything needed is granted: any dialog still showing is closed before
                    // entering the game.
                    if (this.dialog != null && dialog.isShowing())
                        dialog.dismiss();
                    EnterGame();
                    return;
                }
                // Still missing: the dialog is shown again, repeating the trip to settings until
                // both checks pass or the user cancels.
                showDialogTipUserGoToAppSettting(accessPermissionTitle, accessPermissionMessage);
            }
        }
        else if(requestCode==100)
        {
            // Code 100 goes on with installing through the ApkInstaller component, but only when
            // both the update manager and that component exist.
            if (UpdateManager.getInstance() != null) {
                if (ComponentBase.getInstance ( ApkInstaller.class ) != null) {
                    ComponentBase.getInstance ( ApkInstaller.class ).install ();
                }
            }
        }
        else if(requestCode==101)
        {
            // Code 101 only sets the flag; the failure dialog appears from onResume once the
            // activity is back in front.
            Logger.log("REQUEST_CODE_UNKNOWN_APP_CANCEL");
            beginInstallNewApk = true;
        }
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed is never called, so Back never closes this screen; it only shows the
        // quit window when one exists.
        if(UpdateLoadingView.getInstance().quitGameWnd!= null)
        {
            UpdateLoadingView.getInstance().quitGameWnd.setVisibility(View.VISIBLE);
            return;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The flag is cleared first so the dialog appears once per return. The Handler is created
        // here in onResume, so the dialog is posted to this activity's main thread 2000 ms later.
        if(beginInstallNewApk){
            beginInstallNewApk = false;
            //从安装界面返回后，提示安装失败
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                            showDialogTipApkInstanllFailed();
                }
            },2000);
        }
    }

    private void showDialogTipApkInstanllFailed(){
        // Offers only an exit button, which kills the app's own process rather than finishing the
        // activity.
        dialog = new AlertDialog.Builder(this).setTitle("更新失败")
                .setMessage("应用安装失败，请手动重启应用后再试").setNegativeButton("退出", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        android.os.Process.killProcess(android.os.Process.myPid());
                    }
                }).setCancelable(false).show();
    }



    @Override
    public void onDestroy() {
        super.onDestroy();
        // Runs on every destroy of this activity, including one caused by finish() from the
        // permission dialog.
        UpdateManager.getInstance().release();
    }
}
