/*
 * Holds one of several unrelated roles in a single object: `kind` records which constructor built
 * it, and each constructor fills the four untyped fields with different types. Each method casts
 * those fields to the types its role expects, so a method only works on an instance built by the
 * matching constructor, and otherwise throws `ClassCastException`. The roles are a streamed-event
 * text extractor, a socket stream pair, and a queue of asynchronous calls with a limit on total
 * and per-host concurrency. The rest are an action-mode callback adapter, a locked model
 * lookup-or-create, a glyph index built into a trie, and a duplicate-name tracker.
 */
package unnamed;

import android.content.Context;
import android.graphics.Typeface;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

public final class CallDispatcher implements StreamPair {
    // selects which role this instance plays; the fields below are shared by all roles
    public final byte kind;

    /**
     * Holds a different value in each role: the text receiver (kind 0), an `AtomicInteger` (kind
     * 1), the `Closeable` (kind 3), a map (kind 4), the glyph char array (kind 5), the `Context`
     * (kind 6), the factory (kind 7), or the ready-call deque in the dispatcher role.
     */
    public final Object buffer;
    public Object pending;
    public Object queue;
    public Object executor;

    /**
     * Kind 0: `format` picks which JSON shape `parseStream` reads, `receiver` gets each non-empty
     * text chunk, `pending` collects the bytes of the current line and `queue` collects the data
     * lines of the current event.
     */
    public CallDispatcher(String format, Function receiver) {
        kind = 0;

        executor = format;
        buffer = receiver;
        pending = new ByteArrayOutputStream();
        queue = new StringBuilder();
    }

    @Override
    public ReadStream readStream() {
        // Valid only for kind 1; in other roles `pending` holds another type and the cast throws.
        return (SocketReadStream)pending;
    }

    @Override
    public DataSink writeStream() {
        return (SocketWriteStream)queue;
    }

    /**
     * Reads `bytes[0..count)`. The line buffer and event buffer persist across calls, so a line or
     * event split over two chunks is finished on a later call. Bytes are decoded only once a whole
     * line is present, so a multi-byte UTF-8 character split between chunks still decodes
     * correctly.
     */
    public void parseStream(byte[] bytes, int count) throws UnsupportedEncodingException {
        var buf = (ByteArrayOutputStream)pending;
        var sb = (StringBuilder)queue;

        int i = 0;
        for (; i < count; i++) {
            byte x = bytes[i];

            if (x != '\n') {
                buf.write(x);
                continue;
            }

            String line = buf.toString("UTF-8");

            // Dropping a trailing '\r' lets lines ending in CRLF be treated like LF lines.
            line = PathUtils.trimEnd(line, '\r');

            // The reset comes before any `continue`, so skipped lines also leave the buffer empty
            // for the next line.
            buf.reset();

            if (!line.isEmpty()) {
                if (!PathChecks.startsWith(line, "data:", false)) {
                    // other fields such as event: are ignored
                    continue;
                }
                // Several data lines in one event are joined with '\n'; for example, "data: [1,"
                // and "data: 2]" give "[1,\n2]".
                if (sb.length() > 0) sb.append('\n');
                // `substring(5)` drops "data:", and then a single leading space is removed if
                // present.
                String data = line.substring(5);
                sb.append(PathUtils.removePrefix(data, " "));
                continue;
            }

            // an empty line ends the event
            if (sb.length() <= 0) continue;

            // Stays null for an unknown format or an event type that does not match.
            Object r = null;

            try {
                JSONObject root = new JSONObject(sb.toString());
                var format = (String)executor;
                // Text path per format. "anthropic" takes `delta.text` when `type` is
                // `content_block_delta` and `delta.type` is `text_delta`. "chat" takes
                // `choices[0].delta.content`. "responses" takes `delta` when `type` is
                // `response.output_text.delta`.
                switch (format) {
                    case "anthropic":
                        if (Check.areEqual(root.optString("type"), "content_block_delta")) {
                            JSONObject delta = root.optJSONObject("delta");

                            if (Check.areEqual(delta != null ? delta.optString("type") : null, "text_delta"))
                                r = root.getJSONObject("delta").opt("text");
                        }

                        break;
                    case "chat": {
                        JSONArray choices = root.optJSONArray("choices");
                        if (choices != null) {
                            JSONObject choice = choices.optJSONObject(0);
                            if (choice != null) {
                                JSONObject delta = choice.optJSONObject("delta");
                                if (delta != null) {
                                    r = delta.opt("content");
                                }
                            }
                        }
                        break;
                    }
                    case "responses":
                        if (Check.areEqual(root.optString("type"), "response.output_text.delta")) r = root.opt("delta");

                        break;
                }
            } catch (Throwable error) {
                // Malformed JSON or a missing key on `getJSONObject` ends up here and is discarded
                // below, so one bad event does not stop later ones.
                r = new FailureResult(error);
            }

            if (r instanceof FailureResult) r = null;

            // Only non-empty strings reach the receiver; a JSON null (`JSONObject.NULL`), a number
            // or an empty string is dropped.
            if (r instanceof String && ((String)r).length() > 0) ((Function)buffer).apply(r);

            // Cleared after every completed event, whatever its outcome.
            sb.setLength(0);
        }
    }

