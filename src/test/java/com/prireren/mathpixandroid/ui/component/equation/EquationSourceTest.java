/*
 * Checks EquationSource.createUrl: SOLVER and DESMOS append the user id to their base URL, WOLFRAM
 * appends the result's wolfram text, and LATEX returns only its base URL.
 */
package com.prireren.mathpixandroid.ui.component.equation;

import static org.junit.Assert.*;

import android.content.Context;

import com.prireren.android_camera_module.api.response.DetectionResult;
import com.prireren.android_camera_module.info.UserIdentity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EquationSourceTest {

    @Test
    public void urlsCarryTheUserIdOrTheWolframQuery() {
        Context ctx = RuntimeEnvironment.getApplication();
        DetectionResult result = new DetectionResult();
        // The text is already percent-encoded, so the assertion below shows it is appended
        // unchanged rather than encoded again.
        result.wolfram = "x%5E2%3D4";

        String solver = EquationSource.SOLVER.createUrl(ctx, result);
        String user = UserIdentity.get(ctx).toString();
        assertEquals(EquationSource.SOLVER.baseUrl + user, solver);
        // A second call gives the same URL, so the user id stays the same between calls.
        assertEquals(solver, EquationSource.SOLVER.createUrl(ctx, result));
        assertEquals(EquationSource.DESMOS.baseUrl + user, EquationSource.DESMOS.createUrl(ctx, result));

        assertEquals(EquationSource.WOLFRAM.baseUrl + "x%5E2%3D4",
                EquationSource.WOLFRAM.createUrl(ctx, result));
        // A null result gives the bare Wolfram base URL instead of failing.
        assertEquals(EquationSource.WOLFRAM.baseUrl, EquationSource.WOLFRAM.createUrl(ctx, null));
        // a source with no analytics view
        assertEquals(EquationSource.LATEX.baseUrl, EquationSource.LATEX.createUrl(ctx, result));
    }
}
