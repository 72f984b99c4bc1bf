/*
 * Helpers for the legacy camera API. findClosestSize chooses preview and picture sizes from the
 * sizes the camera reports. The display orientation comes from the back camera's mounting angle
 * and the screen rotation, and openCamera wraps Camera.open.
 */
package com.prireren.android_camera_module.info;

import android.content.Context;
import android.hardware.Camera;
import android.view.Surface;
import android.view.WindowManager;

import java.util.List;

/**
 * Size and orientation choices for the legacy android.hardware.Camera.
 */
public class CameraSizeUtils {

    /**
     * Largest allowed gap between a size's width/height ratio and the screen's long/short ratio
     * when sameRatio is set.
     */
    private static final double ASPECT_TOLERANCE = 0.1;

    /**
     * The preview size closest to the screen's aspect ratio and short side; with no size of that
     * ratio, the one closest in height.
     */
    public static Camera.Size getOptimalPreviewSize(Context context, Camera camera, int width, int height) {
        List<Camera.Size> sizes = camera.getParameters().getSupportedPreviewSizes();
        // The second pass, without the ratio filter, runs only when the first finds nothing.
        Camera.Size optimalSize = findClosestSize(sizes, width, height, true);
        return optimalSize != null ? optimalSize : findClosestSize(sizes, width, height, false);
    }

    /**
     * The picture size of the screen's aspect ratio closest to its short side, or null.
     */
    public static Camera.Size getOptimalPictureSize(Context context, Camera camera, int width, int height) {
        return findClosestSize(camera.getParameters().getSupportedPictureSizes(), width, height, true);
    }

    private static Camera.Size findClosestSize(List<Camera.Size> sizes, int width, int height, boolean sameRatio) {
        if (sizes == null) return null;
        // camera sizes are landscape, so they are compared with the screen's long side over short side
        double targetRatio = (double) Math.max(width, height) / Math.min(width, height);
        // Example: a 1080x1920 screen gives targetRatio 1.78 and targetHeight 1080. 1920x1080
        // passes with diff 0, while 1440x1080 (ratio 1.33) is skipped when sameRatio is set.
        int targetHeight = Math.min(width, height);
        Camera.Size optimalSize = null;
        double minDiff = Double.MAX_VALUE;
        for (Camera.Size size : sizes) {
            double ratio = (double) size.width / size.height;
            if (sameRatio && Math.abs(ratio - targetRatio) > ASPECT_TOLERANCE) continue;
            // Strict < keeps the first of equally close sizes. The result is null when sizes is
            // null or nothing passes.
            if (Math.abs(size.height - targetHeight) < minDiff) {
                optimalSize = size;
                minDiff = Math.abs(size.height - targetHeight);
            }
        }
        return optimalSize;
    }

    /**
     * Degrees to turn the back camera's preview so that it stands upright on the display.
     */
    public static int getDisplayOrientation(Context context) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) break;
        }
        int rotation = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay().getRotation();
        int degrees = rotation == Surface.ROTATION_90 ? 90
                : rotation == Surface.ROTATION_180 ? 180
                : rotation == Surface.ROTATION_270 ? 270 : 0;
        // Example: a back camera mounted at 90 with the display at ROTATION_0 gives (90 - 0 + 360)
        // % 360 = 90; the added 360 keeps it non-negative.
        return (info.orientation - degrees + 360) % 360;
    }

    /**
     * Opens the first back-facing camera; null when there is none or it can't be opened.
     */
    public static Camera openCamera() {
        try {
            return Camera.open();
        } catch (RuntimeException e) {
            return null;
        }
    }
}
