package com.prireren.android_camera_module.callback;

/**
 * Marker interface for values handed to a {@link Consumer}.
 */
public interface Payload {

}
