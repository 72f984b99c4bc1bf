/*
 * Static helpers that turn Build fields into short strings and show a long Toast.
 * getCameraHardwareInfo labels whatever CameraUtils.getHardwareLevel returns for 0 and the
 * activity.
 */
package com.prireren.android_camera_module.info;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.widget.Toast;

import com.prireren.android_camera_module.camera.support.CameraUtils;

/**
 * Device details for diagnostics, and plain messages to the user.
 */
public class DeviceInfo {

    public static String getInfo() {
        // The result is the manufacturer and model, then the Android release, each followed by a
        // comma, so it ends with a comma.
        return getDeviceModel() + "," + getOsVersion() + ",";
    }

    public static void showMessage(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    public static String getDeviceModel() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    public static String getOsVersion() {
        return "Android " + Build.VERSION.RELEASE;
    }

    public static String getCameraHardwareInfo(Activity activity) {
        return "camera2Level=" + CameraUtils.getHardwareLevel(0, activity);
    }
}
