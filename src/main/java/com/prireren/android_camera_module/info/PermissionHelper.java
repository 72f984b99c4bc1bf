/*
 * Checks for the CAMERA runtime permission and asks for it on behalf of an activity.
 */
package com.prireren.android_camera_module.info;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

public class PermissionHelper {

    /**
     * Request code that comes back with the answer in the activity's onRequestPermissionsResult.
     */
    private static final int REQUEST_CAMERA_PERMISSION = 1;

    public static boolean hasPermissions(Activity activity) {
        return ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED;
    }

    public static void requestPermissions(Activity activity) {
        // Returns at once; the system shows its prompt and delivers the result later.
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA},
                REQUEST_CAMERA_PERMISSION);
    }
}