    /**
     * Kind 1 keeps the socket and a counter, and builds the read and write streams around this
     * instance.
     */
    public CallDispatcher(Socket socket) throws IOException {
        kind = 1;

        executor = socket;
        buffer = new AtomicInteger();
        pending = new SocketReadStream(this);
        queue = new SocketWriteStream(this);
    }

    /**
     * Kind 3 stores only the `Closeable`; `duplicate()` makes another kind-3 instance over the
     * same object.
     */
    public CallDispatcher(Closeable closeable) {
        kind = 3;

        buffer = closeable;
    }

    /**
     * Kind 4 uses a list in `executor` (`copyList`) and maps in `buffer` and `pending`. Any other
     * kind gets the three deques that `dispatch` uses: `buffer` holds ready async calls, `pending`
     * holds running async calls and `queue` holds running direct calls.
     */
    public CallDispatcher(byte kind) {
        this.kind = kind;

        switch (kind) {
            case 4:
                executor = new ArrayList<>();
                buffer = new HashMap<>();
                pending = new HashMap<>();
                return;
            default:
                buffer = new ArrayDeque<>();
                pending = new ArrayDeque<>();
                queue = new ArrayDeque<>();
                return;
        }
    }

    /**
     * Kind 6 adapts a framework `ActionMode.Callback`: `pending` caches one wrapper per mode and
     * `queue` maps each host menu to its wrapped `Menu`.
     */
    public CallDispatcher(Context context, ActionMode.Callback callback) {
        kind = 6;

        buffer = context;
        executor = callback;
        pending = new ArrayList<>();
        queue = new CompactMap(0);
    }

    public CallDispatcher(ModelStore store, ModelFactory factory, ExtrasBase extras) {
        kind = 7;

        executor = store;
        buffer = factory;
        pending = extras;
        // This token is the lock `getModel` holds across lookup, creation and replacement.
        queue = new Token((byte) 9);
    }

    /**
     * Returns a snapshot taken while holding the list's lock; an empty list returns the shared
     * immutable empty list without locking.
     */
    public List copyList() {
        if (((ArrayList)executor).isEmpty()) return Collections.emptyList();

        synchronized ((ArrayList)executor) {

            return new ArrayList<>((ArrayList)executor);
        }
    }

