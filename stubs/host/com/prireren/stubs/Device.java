// Device stand-in for Robolectric runs (launcher and tests): one camera through Robolectric's
// camera shadows, seen by Camera2 at the given hardware level and by the legacy
// android.hardware.Camera, a flash, a shutter sound that plays, and the CAMERA permission.
package com.prireren.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.util.Size;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

public class Device {

    /**
     * @param hardwareLevel a CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_* value
     * @param lensFacing    CameraCharacteristics.LENS_FACING_BACK or LENS_FACING_FRONT
     */
    public static void install(int hardwareLevel, int lensFacing, boolean grantCamera) {
        Application app = RuntimeEnvironment.getApplication();

        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = Shadow.extract(characteristics);
        shadow.set(CameraCharacteristics.LENS_FACING, lensFacing);
        shadow.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, hardwareLevel);
        shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                // the builder takes HAL formats: BLOB (0x21) is JPEG, 0x22 is what SurfaceTexture takes
                .addOutputSize(0x21, new Size(1280, 960))
                .addOutputSize(0x22, new Size(1280, 960))
                .build());
        shadowOf(app.getSystemService(CameraManager.class)).addCamera("0", characteristics);

        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = lensFacing == CameraCharacteristics.LENS_FACING_FRONT
                ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
        info.orientation = 90;
        ShadowCamera.addCameraInfo(0, info);

        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        if (grantCamera) {
            shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        } else {
            shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        }
    }
}
