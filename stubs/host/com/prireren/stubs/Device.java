// Device stand-in for Robolectric runs (launcher and tests): one camera through Robolectric's
// camera shadows, seen by Camera2 at the given hardware level and by the legacy
// android.hardware.Camera, a flash, a shutter sound that plays, the CAMERA permission, and the
// surfaces that the display gives camera previews.
package com.prireren.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.graphics.SurfaceTexture;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.util.Size;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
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
        // The sensor orientation is fixed at 90 here, and so is the legacy CameraInfo orientation,
        // whatever the facing; a real device reports its own mounting angle.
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
        // Every media source is given a one-second length with no preparation delay, so the
        // shutter sound plays without any file being read, unlike a real MediaPlayer.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        if (grantCamera) {
            shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        } else {
            shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        }
    }

    /**
     * Gives each preview view under root its surface, as the display does once the view is shown:
     * SurfaceView callbacks learn it was created, a TextureView gets its SurfaceTexture.
     */
    public static void showSurfaces(View view) {
        if (view instanceof SurfaceView) {
            ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(view)).getFakeSurfaceHolder();
            for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
                callback.surfaceCreated(holder);
            }
        } else if (view instanceof TextureView && ((TextureView) view).getSurfaceTextureListener() != null) {
            SurfaceTexture texture = new SurfaceTexture(false);
            ((TextureView) view).setSurfaceTexture(texture);
            ((TextureView) view).getSurfaceTextureListener().onSurfaceTextureAvailable(texture, view.getWidth(), view.getHeight());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                showSurfaces(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
