/*
 * Checks through the Play Core in-app update API whether a newer build is available and, when a
 * flexible update is offered, starts that update flow on the given activity. check requests the
 * update info asynchronously and reports the outcome through a Callback. It pairs the offered
 * version code with the installed one read by getCurrentVersionCode, using -1 for either when it
 * is unknown. Errors from setup, from the info request, or from launching the flow go to onError,
 * except the one error code that is reported as a plain no-update result.
 */
package com.evmerio;

import android.app.Activity;
import android.content.IntentSender;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.util.Log;

import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.appupdate.AppUpdateOptions;
import com.google.android.play.core.install.InstallException;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;

/**
 * 使用 Google Play In-App Updates 进行应用内更新检测。
 * 说明：
 * - 需要 Google Play 渠道安装的应用，开发期间在非 Play 渠道安装/调试时会返回异常(-10)。
 */
public final class GooglePlayUpdateChecker {
    /**
     * Passed to startUpdateFlowForResult; the flow's result comes back to the activity under this
     * request code, so any result handling there must match it.
     */
    static final int REQUEST_CODE = 12333;

    /**
     * A single check can call both methods: after a failed flow launch, onChecked(true, ...) is
     * followed by onError.
     */
    public interface Callback {
        void onChecked(boolean hasUpdate, long availableVersionCode, long currentVersionCode);
        void onError(Exception e);
    }

    public static void check(Activity activity, Callback callback) {
        try {
            AppUpdateManager appUpdateManager = AppUpdateManagerFactory.create(activity);
            appUpdateManager.getAppUpdateInfo()
                .addOnSuccessListener(info -> {
                    long currentVersionCode = getCurrentVersionCode(activity);
                    // Only an available update that allows the FLEXIBLE type counts, so an update
                    // that permits only IMMEDIATE is reported as hasUpdate false, together with
                    // its available code.
                    if (info.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE &&
                        info.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE)) {
                        // 已检测到可用的更新，启动灵活更新流程
                        Integer availableCode = info.availableVersionCode();
                        // onChecked fires before the flow is launched, so the caller already sees
                        // hasUpdate true even if the launch then fails.
                        callback.onChecked(true, availableCode == null ? -1 : availableCode, currentVersionCode);
                        try {
                            appUpdateManager.startUpdateFlowForResult(
                                info,
                                activity,
                                AppUpdateOptions.defaultOptions(AppUpdateType.FLEXIBLE),
                                REQUEST_CODE
                            );
                        } catch (IntentSender.SendIntentException e) {
                            Log.e("GooglePlayUpdateChecker", "启动更新流程失败", e);
                            callback.onError(e);
                        }
                    } else {
                        Integer availableCode = info.availableVersionCode();
                        callback.onChecked(false, availableCode == null ? -1 : availableCode, currentVersionCode);
                    }
                })
                .addOnFailureListener(e -> {
                    if (e instanceof InstallException) {
                        int errorCode = ((InstallException) e).getErrorCode();
                        // This code ends the check as a normal result, onChecked(false, -1,
                        // current), and onError is not called.
                        if (errorCode == -10) {
                            // 应用不是从 Play Store 安装的，这在开发和测试中很常见
                            Log.w("GooglePlayUpdateChecker", "应用不是从 Play Store 安装，跳过更新检查 (开发测试环境)");
                            // 输出当前版本号便于排查
                            long currentCode = getCurrentVersionCode(activity);
                            callback.onChecked(false, -1, currentCode);
                            return;
                        }
                        Log.e("GooglePlayUpdateChecker", "更新检查失败，错误码: " + errorCode, e);
                    } else {
                        Log.e("GooglePlayUpdateChecker", "更新检查失败", e);
                    }
                    callback.onError(e);
                });
        } catch (Exception e) {
            Log.e("GooglePlayUpdateChecker", "初始化更新检查器失败", e);
            callback.onError(e);
        }
    }

    private static long getCurrentVersionCode(Activity activity) {
        try {
            PackageInfo pi = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            // getLongVersionCode exists from API 28 (P) on; older devices fall back to the int
            // versionCode field.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) return pi.getLongVersionCode();
            //noinspection deprecation
            return pi.versionCode;
        } catch (Exception ignored) {
            // Any lookup failure yields -1, the same value used for an unknown available version
            // code.
            return -1;
        }
    }
}
