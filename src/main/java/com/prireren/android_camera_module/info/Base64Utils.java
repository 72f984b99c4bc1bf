/*
 * Bitmap helpers: one encodes a bitmap as a Base64 JPEG string, the other returns a rotated copy.
 */
package com.prireren.android_camera_module.info;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.util.Base64;

import java.io.ByteArrayOutputStream;

public class Base64Utils {

    /**
     * JPEG at quality 90, as one line of Base64 with no line breaks.
     */
    public static String toBase64(Bitmap image) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.JPEG, 90, stream);
        return Base64.encodeToString(stream.toByteArray(), Base64.NO_WRAP);
    }

    public static Bitmap rotateBitmap(Bitmap source, float degrees) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        // createBitmap applies the matrix to the whole bitmap with filtering on, so turning a
        // 640x480 bitmap by 90 degrees gives 480x640.
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }
}
