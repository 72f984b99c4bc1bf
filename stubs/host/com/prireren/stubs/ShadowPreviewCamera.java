// Device stand-in: the legacy camera's preview frames. Robolectric's camera keeps the preview
// callback but sends no frames; with this shadow the device sends the next one when asked.
package com.prireren.stubs;

import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;

@Implements(Camera.class)
public class ShadowPreviewCamera extends ShadowCamera {

    private static Camera previewing;

    @RealObject
    private Camera camera;

    @Implementation
    @Override
    protected void setPreviewCallback(Camera.PreviewCallback callback) {
        super.setPreviewCallback(callback);
        previewing = camera;
    }

    /** The camera that was last given a preview callback. */
    public static Camera camera() {
        return previewing;
    }

    /** Sends the next preview frame: a grey ramp from left to right, in NV21 at the preview size. */
    public static void sendFrame() {
        Camera.Size size = previewing.getParameters().getPreviewSize();
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        for (int i = 0; i < frame.length; i++) {
            frame[i] = i < size.width * size.height ? (byte) (i % size.width) : (byte) 128;
        }
        ((ShadowCamera) Shadow.extract(previewing)).invokePreviewCallback(frame);
    }
}
