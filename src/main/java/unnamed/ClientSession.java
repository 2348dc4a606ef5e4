package unnamed;

import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelShell;
import com.jcraft.jsch.Session;

import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One live SSH connection to a saved host: its state, its JSch session and channels, the output
 * flow control and the challenges that wait for the user. The session id is the host id, so a
 * host has at most one session; every connect attempt gets a fresh instance id.
 */
public final class ClientSession {
    /** How long a challenge waits for the user's answer before the connect fails. */
    private static final long CHALLENGE_TIMEOUT_MILLIS = 300000L;

    public final SshSessionManager manager;
    public final String sessionId;
    public final String instanceId = UUID.randomUUID().toString();
    public final JSONObject hostConfig;
    public final JSONObject credentials;
    public final String credentialSaveId;
    public final String identityName;

    public volatile String phase = "prepared";
    public volatile String message;
    public volatile String code;

    public volatile Session session;
    public volatile ChannelShell shellChannel;
    /** The socket JSch connects through, kept so that cancel can close it during a connect. */
    public volatile Socket socket;
    public volatile String acceptedFingerprint;

    public final AtomicBoolean cancelled = new AtomicBoolean(false);
    /** Set while a file task holds the connection; one at a time. */
    public final AtomicBoolean busy = new AtomicBoolean(false);
    /** Open exec and SFTP channels by operation or task id, so they can be cancelled. */
    public final ConcurrentHashMap<String, Channel> operations = new ConcurrentHashMap<>();

    public final Object flowLock = new Object();
    public long sequence;
    public long ackedSequence;
    public final TreeMap<Long, Integer> pendingBytes = new TreeMap<>();
    public int unackedBytes;

    public final Object challengeLock = new Object();
    public final HashMap<String, CompletableFuture<JSONArray>> pendingChallenges = new HashMap<>();
    public int authRound;

    public ClientSession(SshSessionManager manager, JSONObject host, JSONObject secret, String saveId) {
        this.manager = manager;
        this.sessionId = host.optString("id");
        this.hostConfig = host;
        this.credentials = secret;
        this.credentialSaveId = saveId;
        this.identityName = "up-shell-" + this.sessionId;
    }

    /** The ids that name this instance, as a new object the caller may add to. */
    public JSONObject toJson() {
        return SyncUtils.buildJsonObject(new KeyValuePair("sessionId", sessionId), new KeyValuePair("instanceId", instanceId));
    }

    /** Fails with CANCELLED once the session or its manager is closed. */
    public void ensureOpen() {
        if (cancelled.get() || manager.closed.get()) {
            throw new TransferException("CANCELLED", "连接已取消。");
        }
    }

    /** Sends one event of this session: its ids, the type and the given entries; null entries are skipped. */
    public void emit(String type, KeyValuePair... entries) {
        try {
            JSONObject event = toJson().put("type", type);
            if (entries != null) {
                for (KeyValuePair entry : entries) {
                    if (entry != null) {
                        event.put((String) entry.first, entry.second == null ? JSONObject.NULL : entry.second);
                    }
                }
            }
            manager.eventSink.post(event);
        } catch (Throwable ignored) {
            // An event that cannot be delivered must not end the connection.
        }
    }

    /** Records the phase with its message and code and tells the front end. */
    public void updateState(String phase, String message, String code) {
        this.phase = phase;
        this.message = message;
        this.code = code;
        emit("state", new KeyValuePair("phase", phase), new KeyValuePair("message", message), new KeyValuePair("code", code));
    }

    /** A line of text for the session's terminal view. */
    public void appendNotice(String text) {
        emit("notice", new KeyValuePair("message", text));
    }

    /**
     * Asks the front end and waits for the answer given through submitChallengeAnswer. The event
     * carries the payload's fields, the type and a new challenge id.
     */
    public JSONArray sendRequest(String type, JSONObject payload) {
        String challengeId = UUID.randomUUID().toString();
        CompletableFuture<JSONArray> answer = new CompletableFuture<>();
        synchronized (challengeLock) {
            ensureOpen();
            pendingChallenges.put(challengeId, answer);
        }
        try {
            ArrayList<KeyValuePair> entries = new ArrayList<>();
            entries.add(new KeyValuePair("challengeId", challengeId));
            for (Iterator<String> keys = payload.keys(); keys.hasNext(); ) {
                String key = keys.next();
                entries.add(new KeyValuePair(key, payload.get(key)));
            }
            emit(type, entries.toArray(new KeyValuePair[0]));
            try {
                return answer.get(CHALLENGE_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS);
            } catch (ExecutionException e) {
                throw sneakyThrow(e.getCause());
            }
        } catch (Exception e) {
            throw sneakyThrow(e);
        } finally {
            synchronized (challengeLock) {
                pendingChallenges.remove(challengeId);
            }
        }
    }

    /**
     * Ends the session: fails the waiting challenges, disconnects its channels and the JSch
     * session, wakes the output loop and reports the closed phase with the reason.
     */
    public void cancel(String reason) {
        if (!cancelled.compareAndSet(false, true)) {
            return;
        }
        synchronized (challengeLock) {
            for (CompletableFuture<JSONArray> pending : pendingChallenges.values()) {
                pending.completeExceptionally(new TransferException("CANCELLED", "已取消。"));
            }
            pendingChallenges.clear();
        }
        for (Channel channel : operations.values()) {
            channel.disconnect();
        }
        ChannelShell shell = shellChannel;
        if (shell != null) {
            shell.disconnect();
        }
        Session jschSession = session;
        if (jschSession != null) {
            jschSession.disconnect();
        }
        Socket open = socket;
        if (open != null) {
            try {
                open.close();
            } catch (IOException ignored) {
                // Already closed.
            }
        }
        synchronized (flowLock) {
            flowLock.notifyAll();
        }
        updateState("closed", reason, "CANCELLED");
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
