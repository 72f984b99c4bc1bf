package com.prireren.android_camera_module.camera;

import android.media.ImageReader;

import com.prireren.android_camera_module.callback.Consumer;
import com.prireren.android_camera_module.callback.Payload;

/**
 * Contract between the camera screen's view and its presenter. The presenter is a Consumer of the
 * CameraView.
 */
public interface CameraContract {

    interface CameraView extends Payload {

        void onResume();

        void takePicture();

        void configureTransform();

        void startPreview();

        void setTextureView(AutoFitTextureView view);

        void closeCamera();

        void unlockFocus();

        float getRatioWidth();

        float getRatioHeight();

        void toggleFlash();

        void stopCameraThread();
    }


    /**
     * Presenter side. It drives preview sessions, still capture, the precapture sequence and the
     * background thread.
     */
    interface CameraPresenter extends Consumer<CameraView> {

        void captureStillPicture();

        void onPause();

        void onResume();

        void closeCamera();

        void onImageAvailable(ImageReader reader);

        void stopBackgroundThread();

        void startBackgroundThread();

        void showError();

        void createPreviewSession();

        void runPrecaptureSequence();

        void openCamera();

        void selectCameraById(String id);

        void selectCameraByIndex(int index);

        boolean isReady();

        void showFlashOn();

        void configureTransform();
    }
}
