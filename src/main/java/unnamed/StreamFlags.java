/*
 * State queries for a stream: closed, ready and finished.
 */
package unnamed;

public interface StreamFlags {
    boolean isClosed();

    boolean isReady();

    boolean isFinished();
}
