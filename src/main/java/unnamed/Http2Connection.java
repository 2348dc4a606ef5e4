package unnamed;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * okhttp's Http2Connection, the parts its streams and settings jobs use: the listener, the open
 * streams by id, the connection's name, the queue that runs settings callbacks, the peer's
 * settings and the frame writer.
 */
public final class Http2Connection {
    public final Listener listener;
    public final Map<Integer, DataStream> streams = new LinkedHashMap<>();
    public final String connectionName;
    public final QueueEntry settingsListenerQueue;
    public Http2Settings peerSettings = new Http2Settings();
    public final Writer writer;

    public Http2Connection(Listener listener, String connectionName, QueueEntry settingsListenerQueue, Writer writer) {
        this.listener = listener;
        this.connectionName = connectionName;
        this.settingsListenerQueue = settingsListenerQueue;
        this.writer = writer;
    }

    /** Hears of new streams and of changed peer settings. */
    public interface Listener {
        void onStream(DataStream stream) throws IOException;

        void onSettings(Http2Connection connection, Http2Settings settings);
    }

    /** Writes frames to the peer. */
    public interface Writer {
        // Applies the peer's settings and acknowledges them.
        void applyAndAckSettings(Http2Settings peerSettings) throws IOException;

        void data(boolean outFinished, int streamId, Buffer source, long byteCount);

        void flush();

        void close();
    }

    // Sends byteCount bytes of source as stream streamId's data; outFinished ends the stream.
    public void writeData(int streamId, boolean outFinished, Buffer source, long byteCount) {
        this.writer.data(outFinished, streamId, source, byteCount);
    }

    // Closes every stream with streamCode and then the writer. connectionCode is what the peer is told.
    public void close(ErrorCode connectionCode, ErrorCode streamCode, IOException cause) {
        ArrayList<DataStream> streams;
        synchronized (this) {
            streams = new ArrayList<>(this.streams.values());
            this.streams.clear();
        }
        for (DataStream stream : streams) {
            stream.close(streamCode, cause);
        }
        this.writer.close();
    }
}
