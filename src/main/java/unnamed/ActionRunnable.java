/*
 * Runs one of three actions picked by kind: 0 advances a TaskHost, 1 disconnects the connection of
 * the TaskHost held by a StorageHandle, and any other value sends Message(4) through a
 * Dispatcher's sink.
 */
package unnamed;

public final class ActionRunnable implements Runnable {
    public final int kind;
    public final Object target;

    public ActionRunnable(int i, Object obj) {
        this.kind = i;
        this.target = obj;
    }

    @Override
    public final void run() {
        // The target's runtime type must match what kind expects, or the cast throws
        // ClassCastException.
        switch (this.kind) {
            case 0:
                ((TaskHost) this.target).runNext();
                return;
            case 1:
                RemoteClient connection = ((TaskHost) ((StorageHandle) this.target).host).connection;
                // The reason text starts with the connection's class name, followed by the fixed
                // signed-out suffix.
                connection.disconnect(connection.getClass().getName().concat(" disconnecting because it was signed out."));
                return;
            default:
                Dispatcher dispatcher = (Dispatcher) this.target;
                dispatcher.sink.send(new Message(4));
                return;
        }
    }
}
