package com.transsion.core;

import android.content.Context;

/**
 * Stand-in for the host SDK's core library: it holds the application context the app hands it.
 */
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
