package unnamed;

/**
 * okio's SegmentedByteString: bytes spread over segments, where directory[i] is the total length
 * up to the end of segment i.
 */
public final class SegmentedBytes {
    public final byte[][] segments;
    public final int[] directory;

    public SegmentedBytes(byte[][] segments, int[] directory) {
        this.segments = segments;
        this.directory = directory;
    }
}
