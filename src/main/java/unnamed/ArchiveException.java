/*
 * A checked exception that always carries both a message and the underlying cause it wraps, since
 * its only constructor takes both.
 */
package unnamed;

/**
 * A document package that cannot be opened: wrong key or id, damaged data, or a bad archive.
 */
public final class ArchiveException extends Exception {
    public ArchiveException(String message, Throwable cause) {
        super(message, cause);
    }
}
