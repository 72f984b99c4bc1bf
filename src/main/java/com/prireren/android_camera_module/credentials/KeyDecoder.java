/*
 * Identity function: decode returns its argument as is, null included.
 */
package com.prireren.android_camera_module.credentials;

/**
 * Hands the stored text on unchanged.
 */
public class KeyDecoder {
    public static String decode(String text) {
        return text;
    }
}
