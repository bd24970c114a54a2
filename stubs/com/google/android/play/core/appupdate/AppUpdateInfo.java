/* Stand-in for Play in-app updates (the Play Store app it asks is not here): see AppUpdateManager. */
package com.google.android.play.core.appupdate;

import com.google.android.play.core.install.model.UpdateAvailability;

public class AppUpdateInfo {
    private final int availableVersionCode;
    private final int updateAvailability;
    private final int allowedUpdateTypes;

    AppUpdateInfo(int availableVersionCode, int updateAvailability, int allowedUpdateTypes) {
        this.availableVersionCode = availableVersionCode;
        this.updateAvailability = updateAvailability;
        this.allowedUpdateTypes = allowedUpdateTypes;
    }

    public int availableVersionCode() {
        return availableVersionCode;
    }

    public int updateAvailability() {
        return updateAvailability;
    }

    /** The published update types (a bit per type) are allowed for an available update. */
    public boolean isUpdateTypeAllowed(int appUpdateType) {
        return updateAvailability == UpdateAvailability.UPDATE_AVAILABLE && (allowedUpdateTypes & (1 << appUpdateType)) != 0;
    }
}
