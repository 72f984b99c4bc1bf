/*
 * Identity function: format returns its argument as is, null included.
 */
package com.prireren.android_camera_module.credentials;

/**
 * Hands the stored text on unchanged.
 */
public class KeyFormatter {
    public static String format(String text) {
        return text;
    }
}
