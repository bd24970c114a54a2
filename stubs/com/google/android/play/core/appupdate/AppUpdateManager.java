/*
 * Stand-in for Play in-app updates (the Play Store app it asks is not here). The store has no
 * listing for this install, so getAppUpdateInfo fails with InstallException(-10), as Play does for
 * an app not installed from it, until a version code is published on the stand-in (by a test or an
 * example playing the store's part, kept in the stand-in's own preferences); then it answers
 * UPDATE_AVAILABLE when that code is above the installed versionCode, else UPDATE_NOT_AVAILABLE.
 * The update types that Play allows for it are both, unless the publish call names some.
 */
package com.google.android.play.core.appupdate;

import android.app.Activity;
import android.content.Context;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.android.play.core.install.InstallException;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.android.play.core.tasks.Task;

public class AppUpdateManager {
    private final Context context;

    AppUpdateManager(Context context) {
        this.context = context.getApplicationContext();
    }

    /** The store's part: publishes a version of this app on the stand-in. */
    public static void publishVersionCode(Context context, int versionCode, int... allowedUpdateTypes) {
        int allowed = allowedUpdateTypes.length == 0 ? -1 : 0;
        for (int type : allowedUpdateTypes) {
            allowed |= 1 << type;
        }
        prefs(context).edit().putInt("published", versionCode).putInt("allowed", allowed).apply();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences("play_update_standin", Context.MODE_PRIVATE);
    }

    public Task<AppUpdateInfo> getAppUpdateInfo() {
        int published = prefs(context).getInt("published", -1);
        if (published < 0) {
            return new Task<>(null, new InstallException(-10));
        }
        try {
            long installed = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).getLongVersionCode();
            int availability = published > installed ? UpdateAvailability.UPDATE_AVAILABLE : UpdateAvailability.UPDATE_NOT_AVAILABLE;
            return new Task<>(new AppUpdateInfo(published, availability, prefs(context).getInt("allowed", -1)), null);
        } catch (Exception e) {
            return new Task<>(null, e);
        }
    }

    public boolean startUpdateFlowForResult(AppUpdateInfo info, Activity activity, AppUpdateOptions options, int requestCode)
            throws IntentSender.SendIntentException {
        Log.i("AppUpdateManager", "update flow started: version " + info.availableVersionCode()
                + ", type " + options.appUpdateType + ", request " + requestCode);
        return true;
    }
}
