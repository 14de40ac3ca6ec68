package com.alvinex.aslclq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.zip.ZipFile;

import my.alvinex.common.config.AppConfig;
import my.alvinex.common.layout.UpdateLoadingView;
import my.alvinex.common.update.manager.instances.ComponentBase;
import my.alvinex.common.util.ScreenUtil;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    UpdateServer server;
    ActivityController<FirstActivity> controller;
    FirstActivity activity;

    @Before
    public void setUp() throws Exception {
        ComponentBase.clearAll();
        AppConfig.initProgressStep = 2000;
        AppConfig.downloadProgressStep = 2000;
        server = new UpdateServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    void launch() {
        controller = Robolectric.buildActivity(FirstActivity.class).setup();
        activity = controller.get();
    }

    @Test
    public void withNothingNewerUnpacksTheResourceZipsAndEntersTheGame() throws Exception {
        server.put("medusaYace.json", "{\"version\":\"1.0.1.15491\"}");
        launch();
        UpdateServer.waitFor(() -> activity.isFinishing());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        File out = new File(ScreenUtil.getResOutputDir(activity));
        UpdateServer.waitFor(() -> new File(out, "special.txt").exists());
        assertTrue(new File(out, "first.txt").exists());
        assertTrue(new File(out, "second.txt").exists());
        controller.destroy();
    }

    View view(String name) {
        return activity.findViewById(activity.getResources().getIdentifier(name, "id", activity.getPackageName()));
    }

    String text(String name) {
        return ((android.widget.TextView) view(name)).getText().toString();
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
        assertTrue(new File(files, "lib/" + AppConfig.libDir + "/libmain.so").exists());
        assertTrue(new File(files, "dex/classes.dex").exists());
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
}
