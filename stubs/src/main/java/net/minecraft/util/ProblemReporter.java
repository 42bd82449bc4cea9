/* Part of the stand-in (stubs/) of the game: where problems met while reading data are reported. */
package net.minecraft.util;

public interface ProblemReporter {
    /** Drops every report. */
    ProblemReporter DISCARDING = problem -> {};

    void report(String problem);
}
