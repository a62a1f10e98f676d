/*
 * Each progress report is passed straight to the two-argument apply, with the fraction first and
 * the message second.
 */
package com.meltenia.app;

import unnamed.BinaryFunction;

/**
 * Receives the progress of a long bridge call as a fraction and a short message.
 */
public interface ProgressReporter extends BinaryFunction {
    default void report(double fraction, String message) {
        apply(fraction, message);
    }
}
