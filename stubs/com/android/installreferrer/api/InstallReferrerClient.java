/*
 * Stand-in for the Play Install Referrer client (the Play Store app it asks is not here). It
 * answers OK, on the main thread, for an install that came from no campaign: an organic referrer,
 * no click, the install begun at the package's first install time, not an instant app, and the
 * installed versionName.
 */
package com.android.installreferrer.api;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

public class InstallReferrerClient {
    public static final class InstallReferrerResponse {
        public static final int OK = 0;
    }

    private final Context context;
    private boolean connected;

    private InstallReferrerClient(Context context) {
        this.context = context.getApplicationContext();
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public static class Builder {
        private final Context context;

        Builder(Context context) {
            this.context = context;
        }

        public InstallReferrerClient build() {
            return new InstallReferrerClient(context);
        }
    }

    public void startConnection(InstallReferrerStateListener listener) {
        connected = true;
        new Handler(Looper.getMainLooper()).post(() -> listener.onInstallReferrerSetupFinished(InstallReferrerResponse.OK));
    }

    public ReferrerDetails getInstallReferrer() throws RemoteException {
        if (!connected) {
            throw new RemoteException("not connected");
        }
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return new ReferrerDetails("utm_source=google-play&utm_medium=organic", 0, info.firstInstallTime / 1000, info.versionName);
        } catch (Exception e) {
            throw new RemoteException(e.getMessage());
        }
    }

    public void endConnection() {
        connected = false;
    }
}
