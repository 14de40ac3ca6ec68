package com.alvinex.aslclq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipFile;

import my.alvinex.common.config.AppConfig;
import my.alvinex.common.download.ZipExtractor;
import my.alvinex.common.layout.UpdateLoadingView;
import my.alvinex.common.unity.UnityCallbacks;
import my.alvinex.common.update.AppUpdater;
import my.alvinex.common.update.UpdateManager;
import my.alvinex.common.util.ScreenUtil;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest extends LauncherTestBase {
    @Test
    public void withNothingNewerUnpacksTheResourceZipsAndEntersTheGame() throws Exception {
        server.put("medusaYace.json", "{\"version\":\"1.0.1.15491\"}");
        UnityPlayer.messages.clear();
        UnityCallbacks.callbackReady = true;
        launch();
        waitForTheGame();
        UnityCallbacks.callbackReady = false;
        File out = new File(ScreenUtil.getResOutputDir(activity));
        UpdateServer.waitFor(() -> new File(out, "special.txt").exists());
        assertTrue(new File(out, "first.txt").exists());
        assertTrue(new File(out, "second.txt").exists());
        assertEquals("(Android_Callback)  0", UnityPlayer.messages.get(0));
        assertEquals("(Android_Callback)  1", UnityPlayer.messages.get(1));
        assertEquals("(Android_Callback)  2", UnityPlayer.messages.get(2));
        new ZipExtractor(getClass().getResourceAsStream("/assets/First.zip"), out + "/again", null).extract();
        assertTrue(new File(out, "again/first.txt").exists());
        controller.destroy();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void updateDownloadsLibsDexAndPackageThenInstalls() throws Exception {
        server.put("medusaYace.json", "{\"version\":\"1.0.2\",\"size\":1.5,\"apkPath\":\"update.zip\","
                + "\"soVersion\":\"1.0.2\",\"soUrl\":\"lib.zip\",\"dexVersion\":\"1.0.2\",\"dexUrl\":\"dex.zip\"}");
        server.files.put("update.zip", UpdateServer.zip("assets/new.txt", "new"));
        server.files.put("lib.zip", UpdateServer.zip("libmain.so", "lib"));
        server.files.put("dex.zip", UpdateServer.zip("classes.dex", "dex"));
        launch();
        UpdateServer.waitFor(() -> view("updateTipWnd").getVisibility() == View.VISIBLE);
        assertTrue(text("updateDesc"), text("updateDesc").contains("1.0.2") && text("updateDesc").contains("1.50MB"));
        view("btnupdate").performClick();
        // the new package is ready; this app may not install packages yet: the unknown-sources screen first
        UpdateServer.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        File files = new File(activity.getFilesDir(), "update");
        assertTrue(new File(files, "lib_" + AppConfig.libDir + "/libmain.so").exists());
        assertTrue(new File(files, "dex/classes.dex").exists());
        assertEquals("1.0.2", AppUpdater.UpdateState.apkState.version);
        try (ZipFile apk = new ZipFile(new File(files, "install.apk"))) {
            assertNotNull(apk.getEntry("AndroidManifest.xml"));
            assertNotNull(apk.getEntry("assets/new.txt"));
        }
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // back from the installer with the app still running: the install failed
        shadowOf(activity).receiveResult(install, Activity.RESULT_CANCELED, null);
        controller.pause().resume();
        UpdateServer.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("更新失败", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void configErrorsShowTheirCodeAndRetryFetchesAgain() throws Exception {
        launch();
        UpdateServer.waitFor(() -> view("errorTipWnd").getVisibility() == View.VISIBLE);
        assertEquals("错误码 (1001404)", text("errorTip_code"));
        assertEquals("获取版本信息失败，请检查网络后重试", text("errorTip_desc"));
        assertEquals("重   试", text("errorTip_btn"));
        server.put("medusaYace.json", "{\"version\":\"1.0.1.15491\"}");
        view("errorTip_btn").performClick();
        UpdateServer.waitFor(() -> activity.isFinishing());
    }

    @Test
    public void aStageThatEndsWhileAnotherRunsLeavesTheBarWithTheRunningOne() throws Exception {
        launch();
        UpdateServer.waitFor(() -> view("errorTipWnd").getVisibility() == View.VISIBLE);
        view("errorTip_btn").performClick(); // Retry empties the stage queue
        UpdateLoadingView bar = UpdateLoadingView.getInstance();
        bar.updateStage(40, 5000, "a");
        bar.updateStage(60, 2000, "b");
        bar.updateStage(60, 10000, "b");
        bar.updateStage(40, 6000, "a");
        assertEquals(40, bar.currentStageId);
    }

    @Test
    public void anUnreachableServerIs1002() throws Exception {
        server.stop();
        launch();
        UpdateServer.waitFor(() -> view("errorTipWnd").getVisibility() == View.VISIBLE);
        assertEquals("错误码 (1002)", text("errorTip_code"));
    }

    @Test
    public void libUpdateAsksForARestartAndLaterGoesOn() throws Exception {
        server.put("medusaYace.json", "{\"version\":\"1.0.1.15491\",\"soVersion\":\"1.0.2\",\"soUrl\":\"lib.zip\"}");
        server.files.put("lib.zip", UpdateServer.zip("libmain.so", "lib"));
        launch();
        UpdateServer.waitFor(() -> view("updateTipWnd").getVisibility() == View.VISIBLE);
        view("btnupdate").performClick();
        UpdateServer.waitFor(() -> view("restartTipWnd").getVisibility() == View.VISIBLE);
        assertEquals("1.0.2", AppUpdater.UpdateState.soState.version);
        view("btnrestartlater").performClick();
        UpdateServer.waitFor(() -> activity.isFinishing());
    }

    @Test
    public void aDexAlreadyInPlaceGoesOnToTheRestartTip() throws Exception {
        server.put("medusaYace.json", "{\"version\":\"1.0.1.15491\",\"dexVersion\":\"1.0.2\",\"dexUrl\":\"dex.zip\"}");
        launch();
        UpdateServer.waitFor(() -> view("updateTipWnd").getVisibility() == View.VISIBLE);
        AppUpdater.UpdateState.dexState.version = "1.0.2"; // the same dex came in after the config
        view("btnupdate").performClick();
        UpdateServer.waitFor(() -> view("restartTipWnd").getVisibility() == View.VISIBLE);
    }

    @Test
    public void aBrokenUpdatePackageIs3002AndRetryDownloadsItAgain() throws Exception {
        server.put("medusaYace.json", "{\"version\":\"1.0.2\",\"apkPath\":\"update.zip\"}");
        server.files.put("update.zip", UpdateServer.zip("../outside.txt", "x"));
        launch();
        UpdateServer.waitFor(() -> view("updateTipWnd").getVisibility() == View.VISIBLE);
        view("btnupdate").performClick();
        UpdateServer.waitFor(() -> view("errorTipWnd").getVisibility() == View.VISIBLE);
        assertEquals("错误码 (3002)", text("errorTip_code"));
        assertEquals("下载更新资源失败，请检查网络后重试", text("errorTip_desc"));
        server.files.put("update.zip", UpdateServer.zip("assets/new.txt", "new"));
        view("errorTip_btn").performClick();
        UpdateServer.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void aResourceZipThatKeepsFailingIs8001AndEachRetryUnpacksAgain() throws Exception {
        File broken = new File(new File(getClass().getResource("/robolectric.properties").toURI()).getParentFile(), "broken.zip");
        try (FileOutputStream out = new FileOutputStream(broken)) {
            out.write(UpdateServer.zip("../outside.txt", "x"));
        }
        AppConfig.resNames = new String[]{"/broken.zip"};
        server.put("medusaYace.json", "{\"version\":\"1.0.1.15491\"}");
        launch();
        UpdateServer.waitFor(() -> view("errorTipWnd").getVisibility() == View.VISIBLE);
        assertEquals("错误码 (8001)", text("errorTip_code"));
        assertFalse(activity.isFinishing());
        view("errorTip_btn").performClick();
        UpdateServer.waitFor(() -> view("errorTipWnd").getVisibility() == View.VISIBLE);
        // the unzip has given up: good zips now wait for Retry
        AppConfig.resNames = new String[]{"/assets/First.zip", "/assets/Second.zip", "/assets/SpecialRes.zip"};
        int[] idles = {0};
        UpdateServer.waitFor(() -> ++idles[0] == 20);
        assertEquals(0, UpdateManager.getInstance().info.config.index);
        view("errorTip_btn").performClick();
        waitForTheGame();
    }

    @Test
    public void aStartWithTwoZipsDoneUnpacksTheThirdAndTheNextStartGoesStraightIn() throws Exception {
        server.put("medusaYace.json", "{\"version\":\"1.0.1.15491\"}");
        UpdateManager.getInstance().info.config.index = 2;
        UpdateManager.getInstance().info.save();
        AppStartTest.restart();
        launch();
        waitForTheGame();
        UpdateServer.waitFor(() -> UpdateManager.getInstance().info.config.index == 3);
        File out = new File(ScreenUtil.getResOutputDir(activity));
        assertTrue(new File(out, "special.txt").exists());
        assertFalse(new File(out, "first.txt").exists());
        controller.destroy();
        AppStartTest.restart();
        launch();
        waitForTheGame();
    }

    @Test
    public void backShowsTheQuitWindowAndCancelHidesIt() {
        launch();
        activity.onBackPressed();
        assertEquals(View.VISIBLE, view("quitGameWnd").getVisibility());
        view("btnCancelQuit").performClick();
        assertEquals(View.INVISIBLE, view("quitGameWnd").getVisibility());
    }

    @Test
    public void versionsCompareByNumberAndErrorTextsByCodeFamily() {
        assertEquals(-1, ScreenUtil.compareVersion("1.0.9", "1.0.10"));
        assertEquals(1, ScreenUtil.compareVersion("1.1", "1.0.99"));
        assertEquals(0, ScreenUtil.compareVersion("1.0", "1.0.0"));
        assertEquals(-1, ScreenUtil.compareVersion("", "0.1"));
        assertEquals(1, ScreenUtil.compareVersion("0.1", null));
        assertEquals(0, ScreenUtil.compareVersion(null, ""));
        launch();
        assertEquals("下载程序库失败，请检查网络后重试", ScreenUtil.getErrorMessage(activity, 5001404, null));
        assertEquals("服务器维护中", ScreenUtil.getErrorMessage(activity, 5002, "服务器维护中"));
        assertEquals("更新失败，请重试", ScreenUtil.getErrorMessage(activity, 6001, null));
    }
}
