package org.graalvm.tools.insight;

/**
 * Dynamic instrumentation of the Truffle stack. The instrument runs the script named by its option
 * ({@code --insight=FILE}) beside the program and hands it an {@code insight} object to hook into
 * the program's execution. An embedder finds the instrument with
 * {@code engine.getInstruments().get(Insight.ID)}.
 */
public final class Insight {
    /** The id of the instrument, and the name of its option. */
    public static final String ID = "insight";

    /**
     * Private, so the class only carries its constant and is never instantiated.
     */
    private Insight() {
    }
}
