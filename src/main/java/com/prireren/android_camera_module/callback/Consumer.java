/*
 * Callback for one value whose type implements Payload.
 */
package com.prireren.android_camera_module.callback;

public interface Consumer<T extends Payload>
{
    void accept(T object);
}
