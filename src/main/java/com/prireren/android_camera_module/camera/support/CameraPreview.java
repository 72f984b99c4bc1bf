/*
 * Shows the legacy camera's live preview on a SurfaceView and starts single autofocus passes. The
 * constructor registers the view as its own surface callback and sets auto focus mode and JPEG
 * pictures. Once the surface exists, surfaceCreated sizes the preview and picture to the real
 * display, sets the orientation, binds the surface and starts the preview. The focusing flag,
 * shared by autoFocusOnce and its callback, stops a second autofocus request from starting while
 * one is pending.
 */
package com.prireren.android_camera_module.camera.support;

import android.content.Context;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import com.prireren.android_camera_module.info.CameraSizeUtils;

import java.io.IOException;

public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {

    private static final String TAG = CameraPreview.class.getSimpleName();

    private Camera camera;
    /**
     * True while an autofocus request is pending; cleared by the autofocus callback and again when
     * the preview starts in surfaceCreated.
     */
    boolean focusing = false;
    private SurfaceHolder holder;
    private Context context;
    private int cameraId;


    public CameraPreview(Context context, Camera camera, int cameraId) {
        super(context);
        this.camera = camera;
        this.context = context;
        this.cameraId = cameraId;
        this.holder = this.getHolder();
        this.holder.addCallback(this);
        this.holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        Camera.Parameters parameters = this.camera.getParameters();
        parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        parameters.setPictureFormat(PixelFormat.JPEG);
        this.camera.setParameters(parameters);
        focusing = false;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The Surface has been created, now tell the camera where to draw the preview.
        try {

            WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();

            DisplayMetrics metrics = new DisplayMetrics();
            // getRealMetrics reports the full display size, including areas under the system bars,
            // so the sizes below are matched against the whole screen.
            display.getRealMetrics(metrics);

            Camera.Parameters parameters = camera.getParameters();

            Camera.Size optimalSize = CameraSizeUtils.getOptimalPreviewSize(context, camera, metrics.widthPixels, metrics.heightPixels);
            parameters.setPreviewSize(optimalSize.width, optimalSize.height);

            optimalSize =
                    CameraSizeUtils.getOptimalPictureSize(context, camera, metrics.widthPixels, metrics.heightPixels);

            // When no picture size is found, the camera keeps the picture size it already had; the
            // preview size gets no such check.
            if (optimalSize != null) {
                parameters.setPictureSize(optimalSize.width, optimalSize.height);
            }

            camera.setParameters(parameters);
            camera.setDisplayOrientation(CameraSizeUtils.getDisplayOrientation(context));

            camera.startPreview();
            focusing = false;

            camera.setPreviewDisplay(holder);
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(cameraId, info);

            // Shutter sound is turned off only when the camera info says it may be disabled.
            if (info.canDisableShutterSound) {
                camera.enableShutterSound(false);
            }

            camera.startPreview();

        } catch (IOException e) {
            // Only the IOException that setPreviewDisplay can throw is caught; it is logged and
            // the remaining setup steps after it are skipped.
            Log.d(TAG, "Error setting camera preview: " + e.getMessage());
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        // Nothing is reconfigured on a size or format change; sizes are chosen once, in
        // surfaceCreated.
        if (this.holder.getSurface() == null) {
            // preview surface does not exist
            return;
        }
    }

    public void autoFocusOnce() {
        // A request made while one is pending is dropped, not queued.
        if (!focusing) {
            focusing = true;
            camera.autoFocus(new Camera.AutoFocusCallback() {
                @Override
                public void onAutoFocus(boolean success, Camera camera) {
                    focusing = false;
                }
            });
        }
    }
}
