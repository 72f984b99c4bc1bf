package com.prireren.mathpixandroid.loader;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import java.io.IOException;

/**
 * The argument is fixed at construction and passed to every loadData call. Results are wrapped so
 * that failures reach the callback instead of being thrown.
 */
public abstract class AsyncDataLoader<D, R> extends AsyncTaskLoader<LoaderResult<D>> {

    private LoaderResult<D> result;
    private final R argument;

   @Override
    public LoaderResult<D> loadInBackground() {

        return performLoad();
    }

    public AsyncDataLoader(Context context, R argument) {

        super(context);
        this.argument = argument;
    }

   /** Load the data in a background thread and return the data */
    public LoaderResult<D> performLoad() {

        try {

            result = LoaderResult.success(loadData(argument));

        } catch (Exception e) {

            result = LoaderResult.failure(e);
        }

        return result;
    }

    /** Called when a load needs to occur used on background thread */
    public abstract D loadData(R argument) throws IOException;

    /* Delivers a cached result and reloads when there is none or the content changed */
    @Override
    protected void onStartLoading() {

        super.onStartLoading();

        if (result != null) {

            deliverResult(result);
        }

        if (takeContentChanged() || result == null) {

            forceLoad();
        }
    }

    @Override
    protected void onReset() {

        super.onReset();

        // With the cache cleared, the next start reloads instead of delivering an old result.
        result = null;
    }
}
