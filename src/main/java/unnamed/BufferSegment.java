package unnamed;

/**
 * okio's Segment: the bytes data[pos..limit) of a buffer and the next segment of its ring.
 */
public final class BufferSegment {
    public byte[] data;
    public int pos;
    public int limit;
    public BufferSegment next;

    public BufferSegment(int capacity) {
        this.data = new byte[capacity];
        // A lone segment is a ring of one.
        this.next = this;
    }
}
