package my.alvinex.common.config;

/**
 * A single static counter with no synchronisation; only whether it is above zero matters.
 */
public class LoadingState {
    /** 大于 0 时不显示加载菊花 */
    public static int suppressCount = 0;
}
