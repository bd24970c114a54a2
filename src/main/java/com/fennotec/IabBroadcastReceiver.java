package com.fennotec;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Forwards every received broadcast to its listener.
 */
public class IabBroadcastReceiver extends BroadcastReceiver {

    /**
     * May be null; broadcasts are then ignored.
     */
    private final IabBroadcastListener mListener;

    public IabBroadcastReceiver(IabBroadcastListener listener) {
        mListener = listener;
    }

    @SuppressLint("UnsafeProtectedBroadcastReceiver")
    @Override
    public void onReceive(Context context, Intent intent) {
        // The intent is not inspected; any broadcast delivered here triggers the listener.
        if (mListener != null) mListener.receivedBroadcast();
    }

    public interface IabBroadcastListener {
        /**
         * Called when a broadcast has been received.
         */
        void receivedBroadcast();
    }
}
