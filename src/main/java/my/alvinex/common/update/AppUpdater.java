/*
 * Runs before the real Application. init records the host application and its apk path, loads the
 * saved apk, so and dex state and an UpdateInfo, then builds the named Application class and
 * attaches the host's base context to it by reflection. When a dex version has been saved, the
 * class is loaded through a DexClassLoader built over the dex directory. onAppCreate hands the
 * host to SoUpdateManager to load libraries, so init must run first.
 */
package my.alvinex.common.update;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;

import java.io.File;
import java.lang.reflect.Method;

import dalvik.system.DexClassLoader;
import my.alvinex.common.config.StoragePaths;
import my.alvinex.common.model.update.UpdateInfo;
import my.alvinex.common.update.manager.SoUpdateManager;
import my.alvinex.common.update.manager.instances.ComponentBase;
import my.alvinex.common.util.Logger;
import my.alvinex.common.util.ScreenUtil;

/**
 * 应用启动时加载更新状态，创建真实的 Application（有 dex 更新时从下载的 dex 加载），并加载 so
 */
public class AppUpdater {
    /** 安装包（原始 apk）路径 */
    public static String originalApkPath;
    private static Application hostApplication;
    private static Application realApplication;

    public static void init(Application application, String name) {
        hostApplication = application;
        originalApkPath = application.getApplicationInfo().sourceDir;
        UpdateState.load(application);
        UpdateManager.getInstance().info = new UpdateInfo(application);
        try {
            ClassLoader loader = application.getClassLoader();
            if (!UpdateState.dexState.version.isEmpty()) {
                // Joins the files with File.pathSeparator into one dex path, in listFiles order,
                // which is unspecified. An empty or missing directory gives an empty path, and the
                // loader then only delegates to its parent.
                StringBuilder dexPath = new StringBuilder();
                File[] files = new File(StoragePaths.getDexPath(application)).listFiles();
                if (files != null) {
                    for (File file : files) {
                        if (dexPath.length() > 0) {
                            dexPath.append(File.pathSeparator);
                        }
                        dexPath.append(file.getAbsolutePath());
                    }
                }
                // The optimized-dex directory must exist before DexClassLoader is given it.
                new File(StoragePaths.getCachePath(application)).mkdirs();
                // Parent-first delegation means a class that the installed apk already contains is
                // loaded from the apk, not from the downloaded dex.
                loader = new DexClassLoader(dexPath.toString(), StoragePaths.getCachePath(application), null, loader);
            }
            realApplication = (Application) loader.loadClass(name).newInstance();
            // attachBaseContext is protected on ContextWrapper, so it is called reflectively; the
            // real Application then uses the host's base context.
            Method attach = ContextWrapper.class.getDeclaredMethod("attachBaseContext", Context.class);
            attach.setAccessible(true);
            attach.invoke(realApplication, application.getBaseContext());
        } catch (Exception e) {
            Logger.error("创建 Application 失败: " + name, e);
            // After any failure getRealApplication returns null, so callers must handle null.
            realApplication = null;
        }
    }

    public static Application getRealApplication() {
        return realApplication;
    }

    public static void onAppCreate() {
        SoUpdateManager manager = ComponentBase.getInstance(SoUpdateManager.class);
        manager.setContext(hostApplication);
        manager.loadLibs();
    }

    /**
     * apk、so、dex 的更新版本与标记，保存在 SharedPreferences
     */
    public static class UpdateState {
        public static class Entry {
            public String version = "";
            /** apk：后台下载的包等待安装；so：在临时目录等待移入 */
            public boolean flag;
        }

        public static Entry apkState = new Entry();
        public static Entry soState = new Entry();
        public static Entry dexState = new Entry();
        private static SharedPreferences prefs;

        static void load(Context context) {
            prefs = context.getSharedPreferences("update_state", Context.MODE_PRIVATE);
            // apk defaults to the installed versionName, so on first launch the apk counts as
            // being at its own version. so and dex default to "", and init reads an empty dex
            // version as no dex update.
            apkState = load("apk", ScreenUtil.getAppVersionName(context));
            soState = load("so", "");
            dexState = load("dex", "");
        }

        private static Entry load(String name, String defaultVersion) {
            Entry entry = new Entry();
            entry.version = prefs.getString(name + ".version", defaultVersion);
            entry.flag = prefs.getBoolean(name + ".flag", false);
            return entry;
        }

        /** 后台下载的包等待安装 */
        public static boolean isForced() {
            return apkState.flag;
        }

        public static void save() {
            // All three entries are written in one apply. prefs stays null until load runs, so
            // calling save before AppUpdater.init throws.
            prefs.edit()
                    .putString("apk.version", apkState.version).putBoolean("apk.flag", apkState.flag)
                    .putString("so.version", soState.version).putBoolean("so.flag", soState.flag)
                    .putString("dex.version", dexState.version).putBoolean("dex.flag", dexState.flag)
                    .apply();
        }
    }
}
