/*
 * Tests CameraUtils against camera "0" as Device.install sets it up: the autofocus check, the
 * hardware-level read and the back-camera lookup. JUnit creates a new instance of the class for
 * each test method, so every test gets its own activity.
 */
package com.prireren.android_camera_module.camera.support;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.support.v4.app.FragmentActivity;

import com.prireren.stubs.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CameraUtilsTest {

    private static final int BACK = CameraCharacteristics.LENS_FACING_BACK;

    private final FragmentActivity activity =
            Robolectric.buildActivity(FragmentActivity.class).setup().get();

    /** Replaces the device's only camera ("0", facing back, no AF keys) with one at this level. */
    private void camera(int level) {
        // The earlier camera must be removed first, because the new one takes the same id "0".
        shadowOf(activity.getSystemService(CameraManager.class)).removeCamera("0");
        Device.install(level, BACK, true);
    }

    @Test
    public void autoFocusAndLevelFollowTheHardwareLevel() {
        Device.install(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY, BACK, true);
        // At LEGACY level the answer is true even though these cameras carry no AF keys.
        assertTrue("LEGACY meets the LEGACY request", CameraUtils.hasAutoFocus(activity, "0"));
        // getHardwareLevel takes the camera id as an int, unlike hasAutoFocus.
        assertEquals(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY,
                CameraUtils.getHardwareLevel(0, activity));

        camera(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL);
        assertFalse("FULL without AF modes or focus distance",
                CameraUtils.hasAutoFocus(activity, "0"));
        assertEquals(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL,
                CameraUtils.getHardwareLevel(0, activity));
    }

    @Test
    public void findBackCameraPicksTheBackCamera() {
        Device.install(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL, BACK, true);
        assertEquals(0, CameraUtils.findBackCamera(activity));
        // Finding a back camera must leave the activity running.
        assertFalse(activity.isFinishing());
    }
}
