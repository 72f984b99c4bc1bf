package com.prireren.android_camera_module.api.request;

import android.graphics.Bitmap;

import com.prireren.android_camera_module.info.Base64Utils;

/**
 * Wrapper for Bitmap and two desired output formats request.
 * Handles JSON object.
 */
public class SingleProcessRequest {
    /**
     * Gson serializes these fields by name, so "src" and "formats" are the JSON keys sent.
     */
    final String src;
    String[] formats = {"latex_list", "wolfram"};
    /**
     * Constructs a request from bitmap.
     *
     * @param image is the image to send to the server
     */
    public SingleProcessRequest(Bitmap image) {
        // Sent as a data URI, a JPEG media type prefix followed by the Base64 text.
        src = "data:image/jpeg;base64," + Base64Utils.toBase64(image);
    }
}
