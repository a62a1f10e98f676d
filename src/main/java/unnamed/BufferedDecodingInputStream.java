/*
 * Wraps a raw InputStream and serves bytes only once a BufferDecoder has accepted them. The
 * 4096-byte buffer holds decoded bytes ready to read, from readPos for bufferedCount bytes,
 * followed by pendingCount raw bytes the decoder has not yet accepted. Each read copies ready
 * bytes out, compacts the buffer when its data reaches the end, fills the free tail from the
 * source, and asks the decoder how many pending bytes became ready. At end of input, any leftover
 * pending bytes are released without decoding. The first IOException is kept and thrown again by
 * later calls, and checked exceptions leave through sneakyThrow without being declared.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Objects;

public final class BufferedDecodingInputStream extends InputStream {
    public static final int NO_FLAGS = 0;
    public final byte[] buffer;
    public final BufferDecoder decoder;
    public boolean endOfInput;
    /**
     * The first IOException from the source or decoder. Once set, every later read and available
     * call throws it again.
     */
    public IOException ioError;
    public int pendingCount;
    public int readPos;
    /**
     * The number of decoded bytes at readPos that read can copy out.
     */
    public int bufferedCount;
    public final byte[] singleByte;
    public InputStream source;

    public BufferedDecodingInputStream(InputStream inputStream, BufferDecoder bufferDecoder) {
        Objects.requireNonNull(inputStream);
        this.buffer = new byte[4096];
        this.readPos = 0;
        this.bufferedCount = 0;
        this.pendingCount = 0;
        this.endOfInput = false;
        this.ioError = null;
        this.singleByte = new byte[1];
        this.source = inputStream;
        this.decoder = bufferDecoder;
    }

    @Override
    public final int available() {
        try {
            if (this.source == null) {
                throw new StreamClosedException("Stream closed");
            }
            IOException error = this.ioError;
            if (error != null) {
                throw error;
            }
            // Counts only decoded bytes already buffered. Pending bytes and bytes the source still
            // holds are not included.
            return this.bufferedCount;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public final void close() throws IOException {
        InputStream inputStream = this.source;
        if (inputStream != null) {
            try {
                inputStream.close();
            } finally {
                // Clearing source in finally makes later calls fail with "Stream closed" even if
                // the inner close threw.
                this.source = null;
            }
        }
    }

    @Override
    public final int read() {
        byte[] one = this.singleByte;
        // Masking gives a value from 0 to 255, so a byte of 0xFF is not mistaken for -1, which
        // means end of stream.
        return read(one, 0, 1) != -1 ? one[0] & 255 : -1;
    }

    @Override
    public final int read(byte[] dest, int offset, int length) {
        try {
            byte[] buf = this.buffer;
            // offset + length < 0 catches int overflow when both are large.
            if (offset < 0 || length < 0 || offset + length < 0 || offset + length > dest.length) {
                throw new IndexOutOfBoundsException();
            }
            if (length == 0) {
                return 0;
            }
            if (this.source == null) {
                throw new StreamClosedException("Stream closed");
            }
            IOException error = this.ioError;
            if (error != null) {
                throw error;
            }
            int total = 0;
            while (true) {
                try {
                    int count = Math.min(this.bufferedCount, length);
                    System.arraycopy(buf, this.readPos, dest, offset, count);
                    int newReadPos = this.readPos + count;
                    this.readPos = newReadPos;
                    this.bufferedCount -= count;
                    offset += count;
                    length -= count;
                    total += count;
                    int pending = this.pendingCount;
                    // When the data reaches the end of the buffer, it is moved to the front. For
                    // example, readPos 4000, bufferedCount 0 and pendingCount 96 add up to 4096,
                    // so the 96 pending bytes move to index 0 and 4000 bytes are freed.
                    if (newReadPos + this.bufferedCount + pending == 4096) {
                        System.arraycopy(buf, newReadPos, buf, 0, pending + this.bufferedCount);
                        this.readPos = 0;
                    }
                    // The loop may read the source several times until the request is filled or
                    // the input ends.
                    if (length == 0 || this.endOfInput) {
                        break;
                    }
                    InputStream inputStream = this.source;
                    int start = this.readPos;
                    int buffered = this.bufferedCount;
                    int pendingBytes = this.pendingCount;
                    // New raw bytes go after the pending bytes, up to the end of the buffer.
                    int read = inputStream.read(buf, start + buffered + pendingBytes, 4096 - (start + buffered + pendingBytes));
                    if (read == -1) {
                        this.endOfInput = true;
                        // At end of input, the leftover undecoded bytes are made readable as they
                        // are.
                        this.bufferedCount = this.pendingCount;
                        this.pendingCount = 0;
                    } else {
                        int undecoded = this.pendingCount + read;
                        this.pendingCount = undecoded;
                        // bufferedCount is zero here, because the copy drains it whenever length stays
                        // positive. Pending bytes therefore start at readPos, and the decoder's
                        // result is how many of them are now decoded.
                        int decoded = this.decoder.decode(buf, this.readPos, undecoded);
                        this.bufferedCount = decoded;
                        this.pendingCount -= decoded;
                    }
                } catch (IOException e) {
                    // The error is kept so that later calls fail the same way instead of reading
                    // from a buffer in an unknown state.
                    this.ioError = e;
                    throw e;
                }
            }
            // length was positive, so copying nothing means end of input.
            return total <= 0 ? -1 : total;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
