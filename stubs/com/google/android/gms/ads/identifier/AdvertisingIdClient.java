/*
 * Stand-in for Play services' advertising id (Play services is not here): a random UUID made once
 * and kept in the stand-in's own preferences; ad tracking is not limited unless a test's own call
 * limits it, as the user's opt-out on the device would.
 */
package com.google.android.gms.ads.identifier;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class AdvertisingIdClient {
    /** The user's part, for tests: limits (or allows) ad tracking on this device. */
    public static void setLimitAdTracking(Context context, boolean limited) {
        prefs(context).edit().putBoolean("limited", limited).commit();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences("adid_standin", Context.MODE_PRIVATE);
    }

    public static Info getAdvertisingIdInfo(Context context) {
        SharedPreferences prefs = prefs(context);
        synchronized (AdvertisingIdClient.class) {
            if (!prefs.contains("id")) {
                prefs.edit().putString("id", UUID.randomUUID().toString()).commit();
            }
        }
        return new Info(prefs.getString("id", ""), prefs.getBoolean("limited", false));
    }

    public static class Info {
        private final String id;
        private final boolean limited;

        Info(String id, boolean limited) {
            this.id = id;
            this.limited = limited;
        }

        public String getId() {
            return id;
        }

        public boolean isLimitAdTrackingEnabled() {
            return limited;
        }
    }
}
