/*
 * Holds one SessionState reference, set once at construction and never changed.
 */
package unnamed;

public final class SessionHolder {
    public final SessionState session;
    public SessionHolder(SessionState session) {
        super();
        this.session = session;
    }
}
