/*
 * Resolves a resource id from its name at runtime, passing the enum constant's name as the
 * resource type, so ResourceType.layout searches layouts; Android returns 0 when nothing matches.
 */
package my.alvinex.common.config;

import android.content.Context;

/**
 * 按名字查找资源 id（在 context 所在包中）
 */
public class ResourceLookup {
    public enum ResourceType {
        id,
        layout,
        string
    }

    public static int getIdentifier(Context context, String name, ResourceType type) {
        return context.getResources().getIdentifier(name, type.name(), context.getPackageName());
    }
}