    /**
     * Kind 5 indexes glyph metadata: `buffer` gets two chars per entry and `pending` gets a trie
     * keyed by each entry's codepoint vector.
     */
    public CallDispatcher(Typeface typeface, MetadataTable table) {
        kind = 5;

        queue = typeface;
        executor = table;
        pending = new TrieNode(1024);

        // length of the vector stored at field 6
        int offset = table.fieldOffset(6);
        int count;
        if (offset != 0) {
            int vector = offset + table.position;
            count = ((ByteBuffer)table.data).getInt(((ByteBuffer)table.data).getInt(vector) + vector);
        } else {
            count = 0;
        }
        // Each entry gets a two-char slot because `Character.toChars` writes one char, or two for
        // a surrogate pair. A BMP code point fills only the first char of its slot at `i * 2`.
        buffer = new char[count * 2];

        offset = table.fieldOffset(6);
        int length;
        if (offset != 0) {
            int vector = offset + table.position;
            length = ((ByteBuffer)table.data).getInt(((ByteBuffer)table.data).getInt(vector) + vector);
        } else {
            length = 0;
        }

        int i = 0;
        while (i < length) {
            GlyphMetadata item = new GlyphMetadata(this, i);

            // character to glyph mapping:
            MetadataTable glyph = item.table();
            offset = glyph.fieldOffset(4);
            // Field 4 of the glyph table holds its code point; an absent field writes code point
            // 0.
            Character.toChars(offset != 0 ? ((ByteBuffer)glyph.data).getInt(offset + glyph.position) : 0, (char[])buffer, i * 2);

            glyph = item.table();
            offset = glyph.fieldOffset(16);
            int codepoints;
            if (offset != 0) {
                int vector = offset + glyph.position;
                codepoints = ((ByteBuffer)glyph.data).getInt(((ByteBuffer)glyph.data).getInt(vector) + vector);
            } else {
                codepoints = 0;
            }

            // An entry whose codepoint vector is absent or empty is rejected before it is inserted
            // into the trie.
            if (codepoints <= 0) {
                Errors.illegalArgument("invalid metadata codepoint length");
                throw null;
            }

            glyph = item.table();
            offset = glyph.fieldOffset(16);
            int codepointCount;
            if (offset != 0) {
                int vector = offset + glyph.position;
                codepointCount = ((ByteBuffer)glyph.data).getInt(((ByteBuffer)glyph.data).getInt(vector) + vector);
            } else {
                codepointCount = 0;
            }

            ((TrieNode)pending).put(item, 0, codepointCount - 1);

            i++;
        }
    }

    // bits of mask clear the matching optional arguments
    public static void dispatch(CallDispatcher dispatcher, AsyncCall enqueued, Call finishedCall, AsyncCall finishedAsync, int mask) {
        // Under the dispatcher lock, this unregisters finished calls, queues `enqueued`, and moves
        // ready calls to running. It allows at most 64 running async calls and at most 5 per host.
        // The calls it picks are started or failed after the lock is released.
        if ((mask & 1) != 0) {
            enqueued = null;
        }
        if ((mask & 2) != 0) {
            finishedCall = null;
        }
        if ((mask & 4) != 0) {
            finishedAsync = null;
        }
        TimeZone utc = TimeZones.UTC;
        // The shutdown flag is read once before locking, and all later steps use that value.
        boolean shutdown = dispatcher.executorService().isShutdown();
        Holder executable;
        synchronized (dispatcher) {
            // A finished call that is not in the running set is a misuse and is reported as an
            // `IllegalStateException`.
            if (finishedCall != null && !((ArrayDeque)dispatcher.queue).remove(finishedCall)) {
                throw new IllegalStateException("Call wasn't in-flight!");
            }
            if (finishedAsync != null) {
                // The host count drops before promotion, so the freed slot can be reused by the
                // loop below.
                finishedAsync.callsPerHost.decrementAndGet();
                if (!((ArrayDeque)dispatcher.pending).remove(finishedAsync)) {
                    throw new IllegalStateException("Call wasn't in-flight!");
                }
            }
            if (enqueued != null) {
                ((ArrayDeque)dispatcher.buffer).add(enqueued);
                // The queued call shares the `AtomicInteger` of a running or earlier queued call
                // to the same host, so all calls to one host count against one limit.
                AsyncCall existing = dispatcher.findCallByHost(enqueued.call.request.url.host);
                if (existing != null) {
                    enqueued.callsPerHost = existing.callsPerHost;
                }
            }
            if ((finishedCall != null || finishedAsync != null) && (shutdown || ((ArrayDeque)dispatcher.pending).isEmpty())) {
                ((ArrayDeque)dispatcher.queue).isEmpty();
            }
            if (!shutdown) {
                ArrayList list = new ArrayList<>();
                Iterator iterator = ((ArrayDeque)dispatcher.buffer).iterator();
                while (iterator.hasNext()) {
                    AsyncCall ready = (AsyncCall)iterator.next();
                    // Stops once 64 async calls are running.
                    if (((ArrayDeque)dispatcher.pending).size() >= 64) {
                        break;
                    }
                    // A call whose host already has 5 running calls stays queued, but the loop
                    // goes on so calls to other hosts can still start.
                    if (ready.callsPerHost.get() < 5) {
                        iterator.remove();
                        ready.callsPerHost.incrementAndGet();
                        list.add(ready);
                        ((ArrayDeque)dispatcher.pending).add(ready);
                    }
                }
                executable = new Holder(list, (byte) 13);
            } else {
                // On shutdown, every ready call is taken out so the loop below fails each one.
                List list = ByteArrays.toList((ArrayDeque)dispatcher.buffer);
                ((ArrayDeque)dispatcher.buffer).clear();
                executable = new Holder(list, (byte) 13);
            }
        }
        // Work runs outside the lock, so the executor and the failure callbacks never run while
        // this dispatcher is locked.
        int size = ((List)executable.value).size();
        boolean enqueuedNotRun = true;
        for (int i = 0; i < size; i++) {
            AsyncCall asyncCall = (AsyncCall)((List)executable.value).get(i);
            if (asyncCall == enqueued) {
                enqueuedNotRun = false;
            } else {
                asyncCall.call.listener.getClass();
            }
            // Each call fails with "executor rejected" and its future completes exceptionally.
            if (shutdown) {
                InterruptedIOException e = new InterruptedIOException("executor rejected");
                e.initCause(null);
                asyncCall.call.failWith(e);
                asyncCall.callback.future.completeExceptionally(e);
            } else {
                Executor service = dispatcher.executorService();
                Call realCall = asyncCall.call;
                try {
                    try {
                        // A started call moves on to the next. If the executor rejects it, the
                        // call is failed and then marked finished through `dispatch` with mask 3.
                        // That removes it from the running set, frees its host slot and promotes
                        // other calls. Any other throwable also marks the call finished before it
                        // is rethrown.
                        service.execute(asyncCall);
                        continue;
                    } catch (RejectedExecutionException e) {
                        InterruptedIOException rejected = new InterruptedIOException("executor rejected");
                        rejected.initCause(e);
                        asyncCall.call.failWith(rejected);
                        asyncCall.callback.future.completeExceptionally(rejected);
                    }
                } catch (Throwable e) {
                    dispatch(realCall.client.dispatcher, null, null, asyncCall, 3);
                    throw e;
                }
                dispatch(realCall.client.dispatcher, null, null, asyncCall, 3);
            }
        }
        if (enqueuedNotRun && enqueued != null) {
            enqueued.call.listener.getClass();
        }
    }

