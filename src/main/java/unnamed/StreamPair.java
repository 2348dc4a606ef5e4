package unnamed;

/**
 * okio's Socket: a connection's two directions, the source it reads from and the sink it writes to.
 */
public interface StreamPair {
    ReadStream readStream();

    DataSink writeStream();
}
