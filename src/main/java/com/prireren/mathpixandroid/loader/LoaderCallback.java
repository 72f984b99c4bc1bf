/*
 * Receives a loader's outcome: the loaded data on success, or the caught exception.
 */
package com.prireren.mathpixandroid.loader;

public interface LoaderCallback<D> {
    void onSuccess(D data);
    void onError(Exception e);
}
