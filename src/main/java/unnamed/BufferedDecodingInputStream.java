package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Objects;

/**
 * The decoder converts raw bytes in place in a 4096-byte buffer. From readPos the buffer holds
 * bufferedCount decoded bytes, then pendingCount undecoded bytes, then free space.
 */
public final class BufferedDecodingInputStream extends InputStream {
    public static final int NO_FLAGS = 0;
    public final byte[] buffer;
    public final BufferDecoder decoder;
    public boolean endOfInput;
    public IOException ioError;
    public int pendingCount;
    public int readPos;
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
            IOException iOException = this.ioError;
            if (iOException != null) {
                throw iOException;
            }
            // Counts only decoded bytes ready now, not pending raw ones.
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
                // Cleared even if close throws, so the stream counts as closed afterwards.
                this.source = null;
            }
        }
    }

    @Override
    public final int read() {
        byte[] bArr = this.singleByte;
        // Masking to 0..255 keeps byte 0xFF from being read as the -1 end marker.
        return read(bArr, 0, 1) != -1 ? bArr[0] & 255 : -1;
    }

    @Override
    public final int read(byte[] bArr, int i, int i2) {
        try {
            byte[] bArr2 = this.buffer;
            // i + i2 < 0 catches int overflow when both are large.
            if (i < 0 || i2 < 0 || i + i2 < 0 || i + i2 > bArr.length) {
                throw new IndexOutOfBoundsException();
            }
            if (i2 == 0) {
                return 0;
            }
            if (this.source == null) {
                throw new StreamClosedException("Stream closed");
            }
            // Once the source has failed, every later call rethrows the same exception.
            IOException iOException = this.ioError;
            if (iOException != null) {
                throw iOException;
            }
            int i3 = 0;
            while (true) {
                try {
                    int iMin = Math.min(this.bufferedCount, i2);
                    System.arraycopy(bArr2, this.readPos, bArr, i, iMin);
                    int i4 = this.readPos + iMin;
                    this.readPos = i4;
                    this.bufferedCount -= iMin;
                    i += iMin;
                    i2 -= iMin;
                    i3 += iMin;
                    int i5 = this.pendingCount;
                    // When the data reaches the buffer end, move it to the front so the next
                    // source read has room. Example: readPos 4000, bufferedCount 10, pending 86
                    // sums to 4096, so 96 bytes move to index 0.
                    if (i4 + this.bufferedCount + i5 == 4096) {
                        System.arraycopy(bArr2, i4, bArr2, 0, i5 + this.bufferedCount);
                        this.readPos = 0;
                    }
                    if (i2 == 0 || this.endOfInput) {
                        break;
                    }
                    InputStream inputStream = this.source;
                    int i6 = this.readPos;
                    int i7 = this.bufferedCount;
                    int i8 = this.pendingCount;
                    int i9 = inputStream.read(bArr2, i6 + i7 + i8, 4096 - (i6 + i7 + i8));
                    if (i9 == -1) {
                        this.endOfInput = true;
                        // At end of input, leftover pending bytes are handed out without decoding.
                        this.bufferedCount = this.pendingCount;
                        this.pendingCount = 0;
                    } else {
                        int i10 = this.pendingCount + i9;
                        this.pendingCount = i10;
                        // bufferedCount is zero here, because the copy drains it whenever i2 stays
                        // positive. Pending bytes therefore start at readPos, and the decoder's
                        // result is how many of them are now decoded.
                        int iDecode = this.decoder.decode(bArr2, this.readPos, i10);
                        this.bufferedCount = iDecode;
                        this.pendingCount -= iDecode;
                    }
                } catch (IOException e) {
                    this.ioError = e;
                    throw e;
                }
            }
            // i2 was positive, so copying nothing means end of input.
            return i3 <= 0 ? -1 : i3;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
