// Device stand-in: Robolectric's capture session takes requests and never answers them. This
// shadow answers each capture as a camera that has focused and set its exposure would, puts the
// still picture into each JPEG ImageReader the capture targets (ShadowJpegImageReader), and keeps
// every request it was given, so a run can see what reached the camera.
package com.prireren.stubs;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.os.Handler;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.shadows.TotalCaptureResultBuilder;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@Implements(className = "android.hardware.camera2.impl.CameraCaptureSessionImpl")
public class ShadowCaptureSession extends ShadowCameraCaptureSessionImpl {

    /** Every single and repeating request, in the order the camera got them. */
    public static final List<CaptureRequest> REQUESTS = new CopyOnWriteArrayList<>();

    @RealObject
    private CameraCaptureSession session;

    @Implementation
    @Override
    protected int setRepeatingRequest(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler) {
        REQUESTS.add(request);
        // Always 1, and the callback is never called; Android returns a new capture sequence ID
        // and reports each repeated frame.
        return 1;
    }

    @Implementation
    @Override
    protected int capture(final CaptureRequest request, final CameraCaptureSession.CaptureCallback callback, Handler handler) {
        REQUESTS.add(request);
        ShadowJpegImageReader.expose(request.getTargets());
        final TotalCaptureResult result = TotalCaptureResultBuilder.newBuilder()
                .set(CaptureResult.CONTROL_AF_STATE, CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED)
                .set(CaptureResult.CONTROL_AE_STATE, CaptureResult.CONTROL_AE_STATE_CONVERGED)
                .build();
        if (callback != null) {
            // Android also sends onCaptureStarted first, and a null handler means the current
            // thread's looper there rather than a throw.
            handler.post(() -> callback.onCaptureCompleted(session, request, result));
        }
        return 1;
    }
}
