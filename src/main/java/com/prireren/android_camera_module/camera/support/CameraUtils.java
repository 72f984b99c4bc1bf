/*
 * Static helpers that answer questions about the device's cameras through the camera2
 * CameraManager: whether a camera can autofocus or focus continuously, which hardware level it
 * reports, and which camera is the first usable back camera. Each method gets the manager from the
 * passed activity and reads CameraCharacteristics for one camera. Most failures are logged and
 * turned into a fallback result such as 0, false or -1 instead of being thrown. hasAutoFocus
 * combines the three focus checks, and findBackCamera can also show a message or error dialog and
 * finish the activity.
 */
package com.prireren.android_camera_module.camera.support;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.prireren.android_camera_module.R;
import com.prireren.android_camera_module.camera.CameraController;
import com.prireren.android_camera_module.info.DeviceInfo;

public class CameraUtils {

    private static String TAG = "CameraUtils";

    /**
     * Returns the lens's minimum focus distance, where 0 means a fixed-focus lens; a null id, a
     * missing key or any exception also gives 0.
     */
    private static float getMinimumFocusDistance(Activity activity, String cameraId) {
        if (cameraId == null) return 0;

        try {
            CameraManager manager = (CameraManager) activity
                    .getSystemService(Context.CAMERA_SERVICE);
            CameraCharacteristics characteristics = manager.getCameraCharacteristics(cameraId);

            Float value = characteristics
                    .get(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE);
            return (value != null) ? value : 0;
        } catch (Exception e) {
            Log.e(TAG, "isHardwareLevelSupported Error", e);
        }
        return 0;
    }

    /**
     * True when any of three checks passes, tried left to right and stopping at the first true
     * one: the hardware level check against legacy, a minimum focus distance above 0, or a focus
     * mode list with something besides OFF. A legacy device passes at the first check.
     */
    public static boolean hasAutoFocus(Activity activity, String cameraId) {
        return isHardwareLevelSupported(CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY, activity,
                cameraId)
                || getMinimumFocusDistance(activity, cameraId) > 0
                || hasAutoFocusModes(activity, cameraId);

    }

