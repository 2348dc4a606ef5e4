package unnamed;

/**
 * okio's Sink: takes bytes from a buffer and passes them on.
 */
public interface DataSink {
    // Moves byteCount bytes from the front of source.
    void write(Buffer source, long byteCount);

    void flush();

    void close();

    IoTimeout timeout();
}
