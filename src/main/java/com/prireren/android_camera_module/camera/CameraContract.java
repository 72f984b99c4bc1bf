package com.prireren.android_camera_module.camera;

import android.media.ImageReader;

import com.prireren.android_camera_module.callback.Consumer;
import com.prireren.android_camera_module.callback.Payload;

/**
 * Contract between the camera screen's view and its presenter. The view is a Consumer of the
 * CameraPresenter.
 */
public interface CameraContract {

    interface CameraPresenter extends Payload {

        void onResume();

        void takePicture();

        void configureTransform();

        void startPreview();

        void setTextureView(AutoFitTextureView view);

        void closeCamera();

        void unlockFocus();

        float getPreviewWidth();

        float getPreviewHeight();

        void toggleFlash();

        void stopCameraThread();
    }


    /**
     * View side. It pauses, resumes and resets the camera panel, enables its controls, asks for
     * the camera permission and shows the menu, the flash icon and status messages.
     */
    interface CameraView extends Consumer<CameraPresenter> {

        void pauseCamera();

        void onPause();

        void onResume();

        void resumeCamera();

        void onImageAvailable(ImageReader reader);

        void resetCaptureView();

        void onCameraStarted();

        void requestCameraPermission();

        void createPreviewSession();

        void disableControls();

        void closeMenu();

        void showCameraStatus(String status);

        void setFlashlightVisibility(int visibility);

        boolean isMenuOpen();

        void showFlashOn();

        void showFlashOff();
    }
}
