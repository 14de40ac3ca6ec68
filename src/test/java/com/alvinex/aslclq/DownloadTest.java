package com.alvinex.aslclq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.provider.Settings;
import android.view.View;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.zip.ZipFile;

import my.alvinex.common.config.AppConfig;
import my.alvinex.common.config.StoragePaths;
import my.alvinex.common.unity.UnityCallbacks;
import my.alvinex.common.update.AppUpdater;
import my.alvinex.common.update.UpdateManager;
import my.alvinex.common.update.manager.ApkUpdateManager;
import my.alvinex.common.update.manager.instances.ComponentBase;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest extends LauncherTestBase {
    void updateTo(String config) throws Exception {
        server.put("medusaYace.json", config);
        launch();
        UpdateServer.waitFor(() -> view("updateTipWnd").getVisibility() == View.VISIBLE);
        view("btnupdate").performClick();
    }

    @Test
    public void aWholeApkDownloadsToTheInstaller() throws Exception {
        updateTo("{\"version\":\"1.0.2\",\"fileMode\":true,\"apkPath\":\"game.apk\"}");
        UpdateServer.waitFor(() -> view("errorTipWnd").getVisibility() == View.VISIBLE);
        assertEquals("错误码 (3001404)", text("errorTip_code"));
        server.put("game.apk", "whole package");
        view("errorTip_btn").performClick();
        UpdateServer.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(activity).getNextStartedActivity().getAction());
        assertEquals("whole package", new String(Files.readAllBytes(new File(StoragePaths.getInstallPath(activity)).toPath()), "UTF-8"));
        assertEquals("1.0.2", AppUpdater.UpdateState.apkState.version);
    }

    @Test
    public void aMissingUpdatePackageIs3001404() throws Exception {
        updateTo("{\"version\":\"1.0.2\",\"apkPath\":\"update.zip\"}");
        UpdateServer.waitFor(() -> view("errorTipWnd").getVisibility() == View.VISIBLE);
        assertEquals("错误码 (3001404)", text("errorTip_code"));
    }

    @Test
    public void anUnreachablePackageServerIs3005() throws Exception {
        updateTo("{\"version\":\"1.0.2\",\"apkPath\":\"http://127.0.0.1:1/update.zip\"}");
        UpdateServer.waitFor(() -> view("errorTipWnd").getVisibility() == View.VISIBLE);
        assertEquals("错误码 (3005)", text("errorTip_code"));
    }

    @Test
    public void aBackgroundDownloadIsInstalledAtTheNextStart() throws Exception {
        server.files.put("update.zip", UpdateServer.zip("assets/new.txt", "new"));
        server.files.put("lib.zip", UpdateServer.zip("libil2cpp.so", "lib"));
        MainActivity game = Robolectric.buildActivity(MainActivity.class).setup().get();
        UnityPlayer.messages.clear();
        UnityCallbacks.callbackReady = true;
        ComponentBase.getInstance(ApkUpdateManager.class)
                .startBackgroundDownload(game, AppConfig.updateUrl + "update.zip", AppConfig.updateUrl + "lib.zip");
        UpdateServer.waitFor(() -> UnityPlayer.messages.contains("(Android_Callback) IL2CPPDownloaded "));
        // the original APK counts as unpacked: unzipApk only downloads again
        UpdateManager.getInstance().info.config.unzipped = true;
        UnityPlayer.messages.clear();
        ComponentBase.getInstance(ApkUpdateManager.class).unzipApk(false);
        UpdateServer.waitFor(() -> UnityPlayer.messages.contains("(Android_Callback) IL2CPPDownloaded "));
        assertFalse(new File(StoragePaths.getResDir(game), "AndroidManifest.xml").exists());
        UnityCallbacks.callbackReady = false;
        assertTrue(AppUpdater.UpdateState.isForced());
        try (ZipFile apk = new ZipFile(StoragePaths.getTempPath(game))) {
            assertTrue(apk.getEntry("assets/new.txt") != null);
        }

        AppStartTest.restart();
        assertTrue(new File(StoragePaths.getLibPath(game, AppConfig.libDir), "libil2cpp.so").exists());
        server.put("medusaYace.json", "{\"version\":\"1.0.1.15491\"}");
        launch();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(activity).getNextStartedActivity().getAction());
        assertTrue(new File(StoragePaths.getInstallPath(activity)).exists());
    }
}
