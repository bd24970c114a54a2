package net.garrimex.utils;

import android.os.SystemClock;

/** Refuses a tap that comes too soon after the last accepted one. */
public class FastClickValidator {
    private static long lastClick = -1;

    /** False when the last accepted tap was less than the given seconds ago. */
    public static synchronized boolean validate(float seconds) {
        long now = SystemClock.elapsedRealtime();
        if (lastClick >= 0 && now - lastClick < seconds * 1000) {
            return false;
        }
        lastClick = now;
        return true;
    }
}
