/*
 * Deferred transfer step. When invoked, it reads the URI from the source document's current value
 * and passes it to the parent Canceller's transfer. Along with the URI go the tag, the timestamp,
 * a cancel task tied to the shared cancelled flag, and a listener built from the options, params
 * and session.
 */
package unnamed;

import android.net.Uri;

import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public final class SyncRequestTask implements StateListener {
    public final SyncOptions options;
    public final long timestamp;
    public final DocumentRef source;
    public final AtomicBoolean cancelled;
    public final Canceller parent;
    public final String tag;
    public final JSONObject params;
    public final ClientSession session;

    public SyncRequestTask(Canceller parent, DocumentRef source, String tag, long timestamp, AtomicBoolean cancelled, SyncOptions options, JSONObject params, ClientSession session) {
        this.parent = parent;
        this.source = source;
        this.tag = tag;
        this.timestamp = timestamp;
        this.cancelled = cancelled;
        this.options = options;
        this.params = params;
        this.session = session;
    }

    @Override
    public final Object invoke() {
        // The URI is read at invoke time, so the document's value then must be a DocumentNode.
        Uri uri = ((DocumentNode) this.source.value).getUri();
        // The cancel task shares the same AtomicBoolean given to this task; the listener gets the
        // same parent and timestamp, with null as its last argument.
        return this.parent.transfer(uri, this.tag, this.timestamp, new CancelTask(this.parent, this.cancelled, (byte) 4), Canceller.createListener(this.options, this.params, this.parent, this.session, this.timestamp, null));
    }
}
