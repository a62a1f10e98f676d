/*
 * get declares no checked exceptions, so implementations rethrow checked ones through sneakyThrow.
 */
package unnamed;

/**
 * Work that signs in or reloads the session and returns its SessionInfo; BridgeCore.runSession
 * runs it and sets premium mode from the outcome.
 */
public interface SessionSupplier {
    Object get();
}
