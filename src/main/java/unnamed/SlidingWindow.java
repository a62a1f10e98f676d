package unnamed;

public final class SlidingWindow {
    public final byte[] window;
    public final int windowSize;
    public int readPos;
    public int writePos;
    public int filled;
    public int limit;
    public int pendingLength;
    public int lastDistance;

    public SlidingWindow(int size, ByteSource2 source) {
        this.readPos = 0;
        this.writePos = 0;
        this.filled = 0;
        this.limit = 0;
        this.pendingLength = 0;
        this.lastDistance = 0;
        this.windowSize = size;
        this.window = source.allocate(size);
    }

    /**
     * Copies length bytes starting distance + 1 bytes back from writePos, so distance 0 repeats
     * the last byte. Output stops at limit and the rest is kept in pendingLength. A distance not
     * below filled is corrupt input.
     */
    public final void copyMatch(int distance, int length) throws CorruptDataException {
        if (distance < 0 || distance >= this.filled) {
            throw new CorruptDataException();
        }
        int remaining = Math.min(this.limit - this.writePos, length);
        this.pendingLength = length - remaining;
        this.lastDistance = distance;
        int start = this.writePos - distance;
        int from = start - 1;
        byte[] buf = this.window;
        // A start before index 0 wraps to the end of the circular window, e.g. writePos 2,
        // distance 4, windowSize 16 gives 13. That tail is copied first, then copying continues
        // from index 0.
        if (start - 1 < 0) {
            int wrapped = from + this.windowSize;
            int tail = Math.min(this.windowSize - wrapped, remaining);
            System.arraycopy(buf, wrapped, buf, this.writePos, tail);
            this.writePos += tail;
            remaining -= tail;
            if (remaining == 0) {
                return;
            } else {
                from = 0;
            }
        }
        do {
            // Each pass copies at most writePos - from bytes, so source and destination never
            // overlap within one arraycopy. The copied span doubles each pass, replicating short
            // distances.
            int chunk = Math.min(remaining, this.writePos - from);
            System.arraycopy(buf, from, buf, this.writePos, chunk);
            int end = this.writePos + chunk;
            this.writePos = end;
            remaining -= chunk;
            if (remaining <= 0) {
                if (this.filled < end) {
                    this.filled = end;
                    return;
                }
                return;
            }
        } while (remaining > 0);
    }
}
