/*
 * Filled only by UpdateInfo.parse. Optional fields that are absent become "" and size becomes 0,
 * but version must be present.
 */
package my.alvinex.common.model.update.entry;

/**
 * 服务器版本配置（地址已按配置文件地址解析为完整地址）
 */
public class VersionInfo {
    public String version;
    /** 更新包：差异文件压缩包，fileMode 时为整个 apk */
    public String apkPath;
    /** 更新包大小（MB） */
    public float size;
    public String soVersion;
    public String soUrl;
    public String dexVersion;
    public String dexUrl;
}
