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

    public SlidingWindow(int i, ByteSource2 source) {
        this.readPos = 0;
        this.writePos = 0;
        this.filled = 0;
        this.limit = 0;
        this.pendingLength = 0;
        this.lastDistance = 0;
        this.windowSize = i;
        this.window = source.allocate(i);
    }

    /**
     * Copies i2 bytes starting i + 1 bytes back from writePos, so distance 0 repeats the last
     * byte. Output stops at limit and the rest is kept in pendingLength. A distance not below
     * filled is corrupt input.
     */
    public final void copyMatch(int i, int i2) throws CorruptDataException {
        if (i < 0 || i >= this.filled) {
            throw new CorruptDataException();
        }
        int iMin = Math.min(this.limit - this.writePos, i2);
        this.pendingLength = i2 - iMin;
        this.lastDistance = i;
        int iMin2 = this.writePos - i;
        int i3 = iMin2 - 1;
        byte[] bArr = this.window;
        // A start before index 0 wraps to the end of the circular window, e.g. writePos 2,
        // distance 4, windowSize 16 gives 13. That tail is copied first, then copying continues
        // from index 0.
        if (iMin2 - 1 < 0) {
            int i4 = i3 + this.windowSize;
            int iMin3 = Math.min(this.windowSize - i4, iMin);
            System.arraycopy(bArr, i4, bArr, this.writePos, iMin3);
            this.writePos += iMin3;
            iMin -= iMin3;
            if (iMin == 0) {
                return;
            } else {
                i3 = 0;
            }
        }
        do {
            // Each pass copies at most writePos - i3 bytes, so source and destination never
            // overlap within one arraycopy. The copied span doubles each pass, replicating short
            // distances.
            int iMin4 = Math.min(iMin, this.writePos - i3);
            System.arraycopy(bArr, i3, bArr, this.writePos, iMin4);
            int i5 = this.writePos + iMin4;
            this.writePos = i5;
            iMin -= iMin4;
            if (iMin <= 0) {
                if (this.filled < i5) {
                    this.filled = i5;
                    return;
                }
                return;
            }
        } while (iMin > 0);
    }
}
