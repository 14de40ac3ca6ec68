package my.alvinex.common.update.install;

import android.content.Context;

import java.io.File;
import java.util.List;

import my.alvinex.common.util.Logger;

public class LibLoader {
    /**
     * 依次加载 dir/lib<name>.so（name 可以已经以 lib 开头）
     */
    public static void load(Context context, String dir, List<String> names) {
        for (String name : names) {
            String file = dir + File.separator + (name.startsWith("lib") ? name : "lib" + name) + ".so";
            Logger.info("加载so:" + file);
            System.load(file);
        }
    }
}
