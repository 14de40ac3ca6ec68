package com.alvinex.aslclq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import my.alvinex.common.config.AppConfig;
import my.alvinex.common.config.StoragePaths;
import my.alvinex.common.update.AppUpdater;
import my.alvinex.common.update.UpdateManager;
import my.alvinex.common.update.manager.instances.ComponentBase;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    /** The next start of the app: a new process's components, a new HTApplication over the same storage. */
    static void restart() {
        ComponentBase.clearAll();
        HTApplication app = new HTApplication();
        app.attachBaseContext(RuntimeEnvironment.getApplication().getBaseContext());
        app.onCreate();
    }

    @Test
    public void startReadsThePlatformIdAndCreatesTheRealApplication() {
        assertEquals(101, AppConfig.platformId);
        assertEquals(0, AppConfig.channelId);
        Application real = AppUpdater.getRealApplication();
        assertTrue(real instanceof MYApplication);
        assertEquals("com.alvinex.aslclq", real.getPackageName());
    }

    @Test
    public void anEmptyPlatformIdFileGives105() {
        Context app = RuntimeEnvironment.getApplication();
        Resources res = app.getResources();
        Context empty = new ContextWrapper(app) {
            @Override
            public Resources getResources() {
                return new Resources(res.getAssets(), res.getDisplayMetrics(), res.getConfiguration()) {
                    @Override
                    public InputStream openRawResource(int id) {
                        return new ByteArrayInputStream(new byte[0]);
                    }
                };
            }
        };
        assertEquals(105, HTApplication.GetAssetTestInfo(empty));
    }

    @Test
    public void updateStateLastsAcrossStarts() {
        AppUpdater.UpdateState.apkState.version = "1.0.3";
        AppUpdater.UpdateState.dexState.version = "1.0.4";
        AppUpdater.UpdateState.soState.flag = true;
        AppUpdater.UpdateState.save();
        UpdateManager.getInstance().info.config.index = 2;
        UpdateManager.getInstance().info.config.unzipped = true;
        UpdateManager.getInstance().info.save();
        restart();
        assertEquals("1.0.3", AppUpdater.UpdateState.apkState.version);
        assertEquals("1.0.4", AppUpdater.UpdateState.dexState.version);
        assertTrue(AppUpdater.UpdateState.soState.flag);
        assertFalse(AppUpdater.UpdateState.isForced());
        assertEquals(2, UpdateManager.getInstance().info.config.index);
        // a dex update is in place: the real Application comes through the dex loader
        assertTrue(AppUpdater.getRealApplication() instanceof MYApplication);
        assertTrue(UpdateManager.getInstance().info.config.unzipped);
    }

    @Test
    public void afterABackgroundLibDownloadTheNextStartMovesTheLibsInAndLoadsThem() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        File temp = new File(StoragePaths.getLibTempPath(app, AppConfig.libDir));
        temp.mkdirs();
        Files.write(new File(temp, "libil2cpp.so").toPath(), new byte[]{1});
        AppUpdater.UpdateState.soState.version = "1.0.2";
        AppUpdater.UpdateState.apkState.flag = true;
        AppUpdater.UpdateState.save();
        restart();
        assertFalse(temp.exists());
        assertTrue(new File(StoragePaths.getLibPath(app, AppConfig.libDir), "libil2cpp.so").exists());
        assertTrue(UpdateManager.getInstance().info.libNames.contains("libil2cpp"));
    }
}
