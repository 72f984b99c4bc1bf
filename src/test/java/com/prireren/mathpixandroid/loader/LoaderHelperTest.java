/*
 * Checks that LoaderHelper.startLoader hands the value an AsyncDataLoader returns to onSuccess and
 * the exception it throws to onError. Two loaders with different ids run on one activity's
 * LoaderManager, and the main looper is pumped until both callbacks have been recorded.
 */
package com.prireren.mathpixandroid.loader;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.support.v4.app.LoaderManager;

import com.prireren.mathpixandroid.ui.activity.PrireRenSinglePanelActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LoaderHelperTest {

    /** Records every callback as "success:data" or "error:exception". */
    private static final class Recorder implements LoaderCallback<Object> {
        /**
         * Each callback adds two entries, its kind and then its value, so a single call leaves
         * exactly two.
         */
        final List<Object> calls = new ArrayList<>();
        @Override public void onSuccess(Object data) { calls.add("success"); calls.add(data); }
        @Override public void onError(Exception e) { calls.add("error"); calls.add(e); }
    }

    @Test
    public void resultGoesToOnSuccessAndFailureToOnError() throws Exception {
        LoaderManager manager = Robolectric.buildActivity(PrireRenSinglePanelActivity.class)
                .setup().get().getSupportLoaderManager();
        Context context = org.robolectric.RuntimeEnvironment.getApplication();
        final IOException failure = new IOException("offline");

        Recorder ok = new Recorder();
        LoaderHelper.startLoader(manager, 1, new AsyncDataLoader<Object, String>(context, "arg") {
            @Override public Object loadData(String argument) { return argument + "!"; }
        }, ok);
        Recorder bad = new Recorder();
        LoaderHelper.startLoader(manager, 2, new AsyncDataLoader<Object, String>(context, "arg") {
            @Override public Object loadData(String argument) throws IOException { throw failure; }
        }, bad);

        // Up to 250 rounds of about 20 ms, roughly five seconds; the loop ends early once both
        // recorders hold something, and the sleeps give work outside the main looper real time.
        for (int i = 0; i < 250 && (ok.calls.isEmpty() || bad.calls.isEmpty()); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // One more pass delivers any callback posted during the last round.
        shadowOf(Looper.getMainLooper()).idle();
        // loadData gets the "arg" given to the constructor, so the value is "arg" + "!", and
        // nothing else was called.
        assertEquals(List.of("success", "arg!"), ok.calls);
        // The error must be the very exception instance that was thrown.
        assertEquals(List.of("error", failure), bad.calls);
    }
}
