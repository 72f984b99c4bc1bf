/*
 * Runs the camera2 preview and still capture for a texture view and a view callback. startPreview
 * starts a background HandlerThread and opens the camera either at once or when the texture
 * appears; onOpened then builds a session whose repeating request feeds captureCallback.
 * takePicture sets state and sends an AF trigger, and captureCallback advances state on the
 * background thread until captureStillPicture writes a JPEG and unlockFocus returns to the
 * preview. cameraDevice, captureSession, imageReader and state are shared between the caller's
 * thread and camera callbacks, and cameraOpenCloseLock keeps closeCamera from running during an
 * open.
 */
package com.prireren.android_camera_module.camera;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.ImageReader;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;

import java.util.Arrays;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * Camera2 side of the camera screen. Opens the back camera, shows its preview on an
 * {@link AutoFitTextureView} and takes JPEG pictures that are handed to the fragment through
 * {@link CameraContract.CameraView#onImageAvailable(ImageReader)}.
 */
public class CameraController implements CameraContract.CameraPresenter {

    private static final String TAG = CameraController.class.getSimpleName();

    /**
     * Caps on the preview buffer in sensor orientation; they also replace a view dimension of 0 or
     * less, as before layout.
     */
    private static final int MAX_PREVIEW_WIDTH = 1920;
    private static final int MAX_PREVIEW_HEIGHT = 1080;

    /** Capture states of the still picture sequence. */
    private static final int STATE_PREVIEW = 0;
    /**
     * takePicture moves state from PREVIEW to WAITING_LOCK. It then reaches PICTURE_TAKEN either
     * directly or through WAITING_PRECAPTURE and WAITING_NON_PRECAPTURE, and unlockFocus sets
     * PREVIEW again. captureCallback acts only in the three waiting states.
     */
    private static final int STATE_WAITING_LOCK = 1;
    private static final int STATE_WAITING_PRECAPTURE = 2;
    private static final int STATE_WAITING_NON_PRECAPTURE = 3;
    private static final int STATE_PICTURE_TAKEN = 4;

    /**
     * Used for the permission check, system services, display rotation, resources and running code
     * on the UI thread.
     */
    private final Activity activity;
    /**
     * Receives permission requests, the camera-started call, flash icon updates and every captured
     * JPEG.
     */
    private final CameraContract.CameraView fragment;
    /**
     * Null until setTextureView; while it is null, startPreview only starts the thread and no
     * camera is opened.
     */
    private AutoFitTextureView textureView;

    /**
     * Set by setUpCameraOutputs only when a usable back camera is found.
     */
    private String cameraId;
    /**
     * Set in onOpened and cleared on disconnect, error or closeCamera; session and capture code
     * return early while it is null.
     */
    private CameraDevice cameraDevice;
    /**
     * Set in onConfigured; while null, preview, triggers and still captures are skipped.
     */
    private CameraCaptureSession captureSession;
    private ImageReader imageReader;
    /**
     * Null until setUpCameraOutputs succeeds, so configureTransform does nothing before that.
     */
    private Size previewSize;
    /**
     * Sensor mounting angle in degrees, 0 when the characteristic is missing; it sets the JPEG
     * orientation.
     */
    private int sensorOrientation;
    /**
     * Shared by the repeating preview and the one-shot trigger requests, which is why every
     * trigger is put back to idle after it is sent.
     */
    private CaptureRequest.Builder previewRequestBuilder;
    /**
     * captureCallback reads and writes it on backgroundHandler; takePicture and unlockFocus write
     * it on whichever thread calls them.
     */
    private int state = STATE_PREVIEW;
    /**
     * setFlash applies it to the preview builder and to every still capture builder.
     */
    private boolean flashOn = false;

    /**
     * Camera state, session and capture callbacks arrive on backgroundHandler; both fields are
     * null while the thread is stopped.
     */
    private HandlerThread backgroundThread;
    private Handler backgroundHandler;

    /** Keeps the camera from being closed while it is still being opened. */
    private final Semaphore cameraOpenCloseLock = new Semaphore(1);

    /**
     * Only stores references; nothing opens until setTextureView and startPreview are called.
     */
    public CameraController(Activity activity, CameraContract.CameraView fragment) {
        this.activity = activity;
        this.fragment = fragment;
    }

    /**
     * startPreview installs this only when the texture is not yet available, so the camera opens
     * once its surface exists and the transform follows size changes.
     */
    private final TextureView.SurfaceTextureListener surfaceTextureListener =
            new TextureView.SurfaceTextureListener() {
                @Override
                public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
                    openCamera(width, height);
                }

                @Override
                public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
                    configureTransform(width, height);
                }

                @Override
                public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
                    // Returning true lets the view release the SurfaceTexture itself.
                    return true;
                }

                @Override
                public void onSurfaceTextureUpdated(SurfaceTexture texture) {
                }
            };

    /**
     * Runs on backgroundHandler and gives back the permit that openCamera took before opening.
     */
    private final CameraDevice.StateCallback stateCallback = new CameraDevice.StateCallback() {
        @Override
        public void onOpened(CameraDevice camera) {
            // Releasing first lets a waiting closeCamera go ahead. cameraDevice must be set before
            // createCameraPreviewSession, which returns early on null.
            cameraOpenCloseLock.release();
            cameraDevice = camera;
            createCameraPreviewSession();
        }

        @Override
        public void onDisconnected(CameraDevice camera) {
            // The permit is given back here too, so closeCamera can still acquire it after a
            // failed open.
            cameraOpenCloseLock.release();
            camera.close();
            cameraDevice = null;
        }

        @Override
        public void onError(CameraDevice camera, int error) {
            Log.e(TAG, "Camera error " + error);
            // Errors take the same path, so the permit is released and cameraDevice is cleared.
            onDisconnected(camera);
        }
    };

    /**
     * Drives the still picture sequence: wait for the focus lock, run the AE precapture if the
     * exposure has not converged, then take the picture. Missing AF/AE states count as done, so
     * only complete results are looked at (partial ones may lack the keys).
     */
    private final CameraCaptureSession.CaptureCallback captureCallback =
            new CameraCaptureSession.CaptureCallback() {
                // Example after takePicture: a result with AF FOCUSED_LOCKED and AE CONVERGED
                // captures at once. With AE still searching it starts the precapture instead.
                // While AF is still scanning, nothing happens and the next frame is checked.
                private void process(CaptureResult result) {
                    Integer afState = result.get(CaptureResult.CONTROL_AF_STATE);
                    Integer aeState = result.get(CaptureResult.CONTROL_AE_STATE);
                    if (state == STATE_WAITING_LOCK) {
                        if (afState == null) {
                            captureStillPicture();
                        } else if (afState == CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED
                                || afState == CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED) {
                            if (aeState == null || aeState == CaptureResult.CONTROL_AE_STATE_CONVERGED) {
                                captureStillPicture();
                            } else {
                                runPrecaptureSequence();
                            }
                        }
                    } else if (state == STATE_WAITING_PRECAPTURE) {
                        // AE may report PRECAPTURE, FLASH_REQUIRED or no state at all; any of them
                        // moves on to waiting for PRECAPTURE to end.
                        if (aeState == null || aeState == CaptureResult.CONTROL_AE_STATE_PRECAPTURE
                                || aeState == CaptureResult.CONTROL_AE_STATE_FLASH_REQUIRED) {
                            state = STATE_WAITING_NON_PRECAPTURE;
                        }
                    } else if (state == STATE_WAITING_NON_PRECAPTURE) {
                        // Captures once AE has left PRECAPTURE. captureStillPicture sets
                        // PICTURE_TAKEN first, so later frames of the same sequence don't capture
                        // twice.
                        if (aeState == null || aeState != CaptureResult.CONTROL_AE_STATE_PRECAPTURE) {
                            captureStillPicture();
                        }
                    }
                }

                @Override
                public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request,
                                               TotalCaptureResult result) {
                    // Gets the results of the repeating preview and of every trigger capture, so
                    // each preview frame drives the sequence.
                    process(result);
                }
            };

    @Override
    public void setTextureView(AutoFitTextureView view) {
        // Must be called before startPreview for the camera to open.
        textureView = view;
    }

    @Override
    public void onResume() {
        // Same as startPreview, so resuming restarts the thread if stopCameraThread ran and then
        // reopens the camera.
        startPreview();
    }

    @Override
    public void startPreview() {
        // The thread comes first so backgroundHandler exists for both openCamera and the listener
        // path.
        startBackgroundThread();
        if (textureView == null) {
            return;
        }
        // If the texture already exists, the camera opens now at the view's current size;
        // otherwise onSurfaceTextureAvailable opens it later.
        if (textureView.isAvailable()) {
            openCamera(textureView.getWidth(), textureView.getHeight());
        } else {
            textureView.setSurfaceTextureListener(surfaceTextureListener);
        }
    }

    private void startBackgroundThread() {
        // A second call keeps the running thread and handler.
        if (backgroundThread == null) {
            backgroundThread = new HandlerThread("CameraBackground");
            backgroundThread.start();
            backgroundHandler = new Handler(backgroundThread.getLooper());
        }
    }

    @Override
    public void stopCameraThread() {
        if (backgroundThread == null) {
            return;
        }
        // quitSafely lets messages that are already due run before the looper stops; join then
        // waits for the thread to end.
        backgroundThread.quitSafely();
        try {
            backgroundThread.join();
        } catch (InterruptedException e) {
            // The interrupt flag is restored so callers can still see it.
            Thread.currentThread().interrupt();
        }
        // Cleared so that startBackgroundThread creates a fresh thread next time.
        backgroundThread = null;
        backgroundHandler = null;
    }

    private void openCamera(int width, int height) {
        // Without permission the fragment is asked for it and nothing opens; a later startPreview
        // runs this check again.
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            fragment.requestCameraPermission();
            return;
        }
        // A camera left open (e.g. a second startPreview) is closed first, so it is reopened cleanly.
        closeCamera();
        CameraManager manager = (CameraManager) activity.getSystemService(Context.CAMERA_SERVICE);
        try {
            // Must run before configureTransform, which needs the previewSize chosen here.
            if (!setUpCameraOutputs(manager, width, height)) {
                Log.e(TAG, "No back camera found");
                return;
            }
            configureTransform(width, height);
            // Takes the permit that onOpened, onDisconnected or the catch below gives back.
            // Waiting longer than 2500 ms fails with a RuntimeException.
            if (!cameraOpenCloseLock.tryAcquire(2500, TimeUnit.MILLISECONDS)) {
                throw new RuntimeException("Time out waiting to lock camera opening.");
            }
        } catch (CameraAccessException e) {
            Log.e(TAG, "Cannot read camera characteristics", e);
            return;
        } catch (InterruptedException e) {
            throw new RuntimeException("Interrupted while trying to lock camera opening.", e);
        }
        try {
            manager.openCamera(cameraId, stateCallback, backgroundHandler);
        } catch (CameraAccessException | SecurityException e) {
            // No state callback follows a failed openCamera call, so the permit is returned here.
            cameraOpenCloseLock.release();
            Log.e(TAG, "Cannot open camera", e);
        }
    }

    /**
     * Picks the back camera, the JPEG ImageReader and the preview size, and sets the texture
     * view's aspect ratio. Returns false when no suitable camera exists.
     */
    private boolean setUpCameraOutputs(CameraManager manager, int width, int height)
            throws CameraAccessException {
        // Takes the first camera that isn't front-facing and offers JPEG output; a null facing
        // value counts as usable.
        for (String id : manager.getCameraIdList()) {
            CameraCharacteristics characteristics = manager.getCameraCharacteristics(id);
            Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
            if (facing != null && facing == CameraCharacteristics.LENS_FACING_FRONT) {
                continue;
            }
            StreamConfigurationMap map =
                    characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            // A null map skips the camera, which also makes map non-null where it is used below.
            Size[] jpegSizes = map == null ? null : map.getOutputSizes(ImageFormat.JPEG);
            if (jpegSizes == null || jpegSizes.length == 0) {
                continue;
            }
            // Largest by area, and the first one wins ties. For example, 4032x3024 (about 12.2
            // million pixels) beats 4000x3000 (12 million).
            Size largest = jpegSizes[0];
            for (Size size : jpegSizes) {
                largest = area(size) > area(largest) ? size : largest;
            }
            // Pictures use the largest JPEG size; the reader holds at most two images at once.
            imageReader = ImageReader.newInstance(largest.getWidth(), largest.getHeight(), ImageFormat.JPEG, 2);
            // The listener runs on the main looper, so fragment.onImageAvailable is called on the
            // UI thread.
            imageReader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
                @Override
                public void onImageAvailable(ImageReader reader) {
                    fragment.onImageAvailable(reader);
                }
            }, new Handler(Looper.getMainLooper()));

            Integer orientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
            sensorOrientation = orientation == null ? 0 : orientation;
            int displayRotation = activity.getWindowManager().getDefaultDisplay().getRotation();
            // The view's width runs along the sensor's height when display and sensor are a quarter turn apart.
            boolean swapped = (displayRotation % 2 == 0) == (sensorOrientation % 180 != 0);
            // Example: display ROTATION_0 (0) with the sensor at 90 gives true == true, so a
            // 1080x1920 view becomes a 1920x1080 bound. ROTATION_90 (1) with the same sensor gives
            // false == true, so there is no swap.
            int maxWidth = swapped ? height : width;
            int maxHeight = swapped ? width : height;
            // A size of 0 or less falls back to the cap; otherwise the cap is the most either side
            // may be.
            maxWidth = maxWidth <= 0 ? MAX_PREVIEW_WIDTH : Math.min(maxWidth, MAX_PREVIEW_WIDTH);
            maxHeight = maxHeight <= 0 ? MAX_PREVIEW_HEIGHT : Math.min(maxHeight, MAX_PREVIEW_HEIGHT);
            // Preview sizes are matched against the picture size's aspect ratio, so preview and
            // picture share it.
            previewSize = chooseOptimalSize(map.getOutputSizes(SurfaceTexture.class), maxWidth, maxHeight, largest);

            if (textureView != null) {
                // Sensor sizes are landscape, so in portrait the ratio is flipped: a 1440x1080
                // preview gives the view 1080:1440, which is 3:4.
                if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    textureView.setAspectRatio(previewSize.getWidth(), previewSize.getHeight());
                } else {
                    textureView.setAspectRatio(previewSize.getHeight(), previewSize.getWidth());
                }
            }
            cameraId = id;
            return true;
        }
        // Also reached when the camera list is empty.
        return false;
    }

    /**
     * Returns the largest size no bigger than maxWidth x maxHeight with the aspect ratio of
     * aspect, or the first choice when none fits.
     */
    private static Size chooseOptimalSize(Size[] choices, int maxWidth, int maxHeight, Size aspect) {
        // With no texture sizes the JPEG size itself is returned, even if it is larger than the
        // bounds.
        if (choices == null || choices.length == 0) {
            return aspect;
        }
        Size best = null;
        for (Size option : choices) {
            boolean fits = option.getWidth() <= maxWidth && option.getHeight() <= maxHeight;
            // Ratios are compared exactly by cross-multiplying in long, without floating point.
            // Against 4032x3024, 1440x1080 gives 1080*4032 = 1440*3024 = 4354560. 1920x1080 gives
            // 4354560 against 5806080 and is rejected.
            boolean sameAspect = (long) option.getHeight() * aspect.getWidth() == (long) option.getWidth() * aspect.getHeight();
            if (fits && sameAspect && (best == null || area(option) > area(best))) {
                best = option;
            }
        }
        // The fallback is whatever the device lists first and may match neither the bounds nor the
        // ratio.
        return best != null ? best : choices[0];
    }

    private static long area(Size size) {
        // Multiplied in long so that large sizes can't overflow int.
        return (long) size.getWidth() * size.getHeight();
    }

    private void createCameraPreviewSession() {
        // Called from onOpened on the background thread; without a texture, device or reader no
        // session is made.
        SurfaceTexture texture = textureView == null ? null : textureView.getSurfaceTexture();
        if (cameraDevice == null || texture == null || imageReader == null) {
            return;
        }
        try {
            // The texture's buffers take the preview size; configureTransform then maps that
            // buffer onto the view.
            texture.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());
            Surface surface = new Surface(texture);
            // Kept in a field for updatePreview and sendTrigger.
            previewRequestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            previewRequestBuilder.addTarget(surface);
            previewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
            // Both surfaces are listed here because a capture session can only target surfaces it
            // was created with. The still request later targets the reader's surface.
            cameraDevice.createCaptureSession(Arrays.asList(surface, imageReader.getSurface()),
                    new CameraCaptureSession.StateCallback() {
                        @Override
                        public void onConfigured(CameraCaptureSession session) {
                            // The camera may have been closed while the session was being
                            // configured.
                            if (cameraDevice == null) {
                                return;
                            }
                            captureSession = session;
                            updatePreview();
                            // onConfigured runs on backgroundHandler, so the fragment is told on
                            // the UI thread.
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    fragment.onCameraStarted();
                                }
                            });
                        }

                        @Override
                        public void onConfigureFailed(CameraCaptureSession session) {
                            Log.e(TAG, "Preview session configuration failed");
                        }
                    }, backgroundHandler);
        } catch (CameraAccessException e) {
            Log.e(TAG, "Cannot create preview session", e);
        }
    }

    /** (Re)starts the repeating preview request with the current flash mode. */
    private void updatePreview() {
        // Before onConfigured there is nothing to repeat; flashOn is still applied once the
        // session starts.
        if (captureSession == null || previewRequestBuilder == null) {
            return;
        }
        setFlash(previewRequestBuilder);
        try {
            // Replaces any earlier repeating request; IllegalStateException comes from a session
            // that is already closed.
            captureSession.setRepeatingRequest(previewRequestBuilder.build(), captureCallback, backgroundHandler);
        } catch (CameraAccessException | IllegalStateException e) {
            Log.e(TAG, "Cannot start preview", e);
        }
    }

    private void setFlash(CaptureRequest.Builder builder) {
        // TORCH keeps the light on through the preview and the still capture instead of firing
        // once.
        builder.set(CaptureRequest.FLASH_MODE,
                flashOn ? CaptureRequest.FLASH_MODE_TORCH : CaptureRequest.FLASH_MODE_OFF);
    }

    /**
     * Sends one preview request with a trigger set, then puts the idle value back, so the
     * builder never repeats a trigger.
     */
    private <T> void sendTrigger(CaptureRequest.Key<T> key, T value, T idle) {
        if (captureSession == null || previewRequestBuilder == null) {
            return;
        }
        try {
            // The trigger is set on the shared builder and sent once through captureCallback, so
            // its result enters the sequence. It is reset in finally even when capture throws.
            previewRequestBuilder.set(key, value);
            captureSession.capture(previewRequestBuilder.build(), captureCallback, backgroundHandler);
        } catch (CameraAccessException | IllegalStateException e) {
            Log.e(TAG, "Cannot send " + key.getName(), e);
        } finally {
            previewRequestBuilder.set(key, idle);
        }
    }

    /** Starts the still picture sequence by locking the focus. */
    @Override
    public void takePicture() {
        // state is set before the trigger goes out, so the first result showing a lock is handled
        // in WAITING_LOCK.
        state = STATE_WAITING_LOCK;
        sendTrigger(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_START,
                CaptureRequest.CONTROL_AF_TRIGGER_IDLE);
    }

    private void runPrecaptureSequence() {
        // Set before the trigger for the same reason, so the next results are read in
        // WAITING_PRECAPTURE.
        state = STATE_WAITING_PRECAPTURE;
        sendTrigger(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_START,
                CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_IDLE);
    }

    /** Captures the JPEG into the ImageReader, then goes back to the preview. */
    private void captureStillPicture() {
        // Set before the guard, so even when the capture is skipped no later frame starts another.
        state = STATE_PICTURE_TAKEN;
        if (cameraDevice == null || captureSession == null || imageReader == null) {
            return;
        }
        try {
            CaptureRequest.Builder builder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
            builder.addTarget(imageReader.getSurface());
            builder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
            setFlash(builder);
            // getRotation gives 0 to 3, one step per quarter turn, so this is the display angle in
            // degrees.
            int degrees = activity.getWindowManager().getDefaultDisplay().getRotation() * 90;
            // Example: a sensor at 90 on a display at ROTATION_0 gives (90 - 0 + 360) % 360 = 90,
            // and at ROTATION_90 it gives 0. Adding 360 keeps the result non-negative.
            builder.set(CaptureRequest.JPEG_ORIENTATION, (sensorOrientation - degrees + 360) % 360);
            captureSession.capture(builder.build(), new CameraCaptureSession.CaptureCallback() {
                @Override
                public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request,
                                               TotalCaptureResult result) {
                    // Runs on backgroundHandler once the JPEG capture finishes; the image itself
                    // arrives through the reader's listener.
                    unlockFocus();
                }
            }, backgroundHandler);
        } catch (CameraAccessException | IllegalStateException e) {
            Log.e(TAG, "Cannot capture picture", e);
        }
    }

    @Override
    public void unlockFocus() {
        // CANCEL releases the focus lock. Then state goes back to PREVIEW and the repeating
        // request is sent again with the current flash mode.
        sendTrigger(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_CANCEL,
                CaptureRequest.CONTROL_AF_TRIGGER_IDLE);
        state = STATE_PREVIEW;
        updatePreview();
    }

    @Override
    public void closeCamera() {
        try {
            // Blocks until any open in progress has given back its permit, so the device isn't
            // closed in the middle of onOpened.
            cameraOpenCloseLock.acquire();
            // Closes the session, then the device, then the reader; each is nulled so that later
            // guards treat it as gone.
            if (captureSession != null) {
                captureSession.close();
                captureSession = null;
            }
            if (cameraDevice != null) {
                cameraDevice.close();
                cameraDevice = null;
            }
            if (imageReader != null) {
                imageReader.close();
                imageReader = null;
            }
        } catch (InterruptedException e) {
            throw new RuntimeException("Interrupted while trying to lock camera closing.", e);
        } finally {
            // Released in finally so openCamera can take the permit again.
            cameraOpenCloseLock.release();
        }
    }

    /**
     * Uses the view's current size and does nothing without a view.
     */
    @Override
    public void configureTransform() {
        if (textureView != null) {
            configureTransform(textureView.getWidth(), textureView.getHeight());
        }
    }

    /** Rotates and scales the preview to the display rotation. */
    private void configureTransform(int viewWidth, int viewHeight) {
        // previewSize is null until setUpCameraOutputs has run.
        if (textureView == null || previewSize == null) {
            return;
        }
        int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        Matrix matrix = new Matrix();
        RectF viewRect = new RectF(0, 0, viewWidth, viewHeight);
        // Width and height are swapped because in the quarter-turn cases the buffer is compared
        // with the view after rotation.
        RectF bufferRect = new RectF(0, 0, previewSize.getHeight(), previewSize.getWidth());
        float centerX = viewRect.centerX();
        float centerY = viewRect.centerY();
        if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) {
            bufferRect.offset(centerX - bufferRect.centerX(), centerY - bufferRect.centerY());
            matrix.setRectToRect(viewRect, bufferRect, Matrix.ScaleToFit.FILL);
            // The larger factor fills the view and crops the rest. A 1920x1080 view over a
            // 1440x1080 preview gives max(1080/1080, 1920/1440) = 1.33.
            float scale = Math.max((float) viewHeight / previewSize.getHeight(),
                    (float) viewWidth / previewSize.getWidth());
            matrix.postScale(scale, scale, centerX, centerY);
            // rotation - 2 gives -90 degrees for ROTATION_90 (1) and 90 for ROTATION_270 (3).
            matrix.postRotate(90 * (rotation - 2), centerX, centerY);
        } else if (rotation == Surface.ROTATION_180) {
            matrix.postRotate(180, centerX, centerY);
        }
        // At ROTATION_0 the identity matrix clears any earlier transform.
        textureView.setTransform(matrix);
    }

    @Override
    public float getPreviewWidth() {
        // Gives 0 when no view is set, otherwise the view's size in pixels as a float.
        return textureView == null ? 0 : textureView.getWidth();
    }

    @Override
    public float getPreviewHeight() {
        return textureView == null ? 0 : textureView.getHeight();
    }

    /** Switches the torch and tells the fragment which flash icon to show. */
    @Override
    public void toggleFlash() {
        // The flag flips even without a session and is used when the preview next starts; the
        // fragment is told either way.
        flashOn = !flashOn;
        updatePreview();
        if (flashOn) {
            fragment.showFlashOn();
        } else {
            fragment.showFlashOff();
        }
    }

    /** Dialog that shows an error message. */
    public static class ErrorDialog extends DialogFragment {

        /**
         * Key under which newInstance stores the message in the arguments Bundle, which is kept
         * when the fragment is recreated.
         */
        private static final String ARG_MESSAGE = "message";

        public static ErrorDialog newInstance(String message) {
            ErrorDialog dialog = new ErrorDialog();
            Bundle args = new Bundle();
            args.putString(ARG_MESSAGE, message);
            dialog.setArguments(args);
            return dialog;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // A null listener on the OK button means it only dismisses the dialog.
            return new AlertDialog.Builder(getActivity())
                    .setMessage(getArguments().getString(ARG_MESSAGE))
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
        }
    }
}
