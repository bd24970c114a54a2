/*
 * Fetches the Play Store install referrer and hands it to the AppUtilManager singleton. start()
 * builds the client and opens the connection on a new thread; the library then calls
 * onInstallReferrerSetupFinished. On an OK response that callback stores the referrer URL and a
 * map of click and install timestamps, the instant flag and the install version; it then closes
 * the connection. Other responses and disconnection store nothing.
 */
package com.evmerio.InstallReferrer;

import android.content.Context;
import android.os.RemoteException;
import android.util.Log;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;
import com.evmerio.AppUtilManager;

import java.util.HashMap;
import java.util.Map;

public class PlayStoreInstallReferrerImpl implements
        InstallReferrerStateListener {
    private InstallReferrerClient mReferrerClient;

    public void start(Context context) {
        // The client is assigned before the thread starts, so the callback can rely on
        // mReferrerClient.
        mReferrerClient = InstallReferrerClient.newBuilder(context).build();
        new Thread(() -> {
            try {
                mReferrerClient.startConnection(this);
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("startConnection error: ", e.getMessage());
            }
        }).start();
    }

    @Override
    public void onInstallReferrerSetupFinished(int i) {
        // Only an OK response is handled; the connection is ended on every response.
        switch (i) {
            case InstallReferrerClient.InstallReferrerResponse.OK:
                ReferrerDetails referrerDetails;
                try {
                    referrerDetails = mReferrerClient.getInstallReferrer();
                    String referrerUrl = referrerDetails.getInstallReferrer();
                    AppUtilManager.getInstance().setGIRUrl(referrerUrl);
                    handleReferrer(referrerDetails);
                } catch (RemoteException e) {
                    // Nothing is stored; the connection is still ended below.
                }
        }
        mReferrerClient.endConnection();
    }

    @Override
    public void onInstallReferrerServiceDisconnected() {

    }

    private void handleReferrer(ReferrerDetails details) {
        Map<String, String> extra = new HashMap<>();
        // Timestamps are seconds, turned into decimal strings; the map is stored only when a
        // referrer string exists.
        if (details != null && details.getInstallReferrer() != null) {
            extra.put("clickTs", Long.toString(details.getReferrerClickTimestampSeconds()));
            extra.put("installTs", Long.toString(details.getInstallBeginTimestampSeconds()));
            extra.put("clickServerTs", Long.toString(details.getReferrerClickTimestampServerSeconds()));
            extra.put("installServerTs", Long.toString(details.getInstallBeginTimestampServerSeconds()));
            extra.put("isInstantExperienceLaunched", Boolean.toString(details.getGooglePlayInstantParam()));
            extra.put("installVersion", details.getInstallVersion());
            AppUtilManager.getInstance().setGIRExtra(extra);
        }
    }
}
