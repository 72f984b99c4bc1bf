/*
 * Lazily created single instance that forwards each screen view to Analytics, using the
 * application context.
 */
package com.prireren.android_camera_module.screen;

import android.content.Context;

import com.prireren.android_camera_module.info.Analytics;

/**
 * Reports each screen the user is shown through Analytics.
 */
public class ScreenState {

    private static ScreenState instance;

    private final Context context;

    private ScreenState(Context context) {
        this.context = context;
    }

    public static ScreenState getInstance(Context context) {
        // Only the first caller's context is kept; later calls return the same instance and ignore
        // the context they pass.
        if (instance == null) {
            instance = new ScreenState(context.getApplicationContext());
        }
        return instance;
    }

    public void setScreen(Analytics.ViewEvent view) {
        Analytics.getInstance(context).logView(view);
    }
}
