/* Stand-in for Play in-app updates (the Play Store app it asks is not here): see AppUpdateManager. */
package com.google.android.play.core.appupdate;

public class AppUpdateOptions {
    final int appUpdateType;

    private AppUpdateOptions(int appUpdateType) {
        this.appUpdateType = appUpdateType;
    }

    public static AppUpdateOptions defaultOptions(int appUpdateType) {
        return new AppUpdateOptions(appUpdateType);
    }
}
