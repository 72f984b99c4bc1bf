/*
 * Cuts the rectangle whose top-left corner is (x, y) and whose size is width by height out of a
 * bitmap, and returns it as a Bitmap of its own.
 */
package com.prireren.android_camera_module.info;

import android.app.Activity;
import android.graphics.Bitmap;

public class ImageCropper {

    /**
     * The given area of the bitmap; an area that doesn't lie inside it throws
     * IllegalArgumentException.
     */
    public static Bitmap cropBitmap(Bitmap bitmap, int x, int y, int width, int height, Activity activity) {
        return Bitmap.createBitmap(bitmap, x, y, width, height);
    }
}