    /**
     * Only CameraAccessException is caught, giving false; any other exception from the
     * characteristics lookup reaches the caller.
     */
    public static boolean hasAutoFocusModes(Activity activity, String cameraId) {
        final CameraManager manager = (CameraManager) activity
                .getSystemService(Context.CAMERA_SERVICE);
        try {
            CameraCharacteristics characteristics = manager.getCameraCharacteristics(cameraId);
            int[] availableAFModes = characteristics
                    .get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);
            // A null list, an empty list or a list holding only OFF means no autofocus.
            return availableAFModes != null && availableAFModes.length != 0
                    && !(availableAFModes.length == 1 && availableAFModes[0] == CameraMetadata.CONTROL_AF_MODE_OFF);
        } catch (CameraAccessException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Reads the camera's hardware level, logs its name, then compares it with the requested level;
     * a null id or any exception gives false.
     */
    @TargetApi(21)
    private static boolean isHardwareLevelSupported(int cameraSupport, Activity activity,
                                                    String cameraId) {
        if (cameraId == null) return false;

        try {
            CameraManager manager = (CameraManager) activity
                    .getSystemService(Context.CAMERA_SERVICE);
            CameraCharacteristics characteristics = manager.getCameraCharacteristics(cameraId);

            // Unboxing the Integer here means a missing key throws NullPointerException, which the
            // catch below turns into false.
            int value = characteristics
                    .get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
            switch (value) {
                case CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED:
                    Log.d(TAG,
                            "Camera support level: INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED");
                    break;
                case CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_FULL:
                    Log.d(TAG, "Camera support level: INFO_SUPPORTED_HARDWARE_LEVEL_FULL");
                    break;
                case CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY:
                    Log.d(TAG, "Camera support level: INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY");
                    break;
                case CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_3:
                    Log.d(TAG, "Camera support level: INFO_SUPPORTED_HARDWARE_LEVEL_3");
                    break;
                default:
                    Log.d(TAG, "Unknown INFO_SUPPORTED_HARDWARE_LEVEL: " + value);
                    break;
            }

            // a legacy device only matches a legacy request
            if (value == CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY) {
                return cameraSupport == value;
            }

            // other levels are compared by their numeric value
            return cameraSupport <= value;
        } catch (Exception e) {
            Log.e(TAG, "isHardwareLevelSupported Error", e);
            return false;
        }
    }

    /**
     * camIndex is a position in the camera id list, not a camera id. Returns that camera's
     * hardware level, or -1 when camera access fails; an index past the list end or a missing
     * level key throws and is not caught.
     */
    @TargetApi(21)
    public static int getHardwareLevel(int camIndex, Activity activity) {
        final CameraManager manager = (CameraManager) activity
                .getSystemService(Context.CAMERA_SERVICE);

        int value = -1;
        try {
            CameraCharacteristics characteristics = manager
                    .getCameraCharacteristics(manager.getCameraIdList()[camIndex]);
            //noinspection ConstantConditions
            value = characteristics.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
            if (value == CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY) {
                Log.d(TAG, "Camera " + camIndex + " has LEGACY Camera2 support");
            } else if (value == CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED) {
                Log.d(TAG, "Camera " + camIndex + " has LIMITED Camera2 support");
            } else if (value == CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL) {
                Log.d(TAG, "Camera " + camIndex + " has FULL Camera2 support");
            } else {
                // Any level other than the three named ones, LEVEL_3 included, is logged here; the
                // value is still returned unchanged.
                Log.d(TAG, "Camera " + camIndex + " has unknown Camera2 support?!");
            }
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
        return value;
    }

    /**
     * Scans the camera's autofocus modes, logging each, and returns true at the first
     * CONTINUOUS_PICTURE; false when none match or camera access fails.
     */
    public static boolean supportsContinuousFocus(Activity activity, String cameraId) {
        final CameraManager manager = (CameraManager) activity
                .getSystemService(Context.CAMERA_SERVICE);
        try {
            CameraCharacteristics characteristics = manager.getCameraCharacteristics(cameraId);
            for (int i = 0; i
                    < characteristics.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES).length;
                 i++) {
                Log.d("characteristics.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES)[i]",
                        characteristics
                                .get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES)[i] + "");
                if (characteristics
                        .get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES)[i]
                        == CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_PICTURE) {
                    return true;
                }
            }
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Picks the first camera that is not front-facing and has a stream configuration map, and
     * returns its id parsed as an int, or -1 when there is none.
     */
    public static int findBackCamera(FragmentActivity activity) {
        final CameraManager manager = (CameraManager) activity
                .getSystemService(Context.CAMERA_SERVICE);

        String cameraId = null;
        // After the loop this holds the facing of the last camera examined, which the check below
        // reads.
        Integer lensFacing = null;
        try {
            for (final String id : manager.getCameraIdList()) {
                final CameraCharacteristics characteristics = manager.getCameraCharacteristics(id);
                lensFacing = characteristics.get(CameraCharacteristics.LENS_FACING);
                if (lensFacing == null || lensFacing != CameraCharacteristics.LENS_FACING_FRONT) {
                    final StreamConfigurationMap map = characteristics
                            .get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                    if (map != null) {
                        cameraId = id;
                        break;
                    }
                }
            }
            // This holds only when the loop ran out on a front camera, since a match always leaves
            // a non-front or null facing; the activity is finished and -1 is returned.
            if (lensFacing != null && lensFacing == CameraCharacteristics.LENS_FACING_FRONT) {
                DeviceInfo.showMessage(
                        activity,
                        activity.getString(R.string.the_device_without_back_camera_is_not_supported));
                activity.finish();
            }
        } catch (NullPointerException e) {
            // A NullPointerException during the lookup shows an error dialog instead; cameraId
            // then stays null and -1 is returned.
            CameraController.ErrorDialog.newInstance(activity.getString(R.string.camera_error))
                    .show(activity.getSupportFragmentManager(), "dialog");
        } catch (CameraAccessException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
        // With no match or a caught exception, cameraId is still null.
        return cameraId == null ? -1 : Integer.parseInt(cameraId);
    }
}