    public CallDispatcher duplicate() {
        return new CallDispatcher((Closeable)buffer);
    }

    /**
     * Created once, under the lock. With no core threads, a `SynchronousQueue` and no thread cap,
     * each task goes straight to an idle thread or a new one. Idle threads end after 60 seconds
     * and are not daemons.
     */
    public synchronized ExecutorService executorService() {
        ThreadPoolExecutor service = (ThreadPoolExecutor)executor;
        if (service == null) {
            SynchronousQueue<Runnable> workQueue = new SynchronousQueue<>();
            java.util.concurrent.ThreadFactory threadFactory = runnable -> { Thread thread = new Thread(runnable, TimeZones.clientName + " Dispatcher"); thread.setDaemon(false); return thread; };
            service = new ThreadPoolExecutor(0, Integer.MAX_VALUE, 60L, TimeUnit.SECONDS, workQueue, threadFactory);
            executor = service;
        }
        return service;
    }

    /**
     * Searches running calls first, then ready calls, and returns the first call with the same
     * host, or null.
     */
    public AsyncCall findCallByHost(String host) {
        Iterator iterator = ((ArrayDeque)pending).iterator();
        while (iterator.hasNext()) {
            AsyncCall call = (AsyncCall)iterator.next();
            if (Check.areEqual(call.call.request.url.host, host)) {
                return call;
            }
        }
        Iterator readyIterator = ((ArrayDeque)buffer).iterator();
        while (readyIterator.hasNext()) {
            AsyncCall call = (AsyncCall)readyIterator.next();
            if (Check.areEqual(call.call.request.url.host, host)) {
                return call;
            }
        }
        return null;
    }

    public void verifyValues() {
        for (Object value : ((HashMap)buffer).values()) {
            TypeChecks.verify(value);
        }
    }

