/*
 * Holds both the locally saved update progress and the server's version config. The constructor
 * reads config, resConfig and libNames from the "update_info" preferences, and save writes them
 * back. downloadConfig fetches the config JSON on a new thread, and parse fills versionInfo and
 * overwrites resConfig's server flags and libNames. Only after that is status 16 posted to
 * UpdateManager, whose handler reads versionInfo on the main thread.
 */
package my.alvinex.common.model.update;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import my.alvinex.common.config.AppConfig;
import my.alvinex.common.model.update.entry.ResProgress;
import my.alvinex.common.model.update.entry.VersionInfo;
import my.alvinex.common.state.StateCode;
import my.alvinex.common.update.AppUpdater;
import my.alvinex.common.update.UpdateManager;
import my.alvinex.common.util.Logger;
import my.alvinex.common.util.ScreenUtil;

/**
 * 更新信息：本地进度（config、libNames，保存在 SharedPreferences）与服务器版本配置
 */
public class UpdateInfo {
    public ResProgress config = new ResProgress();
    public ResProgress resConfig = new ResProgress();
    /** 下载配置成功前为 null */
    public VersionInfo versionInfo;
    /**
     * Stored as one comma-joined string that is split again on load: ["a","b"] is saved as "a,b",
     * and an empty stored string loads as an empty list.
     */
    public List<String> libNames = new ArrayList<>();
    private final SharedPreferences prefs;

    public UpdateInfo(Context context) {
        prefs = context.getSharedPreferences("update_info", Context.MODE_PRIVATE);
        config.load(prefs, "config.");
        resConfig.load(prefs, "resConfig.");
        String names = prefs.getString("libNames", "");
        if (!names.isEmpty()) {
            libNames.addAll(Arrays.asList(names.split(",")));
        }
    }

    public void save() {
        SharedPreferences.Editor editor = prefs.edit();
        config.save(editor, "config.");
        resConfig.save(editor, "resConfig.");
        // The values staged by config.save and resConfig.save are committed by this same
        // asynchronous apply.
        editor.putString("libNames", TextUtils.join(",", libNames)).apply();
    }

    /** 配置要求重新打包 apk（非整包模式且版本比已更新的新），需要解压原始 apk */
    public boolean isReady() {
        // True only when a config is loaded, fileMode is off, and compareVersion returns exactly
        // -1 for the saved apk version against the config version; a result of 0 or 1 means there
        // is nothing to repack.
        return versionInfo != null && !resConfig.fileMode
                && ScreenUtil.compareVersion(AppUpdater.UpdateState.apkState.version, versionInfo.version) == -1;
    }

    /**
     * 在后台线程下载版本配置 updateUrl + key + ".json"，成功后通知 UpdateManager（状态 16）
     */
    public void downloadConfig() {
        new Thread() {
            @Override
            public void run() {
                HttpURLConnection connection = null;
                try {
                    // key comes from UpdateManager.startUpdate, so that call must happen first.
                    // With key "android" the request goes to updateUrl + "android.json".
                    URL url = new URL(AppConfig.updateUrl + UpdateManager.getInstance().key + ".json");
                    connection = (HttpURLConnection) url.openConnection();
                    connection.setConnectTimeout(1000 * 15);
                    connection.setReadTimeout(1000 * 15);
                    int status = connection.getResponseCode();
                    if (status != HttpURLConnection.HTTP_OK) {
                        Logger.warn("版本配置请求失败,Code为:" + status);
                        AppConfig.failedState = StateCode.Versoin_Download_Failed;
                        // A non-200 reply is reported as 1001000 plus the status, so 404 becomes
                        // 1001404; thrown failures use 1002. Neither path posts 16, so the flow
                        // does not advance.
                        ScreenUtil.reportError(1001000 + status, null);
                        return;
                    }
                    InputStream in = connection.getInputStream();
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buf = new byte[4096];
                    int count;
                    while ((count = in.read(buf)) != -1) {
                        out.write(buf, 0, count);
                    }
                    in.close();
                    // The body is decoded as UTF-8 whatever charset the server declares. parse
                    // must finish before setStatus(16), because the handler reads versionInfo as
                    // soon as it runs.
                    parse(url, new JSONObject(out.toString("UTF-8")));
                    UpdateManager.getInstance().setStatus(16);
                } catch (Exception e) {
                    Logger.error("版本配置下载异常", e);
                    AppConfig.failedState = StateCode.Versoin_Download_Failed;
                    ScreenUtil.reportError(1002, null);
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }
        }.start();
    }

    private void parse(URL base, JSONObject json) throws Exception {
        VersionInfo info = new VersionInfo();
        // getString throws when "version" is missing. Because it runs first, parse stops before
        // anything in this object changes, and 1002 is reported.
        info.version = json.getString("version");
        info.apkPath = resolve(base, json.optString("apkPath"));
        info.size = (float) json.optDouble("size", 0);
        info.soVersion = json.optString("soVersion");
        info.soUrl = resolve(base, json.optString("soUrl"));
        info.dexVersion = json.optString("dexVersion");
        info.dexUrl = resolve(base, json.optString("dexUrl"));
        resConfig.fileMode = json.optBoolean("fileMode");
        resConfig.clearCache = json.optBoolean("clearCache");
        resConfig.useMono = json.optBoolean("useMono");
        JSONArray names = json.optJSONArray("libNames");
        // libNames is replaced only when the config contains the array; otherwise the saved list
        // stays.
        if (names != null) {
            libNames.clear();
            for (int i = 0; i < names.length(); i++) {
                libNames.add(names.getString(i));
            }
        }
        versionInfo = info;
    }

    private static String resolve(URL base, String path) throws Exception {
        // Relative paths resolve against the config URL: base .../cfg/android.json with
        // "pkg/a.zip" gives .../cfg/pkg/a.zip. Absolute URLs are kept as they are, and a missing
        // value stays "".
        return path.isEmpty() ? path : new URL(base, path).toString();
    }
}
