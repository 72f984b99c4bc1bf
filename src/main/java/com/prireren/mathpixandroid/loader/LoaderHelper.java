/*
 * Connects an AsyncDataLoader to a LoaderManager and routes each LoaderResult to the matching
 * LoaderCallback method.
 */
package com.prireren.mathpixandroid.loader;

import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;

/* Starts a loader and passes its result or error to a callback */
public class LoaderHelper {

    public static <D, R> void startLoader(LoaderManager loaderManager, int loaderId, final AsyncDataLoader<D, R> loader, final LoaderCallback<D> callback) {

        // LoaderManager calls onCreateLoader only when it has no loader under this ID, so a
        // repeated call with the same ID keeps the existing loader and ignores the new one.
        loaderManager.initLoader(loaderId, Bundle.EMPTY, new LoaderManager.LoaderCallbacks<LoaderResult<D>>() {

            @Override
            public Loader<LoaderResult<D>> onCreateLoader(int id, Bundle args) {

                return loader;
            }

            @Override
            public void onLoadFinished(Loader<LoaderResult<D>> loader, LoaderResult<D> result) {

                // A success whose data is null still has no error, so it goes to onSuccess with
                // null.
                if (result.hasError()) {

                    callback.onError(result.getError());

                } else {

                    callback.onSuccess(result.getData());
                }
            }

            @Override
            public void onLoaderReset(Loader<LoaderResult<D>> loader) {}
        });
    }
}
