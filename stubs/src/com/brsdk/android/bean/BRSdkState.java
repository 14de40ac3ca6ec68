// Stand-in for the login/pay SDK's BRSdkState (sign-in and billing are not rebuilt here): a result code and message.
package com.brsdk.android.bean;

public class BRSdkState {
    public enum Code { success, cancel, fail }

    private final Code code;
    private final String message;

    public BRSdkState(Code code, String message) {
        this.code = code;
        this.message = message;
    }

    public Code getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
