/*
 * Stand-in for the Samsung in-app purchase library (no registry serves it): the result of a call,
 * code 0 for success.
 */
package com.sec.android.iap.lib.vo;

public class ErrorVo {

    private final int errorCode;
    private final String errorString;

    public ErrorVo(int errorCode, String errorString) {
        this.errorCode = errorCode;
        this.errorString = errorString;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorString() {
        return errorString;
    }

    public String dump() {
        return "ErrorCode: " + errorCode + "\nErrorString: " + errorString;
    }
}
