/*
 * Each SolverKind carries a fixed integer, 0 to 3 in declaration order, and toString prints only
 * that number, e.g. Graph gives "2".
 */
package com.prireren.android_camera_module.solver;

/**
 * Modes of the SDK.
 */
public class Modes {
    public enum SolverKind
    {
        Solver(0),
        WolframSolver(1),
        Graph(2),
        Latex(3);

        public int value;

        SolverKind(int value)
        {
            this.value = value;
        }

        public int getValue()
        {
            return value;
        }

        @Override
        public String toString()
        {
            return "" + getValue();
        }
    }
}
