/*
 * Stand-in for the host SDK's core library, which cannot be had here: it holds the application
 * context the app hands it.
 */
package com.transsion.core;

import android.content.Context;

public class CoreUtil {
    private static Context context;

    public static void init(Context context) {
        CoreUtil.context = context;
    }

    public static Context getContext() {
        return context;
    }

    public static boolean isInit() {
        return context != null;
    }
}
