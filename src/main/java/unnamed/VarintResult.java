/*
 * Both fields are public and mutable, so a single instance can be filled in by a reader.
 */
package unnamed;

/**
 * A value read from a byte field together with the size it declared (-1: none).
 */
public final class VarintResult {
    public long size;
    public int value;
}
