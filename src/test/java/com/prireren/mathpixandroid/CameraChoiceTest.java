/*
 * Checks which camera panel MainActivity picks for the device. LEGACY gives the legacy panel and
 * FULL gives the Camera2 panel. A device with only a front camera is refused with a toast and the
 * activity finishes, and a refused camera permission ends in a dialog explaining why it is needed.
 */
package com.prireren.mathpixandroid;

import static android.hardware.camera2.CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL;
import static android.hardware.camera2.CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY;
import static android.hardware.camera2.CameraCharacteristics.LENS_FACING_BACK;
import static android.hardware.camera2.CameraCharacteristics.LENS_FACING_FRONT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;

import com.prireren.mathpixandroid.ui.activity.MainActivity;
import com.prireren.mathpixandroid.ui.fragment.Camera2Fragment;
import com.prireren.mathpixandroid.ui.fragment.LegacyCameraFragment;
import com.prireren.stubs.ShadowCaptureSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CameraChoiceTest {

    @Test
    public void legacyLevelGivesTheLegacyPanel() throws Exception {
        MainActivity activity = AppRun.startMain(INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY);
        assertTrue(AppRun.cameraFragment(activity) instanceof LegacyCameraFragment);
    }

    @Test
    public void fullLevelGivesTheCamera2PanelWithAController() throws Exception {
        // Cleared first, so the non-empty check below can pass only on requests sent by this
        // activity.
        ShadowCaptureSession.REQUESTS.clear();
        MainActivity activity = AppRun.startMain(INFO_SUPPORTED_HARDWARE_LEVEL_FULL);
        assertTrue(AppRun.cameraFragment(activity) instanceof Camera2Fragment);
        // the fragment's controller opened the camera and runs its preview
        assertFalse(ShadowCaptureSession.REQUESTS.isEmpty());
    }

    @Test
    public void deviceWithOnlyAFrontCameraIsTurnedAway() throws Exception {
        // FULL level but a front-facing lens, with the permission granted.
        MainActivity activity = AppRun.startMain(INFO_SUPPORTED_HARDWARE_LEVEL_FULL, LENS_FACING_FRONT, true);
        assertEquals(activity.getString(R.string.the_device_without_back_camera_is_not_supported),
                ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        // The activity finishes before any camera panel is added.
        assertNull(AppRun.cameraFragment(activity));
    }

    @Test
    public void refusedCameraPermissionShowsWhyItIsNeeded() throws Exception {
        MainActivity activity = AppRun.startMain(INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY, LENS_FACING_BACK, false);
        // The permission was requested during startup; its code and names are passed back
        // unchanged.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, request.requestedPermissions[0]);

        // Robolectric shows no prompt, so the answer is delivered by hand as a denial.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        AppRun.idle();
        assertEquals(activity.getString(R.string.camera_permission_needed), AppRun.latestDialogMessage());
    }
}
