package my.alvinex.common;

import android.app.Application;

/**
 * 真实 Application 的基类，由 AppUpdater 按类名加载。
 */
public class BaseApplication extends Application {
}
