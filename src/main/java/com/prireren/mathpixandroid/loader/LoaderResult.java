/*
 * Holds either the loaded data or the exception from a failed load. Each factory sets just one of
 * the two fields.
 */
package com.prireren.mathpixandroid.loader;

/* Helper for working with Loaders */
class LoaderResult<D> {

    private Exception error;
    private D data;

    static <D> LoaderResult<D> success(D data) {
        LoaderResult<D> result = new LoaderResult<D>();
        result.data = data;

        return result;
    }

    static <D> LoaderResult<D> failure(Exception e) {
        LoaderResult<D> result = new LoaderResult<D>();
        result.error = e;

        return result;
    }

    /**
     * A failure built with a null exception reports no error and is treated as success.
     */
    public boolean hasError() {

        return error != null;
    }

    public Exception getError() {

        return error;
    }

    public D getData() {

        return data;
    }
}
