/*
 * Asks for one runtime permission at a time. request answers true at once when the permission is
 * held; otherwise it keeps the callback as the single pending one and asks through the fragment.
 * The host must forward the result to onRequestPermissionsResult, which answers and clears it.
 */
package net.garrimex.core.util.permission;

import android.app.Fragment;
import android.content.pm.PackageManager;

/**
 * Asks a permission through a fragment; the fragment hands the answer back through
 * onRequestPermissionsResult.
 */
public class GarriMexPermissions {
    public static final int REQUEST_CODE = 1740;
    private static final GarriMexPermissions INSTANCE = new GarriMexPermissions();
    private Callback pending;

    public interface Callback {
        void onResult(boolean granted);
    }

    public static GarriMexPermissions getInstance() {
        return INSTANCE;
    }

    public void request(Fragment fragment, String permission, Callback callback) {
        if (fragment.getContext().checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
            callback.onResult(true);
            return;
        }
        // A second request before the answer replaces this callback, and the first is never
        // called.
        pending = callback;
        fragment.requestPermissions(new String[]{permission}, REQUEST_CODE);
    }

    public void onRequestPermissionsResult(String[] permissions, int[] grantResults) {
        Callback callback = pending;
        pending = null;
        if (callback != null) {
            // An empty result, as from a cancelled request, counts as denied.
            callback.onResult(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
        }
    }
}
