/* Stand-in for Play in-app updates (the Play Store app it asks is not here): see AppUpdateManager. */
package com.google.android.play.core.appupdate;

import android.content.Context;

public class AppUpdateManagerFactory {
    public static AppUpdateManager create(Context context) {
        return new AppUpdateManager(context);
    }
}
