/*
 * Pins the declared order of SolverKind, and checks that each kind's value and printed form equal
 * its position; for example, Graph has the value 2 and prints as "2".
 */
package com.prireren.android_camera_module.solver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ModesTest {

    @Test
    public void solverKindsAreNumberedInOrderAndPrintAsNumbers() {
        Modes.SolverKind[] kinds = Modes.SolverKind.values();
        assertArrayEquals(new Modes.SolverKind[]{Modes.SolverKind.Solver, Modes.SolverKind.WolframSolver,
                Modes.SolverKind.Graph, Modes.SolverKind.Latex}, kinds);
        for (int i = 0; i < kinds.length; i++) {
            assertEquals(i, kinds[i].getValue());
            assertEquals(String.valueOf(i), kinds[i].toString());
        }
    }
}
