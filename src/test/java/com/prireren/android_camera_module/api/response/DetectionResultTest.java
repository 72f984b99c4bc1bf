/*
 * Unit tests for DetectionResult's string round trip and for its integral and wolfram checks.
 */
package com.prireren.android_camera_module.api.response;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

public class DetectionResultTest {

    private static DetectionResult withLines(String... lines) {
        DetectionResult r = new DetectionResult();
        // A null array, passed as (String[]) null, leaves latex_list null rather than empty, which
        // the null case below relies on.
        r.latex_list = lines == null ? null : new ArrayList<>(Arrays.asList(lines));
        return r;
    }

    @Test
    public void parcelableStringRoundTripKeepsLatexListAndWolfram() {
        DetectionResult r = withLines("x^2", "\\frac{1}{2}");
        r.wolfram = "x%5E2";
        DetectionResult back = DetectionResult.fromParcelableString(r.toParcelableString());
        assertEquals(r.latex_list, back.latex_list);
        assertEquals("x%5E2", back.wolfram);
        // A null string comes back as a null result, not as an empty one.
        assertNull(DetectionResult.fromParcelableString(null));
    }

    @Test
    public void containsIntegralMatchesIntLimArraySumInAnyLine() {
        // Each command sits in the second line, so the check must scan past the first line.
        for (String cmd : new String[]{"\\int_0^1 x dx", "\\lim_{x\\to 0}", "\\array{a && b}", "\\sum_i i"}) {
            assertTrue(cmd, withLines("x+1", cmd).containsIntegral());
        }
        assertFalse(withLines("x+1", "\\frac{a}{b}").containsIntegral());
        // A null list counts as no integral instead of throwing.
        assertFalse(withLines((String[]) null).containsIntegral());
    }

    @Test
    public void containsWolframNeedsNonEmptyText() {
        DetectionResult r = new DetectionResult();
        assertFalse(r.containsWolfram());
        r.wolfram = "";
        assertFalse(r.containsWolfram());
        r.wolfram = "1+1";
        assertTrue(r.containsWolfram());
    }
}
