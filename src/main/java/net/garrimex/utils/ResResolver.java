/*
 * Looks up string, layout and view ids by name in the app's own package, through a context that
 * init must set before any other call.
 */
package net.garrimex.utils;

import android.content.Context;

/** Finds the app's resources by name. */
public class ResResolver {
    private static Context context;

    public static void init(Context context) {
        ResResolver.context = context.getApplicationContext();
    }

    public static String getString(String name) {
        return context.getString(getId(name, "string"));
    }

    public static int getLayoutId(String name) {
        return getId(name, "layout");
    }

    public static int getViewId(String name) {
        return getId(name, "id");
    }

    private static int getId(String name, String type) {
        // An unknown name gives id 0, which getString rejects with a not-found exception.
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}
