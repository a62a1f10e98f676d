/*
 * Functional interface: any lambda from Byte to String, like HEX, implements apply.
 */
package unnamed;

/**
 * Turns one byte into its text; HEX gives two lowercase hex digits.
 */
public interface ByteFormatter {
    ByteFormatter HEX = value -> String.format("%02x", value);

    String apply(Byte value);
}