    /**
     * Wrappers are matched by mode identity, so a mode keeps one wrapper across callbacks. The
     * list only grows here.
     */
    public ActionModeWrapper wrapperFor(ActionModeBase mode) {
        ArrayList wrappers = (ArrayList)pending;
        int size = wrappers.size();
        for (int i = 0; i < size; i++) {
            ActionModeWrapper wrapper = (ActionModeWrapper)wrappers.get(i);
            if (wrapper != null && wrapper.mode == mode) {
                return wrapper;
            }
        }
        ActionModeWrapper wrapper = new ActionModeWrapper((Context)buffer, mode);
        wrappers.add(wrapper);
        return wrapper;
    }

    public ArrayList collectValues() {
        ArrayList list = new ArrayList<>();
        for (Object value : ((HashMap)buffer).values()) {
            TypeChecks.verify(value);
            list.add(value);
        }
        return list;
    }

    public Model getModel(TypeRef type, String key) {
        Model model;
        // The lookup, creation and replacement all happen under one lock, so two threads asking
        // for the same key do not both create a model.
        synchronized ((Token)queue) {
            ModelStore store = (ModelStore)executor;
            model = (Model)store.map.get(key);
            if (type.isInstance(model)) {
                ModelFactory factory = (ModelFactory)buffer;
                if (factory instanceof StatefulFactory) {
                    StatefulFactory stateful = (StatefulFactory)factory;
                    AppLifecycle lifecycle = stateful.lifecycle;
                    if (lifecycle != null) {
                        DispatchHolder registry = stateful.registry;
                        registry.getClass();
                        AppUtils.attachHandleIfNeeded(model, registry, lifecycle);
                    }
                }
            } else {
                // The new model receives the base extras plus the key under `NAME_KEY`.
                Extras extras = new Extras((ExtrasBase)pending);
                extras.map.put(Holder.NAME_KEY, key);
                ModelFactory factory = (ModelFactory)buffer;
                // fall back to older factory methods the implementation may lack
                try {
                    model = factory.createFromType(type, extras);
                } catch (AbstractMethodError e) {
                    try {
                        model = factory.createWithExtras(TypeRefs.toClass(type), extras);
                    } catch (AbstractMethodError e1) {
                        model = factory.create(TypeRefs.toClass(type));
                    }
                }
                // A stored model of the wrong type is replaced and cleared.
                Model previous = (Model)((ModelStore)executor).map.put(key, model);
                if (previous != null) {
                    previous.clear();
                }
            }
        }
        return model;
    }

    /**
     * The first two distinct names are kept in fields, and a set is built only at the third. For
     * example, "a", "b", "a", "c" return false, false, true, false. The set {a, b, c} is built
     * when "c" arrives.
     */
    public boolean isDuplicate(String name) {
        String first = (String)executor;
        if (first == null) {
            executor = name;
            return false;
        }
        if (name.equals(first)) {
            return true;
        }
        String second = (String)pending;
        if (second == null) {
            pending = name;
            return false;
        }
        if (name.equals(second)) {
            return true;
        }
        // The new set is seeded with both stored names so later checks still catch them.
        if ((HashSet)queue == null) {
            HashSet set = new HashSet<>(16);
            queue = set;
            set.add((String)executor);
            ((HashSet)queue).add((String)pending);
        }
        return !((HashSet)queue).add(name);
    }

    public boolean onActionItemClicked(ActionModeBase mode, MenuItem item) {
        // The mode goes through the cached wrapper, but the item is wrapped anew on each call.
        return ((ActionMode.Callback)executor).onActionItemClicked(wrapperFor(mode), new MenuItemWrapper((Context)buffer, (ItemWrapper)item));
    }

    public boolean onCreateActionMode(ActionModeBase mode, ActionModeHost menu) {
        ActionMode.Callback callback = (ActionMode.Callback)executor;
        ActionModeWrapper wrapper = wrapperFor(mode);
        CompactMap menus = (CompactMap)queue;
        // Each host menu is wrapped once and the wrapper is reused on later calls.
        Menu wrapped = (Menu)menus.get(menu);
        if (wrapped == null) {
            wrapped = new MenuWrapper((Context)buffer, menu);
            menus.put(menu, wrapped);
        }
        return callback.onCreateActionMode(wrapper, wrapped);
    }

    @Override
    public String toString() {
        // Kind 1 describes itself through its socket; other kinds use the default object text.
        switch (kind) {
            case 1:
                return ((Socket)executor).toString();
            default:
                return super.toString();
        }
    }
}
