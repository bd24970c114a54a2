/* Stand-in for Play in-app updates (the Play Store app it asks is not here): see AppUpdateManager. */
package com.google.android.play.core.install;

public class InstallException extends Exception {
    private final int errorCode;

    public InstallException(int errorCode) {
        super("Install Error(" + errorCode + ")");
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
