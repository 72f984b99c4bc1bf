/*
 * Callback through which a finished recognition is handed to the code that displays it.
 */
package com.prireren.android_camera_module.listener;

import com.prireren.android_camera_module.api.response.DetectionResult;

/**
 * Receives each recognition result; null asks to show the last one again.
 */
public interface DetectionListener {
    void onDetectionResult(DetectionResult result);
}
