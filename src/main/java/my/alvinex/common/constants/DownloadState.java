/*
 * Plain int result codes: 0 means success and 1 means error.
 */
package my.alvinex.common.constants;

public class DownloadState {
    public static final int SUCCESS = 0;
    public static final int ERROR = 1;
}
