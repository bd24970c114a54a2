/*
 * Stand-in for Play services' advertising id (Play services is not here): a random UUID made once
 * and kept in the stand-in's own preferences; ad tracking is not limited.
 */
package com.google.android.gms.ads.identifier;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class AdvertisingIdClient {
    public static Info getAdvertisingIdInfo(Context context) {
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("adid_standin", Context.MODE_PRIVATE);
        synchronized (AdvertisingIdClient.class) {
            if (!prefs.contains("id")) {
                prefs.edit().putString("id", UUID.randomUUID().toString()).commit();
            }
        }
        return new Info(prefs.getString("id", ""));
    }

    public static class Info {
        private final String id;

        Info(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }

        public boolean isLimitAdTrackingEnabled() {
            return false;
        }
    }
}
