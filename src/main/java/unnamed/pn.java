package unnamed;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * okhttp's Http2Connection, the parts its streams and settings jobs use: the listener a, the open
 * streams b by id, the name c, the queue j that runs settings callbacks, the peer's settings r and
 * the frame writer w.
 */
public final class pn {
    public final Listener a;
    public final Map<Integer, DataStream> b = new LinkedHashMap<>();
    public final String c;
    public final QueueEntry j;
    public qa0 r = new qa0();
    public final Writer w;

    public pn(Listener a, String c, QueueEntry j, Writer w) {
        this.a = a;
        this.c = c;
        this.j = j;
        this.w = w;
    }

    /** Hears of new streams (c) and of changed peer settings (a). */
    public interface Listener {
        void c(DataStream stream);

        void a(pn connection, qa0 settings);
    }

    /** Writes frames to the peer. */
    public interface Writer {
        // Applies the peer's settings and acknowledges them.
        void d(qa0 peerSettings) throws IOException;

        void data(boolean outFinished, int streamId, Buffer2 source, long byteCount);

        void flush();

        void close();
    }

    // Sends byteCount bytes of source as stream streamId's data; outFinished ends the stream.
    public void writeData(int streamId, boolean outFinished, Buffer2 source, long byteCount) {
        this.w.data(outFinished, streamId, source, byteCount);
    }

    // Closes every stream with streamCode and then the writer. connectionCode is what the peer is told.
    public void d(li connectionCode, li streamCode, IOException cause) {
        ArrayList<DataStream> streams;
        synchronized (this) {
            streams = new ArrayList<>(this.b.values());
            this.b.clear();
        }
        for (DataStream stream : streams) {
            stream.e(streamCode, cause);
        }
        this.w.close();
    }
}
