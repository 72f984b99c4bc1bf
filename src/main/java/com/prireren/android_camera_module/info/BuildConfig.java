package com.prireren.android_camera_module.info;

public final class BuildConfig {

    /**
     * Debug builds log every request and response body.
     */
    public static final boolean DEBUG = false;
}
