package my.alvinex.common.update.manager;

import my.alvinex.common.update.manager.instances.ComponentBase;

public class NecessaryResManager extends ComponentBase {
    /** 重新解压包内资源 */
    public void retry() {
        ComponentBase.getInstance(ResUnzipManager.class).restart();
    }
}
