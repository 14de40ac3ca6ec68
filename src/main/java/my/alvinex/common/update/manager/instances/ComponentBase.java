/*
 * Keeps one lazily created instance per ComponentBase subclass in a static map, built by
 * reflection through the subclass's no-argument constructor.
 */
package my.alvinex.common.update.manager.instances;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import my.alvinex.common.util.Logger;

public abstract class ComponentBase {
    protected Context context;

    /**
     * Keyed by the exact subclass and shared by all callers until clearAll empties it.
     */
    private static Map<Class<? extends ComponentBase>, ComponentBase> instances = new HashMap<>();

    // Returns the cached instance for the class, creating and caching it on first use.
    public static synchronized <E extends ComponentBase> E getInstance(Class<E> clazz) {
        try {
            if (instances.containsKey(clazz))
                return (E) instances.get(clazz);
            ComponentBase instance = clazz.newInstance();
            instances.put(clazz, instance);
            return (E) instance;
        } catch (InstantiationException e) {
            Logger.error("热更引擎构造异常", e);
        } catch (IllegalAccessException e) {
            Logger.error("热更引擎访问异常", e);
        }
        // Reached only after one of the two caught exceptions; nothing was cached, so a later call
        // tries again.
        return null;
    }

    /**
     * The next getInstance call afterwards builds and caches a fresh instance.
     */
    public static void clearAll() {
        instances.clear();
    }
}
