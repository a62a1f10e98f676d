/*
 * Abstract byte holder with a mutable position and label; subclasses produce an array and take
 * writes from one.
 */
package unnamed;

public abstract class ByteSource {
    public int position;
    public String label;

    public abstract byte[] toBytes();

    public abstract void write(byte[] bArr, int i, int i2);
}
