/*
 * Contract for a decoder that wraps a raw stream and reports its buffer size.
 */
package unnamed;

import java.io.InputStream;

public interface StreamDecoder extends StreamFlags {
    InputStream wrapStream(InputStream inputStream, ByteSource2 byteSource2);

    int getBufferSize();
}
