/*
 * Singleton that turns enum values into named custom events sent through Answers. logParam also
 * keeps a count for each parameter in private SharedPreferences and reports it with the name. The
 * first getInstance call fixes the Context, and later calls ignore the one passed.
 */
package com.prireren.android_camera_module.info;

import android.content.Context;
import android.content.SharedPreferences;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;

/**
 * Reports events, counters and viewed screens through Answers.
 */
public class Analytics {

    public enum EventType {
        TakeImageWithButton
    }

    public enum ParamType {
        NumPhotos
    }

    public enum ViewEvent {
        ViewSolver, ViewGraphing, ViewWolfram, ViewGrapher
    }

    private static Analytics instance;

    private final SharedPreferences counters;

    private Analytics(Context context) {
        counters = context.getSharedPreferences("analytics", Context.MODE_PRIVATE);
    }

    public static Analytics getInstance(Context context) {
        if (instance == null) {
            // Holds the application context, so the singleton keeps no Activity alive.
            instance = new Analytics(context.getApplicationContext());
        }
        return instance;
    }

    public void logEvent(EventType event) {
        report(event.name());
    }

    /**
     * Counters are kept per install, so each report carries the running total.
     */
    public void logParam(ParamType param) {
        // Reads the count, adds one and writes it back with apply, which saves asynchronously. The
        // first NumPhotos call reports NumPhotos=1.
        int count = counters.getInt(param.name(), 0) + 1;
        counters.edit().putInt(param.name(), count).apply();
        report(param.name() + "=" + count);
    }

    public void logView(ViewEvent view) {
        report(view.name());
    }

    private void report(String name) {
        Answers.getInstance().logCustom(new CustomEvent(name));
    }
}
