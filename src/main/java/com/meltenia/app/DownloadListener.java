/*
 * Cancellation is read from the provided value: only Boolean.TRUE means stop, and null or any
 * other value lets the download go on.
 */
package com.meltenia.app;

import unnamed.ValueProvider;

/**
 * Asked between the chunks of a download whether it should stop.
 */
public interface DownloadListener extends ValueProvider {
    default boolean isCancelled() {
        return Boolean.TRUE.equals(getValue());
    }
}
