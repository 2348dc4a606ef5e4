/*
 * Manages SSH client sessions behind a JSON request interface. connect registers a new
 * ClientSession, connectAsync starts its connection on a cached thread pool, and the other methods
 * pass terminal input, pty sizes, flow-control acknowledgements, challenge answers and exec
 * commands to the session a payload names. Each session-bound call goes through findSession, which
 * requires both sessionId and instanceId to match. The constants at the end cap open sessions,
 * input length, exec output and id length.
 */
package unnamed;

import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.ChannelShell;
import com.jcraft.jsch.JSchException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SshSessionManager {

	public final CredentialVault hostStore;
	public final CheckAction configStore;
	public final SessionCloser observer;
	public final EventChannel eventSink;
	/**
	 * Keyed by each session's sessionId; entries can be cancelled yet still present, so callers
	 * check the cancelled flag.
	 */
	public final ConcurrentHashMap<String, ClientSession> sessions = new ConcurrentHashMap<>();
	public final ExecutorService executor = Executors.newCachedThreadPool();
	/**
	 * While set, connect and connectAsync refuse with ENGINE_CLOSED before doing any work.
	 */
	public final AtomicBoolean closed = new AtomicBoolean(false);

	public SshSessionManager(CredentialVault hostStore, EventChannel eventSink, CheckAction configStore, SessionCloser observer) {
		this.hostStore = hostStore;
		this.eventSink = eventSink;
		this.configStore = configStore;
		this.observer = observer;
	}

	// Drops buffered output up to the acknowledged sequence and wakes threads waiting on the lock.
	public void acknowledge(JSONObject payload) throws JSONException {
		ClientSession session = findSession(payload);
		long sequence = payload.getLong("sequence");
		synchronized (session.flowLock) {
			// An acknowledged sequence must not exceed the last sequence sent.
			SyncUtils.checkInput(sequence <= session.sequence);
			// A stale or repeated ack changes nothing but still wakes waiters.
			if (sequence > session.ackedSequence) {
				// headMap with inclusive true selects every buffered chunk up to and including
				// sequence: pending {3:100, 5:200, 8:50} with ack 5 removes keys 3 and 5 and
				// lowers unackedBytes by 300.
				Set acknowledged = session.pendingBytes.headMap(Long.valueOf(sequence), true).keySet();
				for (Long key : (List<Long>) ByteArrays.toList(acknowledged)) {
					int unacked = session.unackedBytes;
					Integer size = session.pendingBytes.remove(key);
					// A key with no entry subtracts nothing.
					session.unackedBytes = unacked - (size != null ? size.intValue() : 0);
				}
				session.ackedSequence = sequence;
			}
			session.flowLock.notifyAll();
		}
	}

	public synchronized JSONObject connect(JSONObject payload) throws IOException, NoSuchAlgorithmException, JSONException, TransferException {
		if (closed.get()) {
			throw new TransferException("ENGINE_CLOSED", "连接服务已关闭，此请求尚未执行。");
		}
		// The payload's host must fingerprint the same as the stored host, so a caller holding
		// outdated host settings gets HOST_CHANGED.
		JSONObject host = hostStore.findHost(
			SyncUtils.getBoundedString(payload.getJSONObject("host"), "id", SshSessionManager.MAX_SESSION_ID)
		);
		String hostHash = FileUtils.hostFingerprint(host);
		if (!hostHash.equals(FileUtils.hostFingerprint(payload.getJSONObject("host")))) {
			throw new TransferException("HOST_CHANGED", "主机配置已改变，请重新连接。");
		}
		// If a non-cancelled session is stored under the host id, its description is returned
		// instead of opening another.
		ClientSession existing = sessions.get(host.getString("id"));
		if (existing != null && !existing.cancelled.get()) {
			return existing.toJson();
		}
		// Only non-cancelled sessions count toward the limit of six.
		if (!(countActiveSessions() < MAX_SESSIONS)) {
			throw new TransferException("SESSION_LIMIT", "本测试版最多同时打开 " + MAX_SESSIONS + " 个连接。");
		}
		// useSaved takes the secret from the vault, otherwise from the payload; a secret is
		// required unless the host uses interactive auth, and its kind must equal the host's auth
		// value.
		JSONObject secret = payload.optBoolean("useSaved") ? hostStore.findSshSecret(host) : payload.optJSONObject("secret");
		if (!(FileUtils.equalsSafe(host.getString("auth"), "interactive") || (secret != null && FileUtils.equalsSafe(secret.optString("kind"), host.getString("auth"))))) {
			throw new TransferException("CREDENTIAL_MISSING", "请输入或关联此主机的凭据。");
		}
		// Re-parsing from JSON text gives the session its own objects, separate from the store's
		// and the caller's.
		JSONObject hostCopy = new JSONObject(host.toString());
		secret = secret == null ? null : new JSONObject(secret.toString());
		String vaultBlob = null;
		// vaultBlob is prepared only when remember is set for a freshly supplied, non-interactive
		// credential; otherwise the session gets null.
		if (payload.optBoolean("remember") && !payload.optBoolean("useSaved") && !FileUtils.equalsSafe(host.getString("auth"), "interactive")) {
			vaultBlob = Check.presetOf(hostStore.store.loadStore(), host);
		}
		ClientSession session = new ClientSession(this, hostCopy, secret, vaultBlob);
		sessions.put(session.sessionId, session);
		return session.toJson();
	}

	public synchronized JSONObject connectAsync(JSONObject payload) throws TransferException {
		if (closed.get()) {
			throw new TransferException("ENGINE_CLOSED", "连接服务已关闭，此请求尚未执行。");
		}
		ClientSession session = findSession(payload);
		// Locking the session makes the phase check and the switch to connecting one step, so
		// concurrent calls start at most one background connect; later calls just return the
		// current state.
		synchronized (session) {
			if (!session.phase.equals("prepared")) {
				return session.toJson();
			}
			session.updateState("connecting", null, null);
			executor.execute(new BackgroundTask(this, session, payload, (byte) 4));
		}
		return session.toJson();
	}

	public void sendInput(JSONObject payload) throws IOException {
		ClientSession session = findSession(payload);
		session.ensureOpen();
		if (session.phase.equals("ready")) {
			String input = SyncUtils.getBoundedString(payload, "data", MAX_INPUT_CHARS);
			// Writes are serialized on the session, so concurrent inputs are not interleaved on
			// the shell stream.
			synchronized (session) {
				OutputStream output = session.shellChannel.getOutputStream();
				if (FileUtils.equalsSafe(payload.optString("type"), "input-bytes")) {
					ArrayList<Byte> bytes = new ArrayList<>(input.length());
					for (int index = 0; index < input.length(); ++index) {
						bytes.add((byte) input.charAt(index));
					}
					output.write(ByteArrays.toByteArray(bytes));
				} else {
					output.write(input.getBytes(Charsets.UTF_8));
				}
				output.flush();
			}
		} else {
			// Input sent before the session reaches the ready phase is not written but reported as
			// NOT_READY.
			ErrorReporter.fail("NOT_READY", "终端尚未就绪。");
		}
	}

	public void resizePty(JSONObject payload) throws JSONException {
		ClientSession session = findSession(payload);
		session.ensureOpen();
		ChannelShell shell = session.shellChannel;
		if (shell != null) {
			// Columns are clamped to 2..500 and rows to 1..300, so 1000 columns become 500; the
			// pixel size is passed as zero.
			shell.setPtySize(
				Bounds.clamp(payload.getInt("cols"), 2, 500),
				Bounds.clamp(payload.getInt("rows"), 1, 300),
				0, 0
			);
		}
	}

	public int countActiveSessions() {
		Collection<ClientSession> list = sessions.values();
		if (list.isEmpty()) {
			return 0;
		}
		int count = 0;
		for (ClientSession s : list) {
			// A count that wraps negative signals int overflow.
			if (!s.cancelled.get() && ++count < 0) {
				throw new ArithmeticException("Count overflow has happened.");
			}
		}
		return count;
	}

	public void closeSession(JSONObject payload) {
		findSession(payload).cancel("连接已关闭，重连不会自动执行原命令。");
	}

	public JSONArray listSessions() throws JSONException {
		final Iterable<ClientSession> iterable = sessions.values();
		final ArrayList<JSONObject> destination = new ArrayList<>(CollectionSizing.sizeOf(iterable));
		for (final ClientSession value : iterable) {
			// The host object is put as is, while describeSessions puts a re-parsed copy of it.
			destination.add(value.toJson()
				.put("host", value.hostConfig)
				.put("phase", value.phase)
				.put("message", value.message)
				.put("code", value.code));
		}
		return new JSONArray(destination);
	}

	public JSONArray describeSessions() {
		try {
			final Iterable<ClientSession> iterable = sessions.values();

			final ArrayList<JSONObject> destination = new ArrayList<>(CollectionSizing.sizeOf(iterable));
			for (final Object element : iterable) {
				ClientSession session = (ClientSession) element;

				JSONObject json = session.toJson()
					.put("host", new JSONObject(session.hostConfig.toString()))
					.put("phase", session.phase)
					.put("verifiedKey", session.acceptedFingerprint == null ? "" : session.acceptedFingerprint);

				destination.add(json);
			}
			return new JSONArray(destination);
		} catch (Throwable thrown) {
			// Any exception, including a checked JSONException, propagates unchanged without a
			// throws clause.
			throw sneakyThrow(thrown);
		}
	}


	public void stopAllSessions() {
		for (ClientSession s : sessions.values()) {
			s.cancel("系统结束了后台工作，请回到前台核实任务状态。");
		}
	}

	public void submitChallengeAnswer(JSONObject payload) throws JSONException, TransferException {
		ClientSession session = findSession(payload);
		// The session is resolved and the challenge id read before the lock is taken; answers are
		// required only when not cancelling.
		String challengeId = SyncUtils.getBoundedString(payload, "challengeId", SshSessionManager.MAX_SESSION_ID);
		boolean cancel = payload.optBoolean("cancel");
		JSONArray answers = cancel ? null : payload.getJSONArray("answers");
		synchronized (session.challengeLock) {
			if (session.cancelled.get()) {
				throw new TransferException("CANCELLED", "连接已取消。");
			}
			// The future is removed before it is completed under challengeLock, so each challenge
			// is answered at most once; a repeat answer gets AUTH_EXPIRED.
			CompletableFuture future = (CompletableFuture) session.pendingChallenges.remove(challengeId);
			if (future == null) {
				throw new TransferException("AUTH_EXPIRED", "确认已过期，请重新连接。");
			}
			if (cancel) {
				future.completeExceptionally(new TransferException("CANCELLED", "已取消。"));
			} else {
				future.complete(answers);
			}
		}
		// Cancelling a challenge also cancels the whole session, outside the lock.
		if (cancel) {
			session.cancel("连接已关闭，重连不会自动执行原命令。");
		}
	}

	public JSONObject executeCommand(JSONObject payload, ExecListener listener) throws IOException, InterruptedException, JSchException, TransferException {
		ClientSession session = findSession(payload);
		session.ensureOpen();
		String command = SyncUtils.getBoundedString(payload, "command", 16000);
		String operationId = SyncUtils.getBoundedString(payload, "operationId", SshSessionManager.MAX_SESSION_ID);
		// operationId must parse as a UUID, or UUID.fromString throws IllegalArgumentException;
		// the 36-character bound fits the UUID text form.
		UUID.fromString(operationId);
		SyncUtils.checkInput(!PathUtils.isBlank(command));
		ChannelExec execChannel = (ChannelExec) session.session.openChannel("exec");
		// Registering the channel lets cancelOperation find it; if the id is already in use, the
		// new channel is disconnected and TASK_BUSY is reported.
		if (session.operations.putIfAbsent(operationId, execChannel) == null) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ByteArrayOutputStream err = new ByteArrayOutputStream();
			try {
				execChannel.setCommand(command);
				execChannel.setInputStream(null);
				InputStream outStream = execChannel.getInputStream();
				InputStream errStream = execChannel.getErrStream();
				TaskWrapper task = new TaskWrapper(session, execChannel, (byte) 9);
				// A listener receives the prepared task to run itself; without one the task is
				// invoked here.
				if (listener != null) {
					listener.onPrepared(task);
				} else {
					task.invoke();
				}
				// The timeout defaults to 180000 ms and is clamped to 1 s..30 min, so timeoutMs
				// 500 becomes 1000.
				long deadline = System.currentTimeMillis() + Bounds.clamp(payload.optLong("timeoutMs", 180000L), 1000L, 1800000L);
				// Both streams are polled every 20 ms; if the session is cancelled, the loop ends
				// and EXEC_UNKNOWN is thrown.
				while (!session.cancelled.get()) {
					for (KeyValuePair source : ListUtil.asList(new KeyValuePair[]{
						new KeyValuePair(outStream, out),
						new KeyValuePair(errStream, err)
					})) {
						InputStream input = (InputStream) source.first;
						ByteArrayOutputStream sink = (ByteArrayOutputStream) source.second;
						while (input.available() > 0) {
							// Each read asks for no more than available() reports, capped at 8192
							// bytes.
							byte[] data = new byte[Math.min(input.available(), 8192)];
							int length = input.read(data);
							if (length < 0) {
								break;
							}
							// The cap counts stdout and stderr together: with 2,097,000 bytes
							// kept, a 200-byte chunk totals 2,097,200, above 2,097,152, and stops
							// observation.
							if (out.size() + err.size() + length > MAX_OBSERVATION_BYTES) {
								throw new TransferException("EXEC_LIMIT", "输出超过 2 MiB，已停止观察；远端结果请核实。");
							}
							sink.write(data, 0, length);
							KeyValuePair[] pairs = new KeyValuePair[3];
							pairs[0] = new KeyValuePair("operationId", operationId);
							// Each chunk is decoded on its own, so a multi-byte character split
							// across chunks shows as replacement characters in the event, while
							// the final result, decoded from the whole buffer, keeps it intact.
							pairs[1] = new KeyValuePair("data", new String(data, 0, length, Charsets.UTF_8));
							pairs[2] = new KeyValuePair("stderr", sink == err);
							session.emit("execution-data", pairs);
						}
					}
					// The result waits until the channel is closed and both streams are drained,
					// so trailing output is collected first.
					if (execChannel.isClosed() && outStream.available() == 0 && errStream.available() == 0) {
						int exitCode = execChannel.getExitStatus();
						// A negative exit status means none was received, which is reported as an
						// unknown outcome rather than a failure.
						if (exitCode < 0) {
							throw new TransferException("EXEC_UNKNOWN", "未收到退出码，远端命令结果待核实。");
						}
						return SyncUtils.buildJsonObject(new KeyValuePair[]{
							new KeyValuePair("stdout", out.toString("UTF-8")),
							new KeyValuePair("stderr", err.toString("UTF-8")),
							new KeyValuePair("exitCode", Integer.valueOf(exitCode))
						});
					}
					if (!execChannel.isConnected()) {
						throw new TransferException("EXEC_UNKNOWN", "执行通道已关闭，结果待核实。");
					}
					if (System.currentTimeMillis() > deadline) {
						throw new TransferException("EXEC_UNKNOWN", "观察超时，远端命令结果待核实；未自动重发。");
					}
					Thread.sleep(20L);
				}
				throw new TransferException("EXEC_UNKNOWN", "连接中断，命令结果待核实；未自动重发。");
			} finally {
				// The id is released only if it still maps to this channel, and the channel is
				// disconnected whatever the outcome.
				session.operations.remove(operationId, execChannel);
				execChannel.disconnect();
			}
		}
		execChannel.disconnect();
		ErrorReporter.fail("TASK_BUSY", "任务编号已在运行。");
		return null;
	}

	public void cancelOperation(JSONObject payload) {
		Channel channel = findSession(payload)
			.operations
			.get(SyncUtils.getBoundedString(payload, "operationId", SshSessionManager.MAX_SESSION_ID));
		// Unknown or finished operation ids are ignored; disconnecting ends executeCommand's
		// observation of that channel.
		if (channel != null) {
			channel.disconnect();
		}
	}

	public ClientSession findSession(JSONObject payload) {
		String sessionId = SyncUtils.getBoundedString(payload, "sessionId", SshSessionManager.MAX_SESSION_ID);
		ClientSession session = sessions.get(sessionId);
		// A stored session whose instanceId differs from the payload's is handled like a missing
		// one and reported as STALE_SESSION.
		boolean matches = (session != null && session.instanceId.equals(SyncUtils.getBoundedString(payload, "instanceId", SshSessionManager.MAX_SESSION_ID)));
		boolean valid = matches;
		if (valid) {
			return session;
		}
		ErrorReporter.fail("STALE_SESSION", "连接已改变，原操作未发送。");
		return null;
	}

	// Rethrows checked exceptions without declaring them.
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast to T is erased at runtime, so the original throwable propagates as is; the
		// RuntimeException return type only lets callers write throw.
		throw (T) thrown;
	}

	private static final int MAX_SESSIONS = 6;
	/**
	 * 2 MiB of combined exec stdout and stderr.
	 */
	private static final int MAX_OBSERVATION_BYTES = 2097152;
	private static final int MAX_INPUT_CHARS = 65536;
	private static final int MAX_SESSION_ID = 36;

}
