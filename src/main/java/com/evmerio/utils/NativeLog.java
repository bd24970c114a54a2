package com.evmerio.utils;

import android.util.Log;

import com.evmerio.SdkManager;

/**
 * Reports pay steps to the server through the game, which holds the server connection.
 */
public class NativeLog {
    private static final String TAG = "NativeLog";

    public static void LogToServerInBill(String step) {
        Log.d(TAG, "LogToServerInBill: " + step);
        SdkManager.getInstance().SendDataToGame("LogToServerInBill", step);
    }
}
