/* Stand-in for the Play Install Referrer client (the Play Store app it asks is not here): see InstallReferrerClient. */
package com.android.installreferrer.api;

public interface InstallReferrerStateListener {
    void onInstallReferrerSetupFinished(int responseCode);

    void onInstallReferrerServiceDisconnected();
}
