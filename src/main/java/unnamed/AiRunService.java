/*
 * Runs AI requests against one connected server or across all servers, and brokers the tool
 * operations those requests trigger. startAi registers a Run under a UUID runId, scoped either to
 * one server instance or to "global", and snapshots the sessions it may touch. Every later
 * operation calls findRun to revalidate that run, and targetRequest to aim the request at a
 * session from the snapshot. runChat streams one model reply over HTTP, registering its Call in
 * calls so cancelAi or cancelTest can abort it. Profile edits are refused while any run or call is
 * registered.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AiRunService {

    public final WorkbenchStore workbench;

    public final SshSessionManager sshManager;

    public final ToolHost toolHost;

    public final EventChannel events;

    public final SessionCloser sessionCloser;

    /**
     * Active runs keyed by runId. startAi adds them with putIfAbsent, and cleanupRun removes an
     * entry only while it still maps to the same Run object.
     */
    public final ConcurrentHashMap<String, Run> runs;

    /**
     * In-flight HTTP calls, keyed by run id or by "test:" plus the test id. runChat's putIfAbsent
     * keeps at most one call per key.
     */
    public final ConcurrentHashMap<String, Call> calls;

    /**
     * RunIds marked by cancelAi. startAi refuses any runId found here, even if cancelAi arrived
     * before the run was ever started.
     */
    public final Map<String, Boolean> cancelledRuns;

    /**
     * Test ids marked by cancelTest. runChat consumes a mark when it finds it, and clears it when
     * its call finishes.
     */
    public final Map<String, Boolean> testCancelled;

    /**
     * Shared by every runChat request.
     */
    public final HttpClient httpClient;

    public AiRunService(WorkbenchStore workbench, SshSessionManager sshManager, ToolHost toolHost, EventChannel events, SessionCloser sessionCloser) {
        this.workbench = workbench;
        this.sshManager = sshManager;
        this.toolHost = toolHost;
        this.events = events;
        this.sessionCloser = sessionCloser;
        this.runs = new ConcurrentHashMap<>();
        this.calls = new ConcurrentHashMap<>();
        // Wrapping both maps in synchronizedMap makes each single put, remove or lookup atomic
        // across threads.
        this.cancelledRuns = Collections.synchronizedMap(new CancelMap((byte) 0));
        this.testCancelled = Collections.synchronizedMap(new CancelMap((byte) 1));

        // Redirects are not followed; durations are given in seconds.
        ClientBuilder client = new ClientBuilder();
        client.followRedirects = false;
        client.followSslRedirects = false;
        client.connectTimeout = TimeUtil.durationMillis(20L);
        client.readTimeout = TimeUtil.durationMillis(90L);
        // This overall limit matches the 180-second deadline that runChat passes to
        // executeWithDeadline.
        client.callTimeout = TimeUtil.durationMillis(180L);
        this.httpClient = new HttpClient(client);
    }

    /**
     * Tears a run down in a fixed order. It unregisters the run and sets its cancelled flag,
     * cancels any HTTP call under the id, asks the SSH manager to cancel the operation on each
     * snapshot session, then closes every handle the run holds. With a null run, only the call
     * under operationId is cancelled.
     */
    public static final void cleanupRun(Run run, AiRunService service, String operationId) {
        if (run != null) {
            service.runs.remove(operationId, run);
            ((AtomicBoolean) run.targets.primary).set(true);
        }

        Call call = service.calls.remove(operationId);
        if (call != null) {
            call.cancel();
        }

        if (run != null) {
            ArrayList sessions = FileUtils.toList(run.targets.listSessionsJson());
            for (Object item : sessions) {
                JSONObject session = (JSONObject) item;
                try {
                    SshSessionManager client = service.sshManager;
                    // Tagging each session descriptor with operationId lets the manager find the
                    // operation that execute and runTool started under the same id.
                    JSONObject payload = session.put("operationId", operationId);
                    client.cancelOperation(payload);
                } catch (Throwable ignored) {
                }
            }
        }

        if (run != null) {
            // closeHandle swallows its own failures, so every handle in the registry gets a close
            // attempt.
            Iterator iterator = run.extras.handles().iterator();
            while (iterator.hasNext()) {
                service.closeHandle((SessionHandle) iterator.next());
            }
        }
    }

    public static JSONObject runAi(AiRunService service, JSONObject request) {
        // Non-test chat, which requires an active run.
        return service.runChat(request, false);
    }

    public static JSONObject getProfile(AiRunService service, JSONObject value) throws JSONException, TransferException {
        // Saves a profile through the non-test path, with the same busy check as resolveProfile.
        return service.resolveProfile(value, false);
    }

    /**
     * Acts as the checkpoint for every operation, and callers repeat it before and after long
     * steps. The run must exist, must not be flagged cancelled, and must match the message's
     * sessionId and instanceId (each read with a 36-character bound). The snapshot is then
     * compared with the current sessions. A global run calls closeAll on the session closer; a
     * server run requires its session to be open. Any failed check reports AI_CANCELLED and
     * returns null.
     */
    public final Run findRun(JSONObject message) {
        String runId = SyncUtils.getBoundedString(message, "runId", 36);
        Run run = runs.get(runId);
        if (run != null) {
            String sessionId = run.sessionId;
            SessionHub targets = run.targets;
            if (!((AtomicBoolean) targets.primary).get()
                    && sessionId.equals(SyncUtils.getBoundedString(message, "sessionId", 36))
                    && run.instanceId.equals(SyncUtils.getBoundedString(message, "instanceId", 36))) {
                targets.checkSessionsUnchanged(this.sshManager.describeSessions());
                if (sessionId.equals("global")) {
                    this.sessionCloser.closeAll();
                    return run;
                }
                this.sshManager.findSession(message).ensureOpen();
                return run;
            }
            // Reached when the run exists but is flagged or addressed with other ids. The message
            // differs from the case where no run exists at all.
            ErrorReporter.report("AI_CANCELLED", "AI 目标已失效，未继续操作。");
            return null;
        }
        ErrorReporter.report("AI_CANCELLED", "本轮 AI 已停止。");
        return null;
    }

    /**
     * Synchronized so the busy scan and putIfAbsent happen as one step; two concurrent starts
     * cannot both pass the scan. A blank profileId is passed as null. The returned
     * conversationToken is a fingerprint over the snapshot and the profile's credential token.
     */
    public final synchronized JSONObject startAi(JSONObject message) throws IOException, NoSuchAlgorithmException, JSONException, TransferException {
        String runId = SyncUtils.getBoundedString(message, "runId", 36);
        if (this.cancelledRuns.containsKey(runId)) {
            throw new TransferException("AI_CANCELLED", "本轮 AI 已停止。");
        }
        String profileId = message.optString("profileId");
        KeyValuePair selected = this.workbench.resolveAiProfile(StringSplitter.isBlank(profileId) ? null : profileId);
        JSONObject config = (JSONObject) selected.first;
        String credentialToken = (String) selected.second;
        if (FileUtils.equal(message.optString("sessionId"), "global")) {
            this.sessionCloser.closeAll();
            // A global run is accepted only when instanceId is also "global".
            SyncUtils.checkInput(FileUtils.equal(message.optString("instanceId"), "global"));
            String scopedRunId = SyncUtils.getBoundedString(message, "runId", 36);
            // UUID.fromString throws IllegalArgumentException for a runId that is not a UUID, so
            // malformed ids are rejected before anything is registered.
            UUID.fromString(scopedRunId);
            // Only one global run may exist. It blocks only other global runs, since server runs
            // carry their own instanceId.
            for (Run active : this.runs.values()) {
                if (active.instanceId.equals("global")) {
                    throw new TransferException("AI_BUSY", "全局 AI 正在处理请求。");
                }
            }
            // Global runs snapshot every session, and their reply also lists those sessions.
            SessionHub targets = new SessionHub(this.sshManager.describeSessions());
            Run run = new Run(scopedRunId, "global", "global", config, targets);
            if (this.runs.putIfAbsent(scopedRunId, run) != null) {
                throw new TransferException("AI_BUSY", "请求编号已存在。");
            }
            return SyncUtils.buildJsonObject(new KeyValuePair[] { new KeyValuePair("started", true), new KeyValuePair("config", HexFormat.copy(config)), new KeyValuePair("conversationToken", targets.computeFingerprint(credentialToken)), new KeyValuePair("sessions", targets.listSessionsJson()) });
        }

        ClientSession session = this.sshManager.findSession(message);
        session.ensureOpen();
        // A session that is open but not in phase "ready" cannot start a run.
        if (!session.phase.equals("ready")) {
            throw new TransferException("NOT_READY", "服务器未连接，未启动 AI。");
        }
        String scopedRunId = SyncUtils.getBoundedString(message, "runId", 36);
        UUID.fromString(scopedRunId);
        // One run per server instance. A global run does not block this check, because its
        // instanceId is "global".
        for (Run active : this.runs.values()) {
            if (active.instanceId.equals(session.instanceId)) {
                throw new TransferException("AI_BUSY", "此服务器已有 AI 请求，请等待或停止。");
            }
        }
        String sessionId = session.sessionId;
        String instanceId = session.instanceId;
        ArrayList allSessions = FileUtils.toList(this.sshManager.describeSessions());
        ArrayList matching = new ArrayList<>();
        // Keeps only the sessions sharing this instanceId. For example, if three sessions exist
        // and two belong to this server, the snapshot holds those two.
        for (Object item : allSessions) {
            if (FileUtils.equal(((JSONObject) item).optString("instanceId"), session.instanceId)) {
                matching.add(item);
            }
        }
        SessionHub targets = new SessionHub(new JSONArray(matching));
        Run run = new Run(scopedRunId, sessionId, instanceId, config, targets);
        if (this.runs.putIfAbsent(scopedRunId, run) != null) {
            throw new TransferException("AI_BUSY", "请求编号已存在。");
        }
        return SyncUtils.buildJsonObject(new KeyValuePair[] { new KeyValuePair("started", true), new KeyValuePair("config", HexFormat.copy(config)), new KeyValuePair("conversationToken", targets.computeFingerprint(credentialToken)) });
    }

    /**
     * The runId is marked before the lookup, so a cancel arriving before startAi still blocks that
     * id from starting later.
     */
    public final synchronized JSONObject cancelAi(JSONObject message) {
        String runId = SyncUtils.getBoundedString(message, "runId", 36);
        this.cancelledRuns.put(runId, true);
        Run run = this.runs.get(runId);
        if (run != null) {
            SessionHub targets = run.targets;
            ((AtomicBoolean) targets.primary).set(true);
            // Cleanup runs under the snapshot's lock. writeFile takes the same lock to check the
            // flag and take a handle, so those two steps cannot interleave with the handles being
            // closed.
            synchronized (targets) {
                cleanupRun(run, this, runId);
            }
        } else {
            // With no registered run, cleanupRun still cancels any call stored under this runId.
            cleanupRun(run, this, runId);
        }

        return SyncUtils.buildJsonObject(new KeyValuePair[] { new KeyValuePair("cancelled", true) });
    }

    public final JSONObject cancelTest(String id) {
        // If runChat has not registered its call yet, this mark is found by runChat's checks
        // before or after registration.
        this.testCancelled.put(id, true);
        Call call = this.calls.remove("test:".concat(id));
        if (call != null) {
            call.cancel();
        }

        return SyncUtils.buildJsonObject(new KeyValuePair[] { new KeyValuePair("cancelled", true) });
    }

    /**
     * Resolves the target session and gives putHandle the id with that session and instance. It
     * then removes the entry under the id while holding the registry's lock and closes it outside
     * the lock. An id with no entry still returns released.
     */
    public final JSONObject release(JSONObject request) throws JSONException, TransferException {
        Run run = findRun(request);
        JSONObject target = targetRequest(run, request);
        String id = SyncUtils.getBoundedString(request, "id", 36);
        HandleRegistry extras = run.extras;
        extras.putHandle(id, target.getString("sessionId"), target.getString("instanceId"));
        SessionHandle handle;
        synchronized (extras) {
            handle = extras.handlesById.remove(id);
        }
        if (handle != null) {
            closeHandle(handle);
        }

        return SyncUtils.buildJsonObject(new KeyValuePair[] { new KeyValuePair("released", true) });
    }

    /**
     * Best effort: failures are swallowed so cleanup loops can continue. The payload carries only
     * the handle id and instanceId.
     */
    public final void closeHandle(SessionHandle handle) {
        try {
            JSONObject payload = SyncUtils.buildJsonObject(new KeyValuePair[] { new KeyValuePair("id", handle.id), new KeyValuePair("instanceId", handle.instanceId) });
            toolHost.channel.closeInstance(payload);
        } catch (Throwable ignored) {
        }
    }

    public final synchronized JSONObject deleteProfile(String id) throws JSONException, TransferException {
        // Deleting is allowed only with no registered run and no in-flight call.
        if (this.runs.isEmpty() && this.calls.isEmpty()) {
            this.workbench.updateStore(new ConfigUpdate(id, (byte) 3));
            return listProfiles();
        } else {
            throw new TransferException("AI_BUSY", "请先完成或停止 AI 任务，再删除配置。");
        }
    }

    public final JSONObject execute(JSONObject message) throws IOException, InterruptedException, JSONException, TransferException, com.jcraft.jsch.JSchException {
        Run run = findRun(message);
        // Using the run id as operationId lets cleanupRun cancel this command through
        // cancelOperation.
        JSONObject target = targetRequest(run, message).put("operationId", run.id);
        SessionCallback callback = new SessionCallback(this, message, run, (byte) 2);
        return this.sshManager.executeCommand(target, callback);
    }

    public final JSONObject listHosts(JSONObject message, JSONArray hosts) throws JSONException {
        Run run = findRun(message);
        // Only global runs may list hosts. Each host is reduced to id, name, hostname, port and
        // username, and other fields are dropped. A host missing any of these makes getString or
        // getInt throw JSONException.
        if (run.sessionId.equals("global")) {
            ArrayList hostList = FileUtils.toList(hosts);
            ArrayList hostItems = new ArrayList<>(CollectionSizing.sizeOf(hostList));
            for (Object item : hostList) {
                JSONObject host = (JSONObject) item;
                hostItems.add(SyncUtils.buildJsonObject(new KeyValuePair[] { new KeyValuePair("id", host.getString("id")), new KeyValuePair("name", host.getString("name")), new KeyValuePair("hostname", host.getString("hostname")), new KeyValuePair("port", host.getInt("port")), new KeyValuePair("username", host.getString("username")) }));
            }

            return SyncUtils.buildJsonObject(new KeyValuePair[] { new KeyValuePair("hosts", new JSONArray(hostItems)), new KeyValuePair("sessions", run.targets.listSessionsJson()) });
        }
        ErrorReporter.report("AI_SCOPE", "请在全局管家查看所有服务器。");
        return null;
    }

    public final JSONObject runTool(ToolHost tool, JSONObject request) throws JSONException {
        Run run = findRun(request);
        JSONObject target = targetRequest(run, request).put("operationId", run.id);
        // The tool runs on a copy of the request aimed at the snapshot session. findRun is
        // repeated after it returns, so a run cancelled meanwhile is reported before the result is
        // handed back.
        JSONObject result = tool.invoke(target, new SessionCallback(this, request, run, (byte) 1));
        findRun(request);
        return result;
    }

    public final JSONObject runChat(JSONObject request, boolean test) {
        try {
            // Test mode has no run and reads the saved profiles instead. In normal mode saved
            // stays null, and the config comes from the run that startAi created.
            Run run = test ? null : findRun(request);
            JSONObject saved = test ? JsonMerger.normalizeProfiles(this.workbench.loadStore()) : null;
            String profileId = request.optString("profileId");
            if (StringSplitter.isBlank(profileId)) {
                profileId = null;
            }

            JSONObject config;
            if (run == null || (config = run.config) == null) {
                if (!request.has("config")) {
                    // An explicit profileId wins; otherwise the store's selectedId is used. The
                    // first profile whose id matches is taken.
                    String selectedId = profileId == null ? saved.optString("selectedId") : profileId;
                    ArrayList profiles = JsonKeys.objectList("profiles", saved);
                    config = null;
                    for (Object candidate : profiles) {
                        if (FileUtils.equal(((JSONObject) candidate).optString("id"), selectedId)) {
                            config = (JSONObject) candidate;
                            break;
                        }
                    }
                    // A named profile that is missing gets its own error, separate from the case
                    // where nothing is selected.
                    if (profileId != null && config == null) {
                        ErrorReporter.report("AI_PROFILE_MISSING", "这套 AI 配置已不存在，请重新选择。");
                        return null;
                    }
                    if (config == null) {
                        ErrorReporter.report("AI_CONFIG", "请先选择 AI 配置。");
                        return null;
                    }
                } else {
                    config = JsonMerger.mergeProfile(profileId, saved, request.getJSONObject("config"));
                }
            }

            String testId;
            if (test) {
                String requestTestId = request.optString("testId");
                // Without a testId, the profile's id is used as the test id. Either way it must
                // parse as a UUID.
                testId = StringSplitter.isBlank(requestTestId) ? config.optString("id") : requestTestId;
            } else {
                testId = "";
            }

            if (test) {
                UUID.fromString(testId);
                // remove both checks and consumes a cancellation that arrived before this test
                // started.
                if (FileUtils.equal(this.testCancelled.remove(testId), Boolean.TRUE)) {
                    ErrorReporter.report("AI_CANCELLED", "已停止验证。");
                    return null;
                }
            }

            String protocol = config.getString("protocol");
            String path;
            if (FileUtils.equal(protocol, "responses")) {
                path = "/responses";
            } else if (FileUtils.equal(protocol, "anthropic")) {
                path = "/messages";
            } else {
                path = "/chat/completions";
            }
            String base = StringSplitter.stripTrailing(config.getString("baseUrl"), '/');
            String endpoint = PathChecks.endsWith(base, path) ? base : base.concat(path);

            JSONObject body;
            // The test request is a minimal streamed prompt. max_tokens is added only for
            // "anthropic".
            if (test) {
                body = SyncUtils.buildJsonObject(new KeyValuePair[] { new KeyValuePair("model", config.getString("model")), new KeyValuePair("stream", true) });
                if (FileUtils.equal(protocol, "responses")) {
                    body.put("input", "Reply OK");
                    body.put("store", false);
                } else {
                    body.put("messages", new JSONArray().put(SyncUtils.buildJsonObject(new KeyValuePair[] { new KeyValuePair("role", "user"), new KeyValuePair("content", "Reply OK") })));
                }
                if (FileUtils.equal(protocol, "anthropic")) {
                    body.put("max_tokens", 1024);
                }
            } else {
                // The caller's body is edited in place. model and stream are always overwritten
                // from the config, so the request cannot pick another model or turn streaming off.
                body = request.getJSONObject("body");
                body.put("model", config.getString("model"));
                body.put("stream", true);
                if (FileUtils.equal(protocol, "responses")) {
                    body.put("store", false);
                }
            }

            // Counted in characters of the serialized JSON: 2097152 is 2 × 1048576.
            if (body.toString().length() > 2097152) {
                ErrorReporter.report("AI_LIMIT", "对话过长，请清理后重试。");
                return null;
            }

            // "auto" resolves to header x-api-key for "anthropic", to api-key when the base host
            // ends with one of the two listed suffixes, and otherwise to bearer. Any explicit
            // value other than "bearer" is used directly as the header name.
            String authentication = config.optString("authentication", "auto");
            if (FileUtils.equal(authentication, "auto")) {
                if (FileUtils.equal(protocol, "anthropic")) {
                    authentication = "x-api-key";
                } else {
                    String host = new URI(base).getHost();
                    if (host.endsWith(".openai.azure.com") || new URI(base).getHost().endsWith(".services.ai.azure.com")) {
                        authentication = "api-key";
                    } else {
                        authentication = "bearer";
                    }
                }
            }

            RequestBuilder builder = new RequestBuilder();
            builder.url(endpoint);
            if (FileUtils.equal(authentication, "bearer")) {
                builder.header("Authorization", "Bearer " + config.getString("apiKey"));
            } else {
                builder.header(authentication, config.getString("apiKey"));
            }

            if (FileUtils.equal(protocol, "anthropic")) {
                builder.header("anthropic-version", "2023-06-01");
            }

            builder.method("POST", DownloadResumeUtils.createStringBody(body.toString(), ParseUtils.parseContentType("application/json")));
            Call call = new Call(this.httpClient, new WebBridge(builder));
            // This key matches the one cancelAi and cancelTest look up.
            String runKey = run != null ? run.id : StringConcat.concat("test:", testId);

            // A second chat for the same run or test id, while one is still in flight, is refused
            // rather than queued.
            if (this.calls.putIfAbsent(runKey, call) != null) {
                ErrorReporter.report("AI_BUSY", "这套 AI 配置正在验证或请求中。");
                return null;
            }

            try {
                try {
                    // Covers a cancelTest that ran after the earlier removal check but before the
                    // call was registered. That cancelTest found no call to cancel, so the call is
                    // cancelled here.
                    if (test && this.testCancelled.containsKey(testId)) {
                        call.cancel();
                    }

                    if (run != null) {
                        findRun(request);
                    }

                    // Three minute overall deadline for the request.
                    Response response = DownloadResumeUtils.executeWithDeadline(call, System.nanoTime() + 180000000000L);
                    JSONObject result;
                    try {
                        // Only 400, 413 and 422 bodies are inspected. A match on any
                        // context-length phrase becomes AI_CONTEXT_LIMIT instead of the generic
                        // HTTP error. The charset comes from Content-Type, with UTF-8 as the
                        // fallback.
                        if (!response.successful && ListUtil.asList(new Integer[] { 400, 413, 422 }).contains(response.code)) {
                            ResponseBody errorBody = response.peekBody();
                            Buffer source = errorBody.source;
                            MediaType contentType = errorBody.contentType;
                            Charset charset;
                            if (contentType == null || (charset = MediaType.charset(contentType)) == null) {
                                charset = Charsets.UTF_8;
                            }
                            String snippet = source.readString(source.size, TimeUtil.selectCharset(source, charset));
                            Pattern contextLimit = Pattern.compile("context_length_exceeded|maximum context length|context window|prompt is too long|input.*exceed.*token", 66);
                            if (contextLimit.matcher(snippet).find()) {
                                throw new TransferException("AI_CONTEXT_LIMIT", "该模型的上下文容量不足，请清空对话或缩小本次任务后继续。已执行的操作不会重放。");
                            }
                        }

                        boolean success = response.successful;
                        int code = response.code;
                        String reason;
                        // Maps the status to a reason and appends the code. For example, 429 gives
                        // the quota/rate reason followed by "(HTTP 429)". The message is built on
                        // every response but thrown only when the response is not successful.
                        if (code == 400) {
                            reason = "接口拒绝请求，请核对协议、模型及工具调用支持";
                        } else if (code == 401 || code == 403) {
                            reason = "密钥或模型访问权限无效";
                        } else if (code == 404) {
                            reason = "接口路径或模型不存在";
                        } else if (code == 413 || code == 422) {
                            reason = "接口拒绝请求，请核对协议、模型及工具调用支持";
                        } else if (code == 429) {
                            reason = "额度不足或请求频率受限";
                        } else {
                            reason = "接口暂不可用";
                        }
                        String errorReason = reason + "（HTTP " + response.code + "）。未自动重试。";
                        if (!success) {
                            throw new TransferException("AI_HTTP", errorReason);
                        }

                        ResponseStream stream = response.body.source();
                        ByteArrayOutputStream captured = new ByteArrayOutputStream();
                        byte[] transferBuffer = new byte[8192];
                        String contentTypeHeader = response.headers.get("Content-Type");
                        // Only bodies whose Content-Type starts with text/event-stream get the 16
                        // MiB allowance and are parsed while they arrive.
                        boolean eventStream = StringSplitter.startsWith(contentTypeHeader == null ? "" : contentTypeHeader, "text/event-stream", false);
                        ActionTask action = new ActionTask(run, request, this, runKey, (byte) 1);
                        CallDispatcher dispatcher = new CallDispatcher(protocol, action);

                        while (true) {
                            if (run != null) {
                                // Rechecking the run before each read lets a cancel stop the
                                // transfer between 8 KiB chunks.
                                findRun(request);
                            }

                            int transferredSize = stream.read(transferBuffer);
                            if (transferredSize < 0) {
                                break;
                            }

                            // Event streams may carry up to 16 MiB, other responses up to 2 MiB.
                            if (captured.size() + transferredSize > (eventStream ? 16 : 2) * 1048576) {
                                throw new TransferException("AI_LIMIT", "AI 响应传输超过容量上限，已停止，未执行任何新工具。");
                            }

                            captured.write(transferBuffer, 0, transferredSize);
                            if (eventStream) {
                                dispatcher.parseStream(transferBuffer, transferredSize);
                            }
                        }

                        if (run != null) {
                            findRun(request);
                        }

                        // A cancelled call is reported as cancelled even if the stream ended
                        // without error.
                        if (call.canceled) {
                            throw new TransferException("AI_CANCELLED", "已停止本轮 AI。");
                        }

                        // newDecoder reports malformed input by throwing CharacterCodingException,
                        // so invalid UTF-8 ends in the generic handler below rather than producing
                        // replacement characters.
                        String responseBody = Charsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(captured.toByteArray())).toString();
                        result = SyncUtils.buildJsonObject(new KeyValuePair[] { new KeyValuePair("responseBody", responseBody), new KeyValuePair("eventStream", eventStream) });
                    } catch (Throwable failure) {
                        // On any failure the response is closed with the failure attached before
                        // it is rethrown. The normal path closes it after the loop.
                        FileUtils.closeFinally(response, failure);
                        throw failure;
                    }
                    response.close();
                    return result;
                } catch (TransferException e) {
                    // TransferExceptions pass through untouched, so limit, HTTP and context errors
                    // keep their own codes.
                    throw e;
                } catch (Exception e) {
                    // Any non-TransferException failure counts as cancellation if the run's flag is set
                    // or the call was cancelled. Otherwise it is reported as a network failure,
                    // and nothing is retried.
                    if ((run == null || !((AtomicBoolean) run.targets.primary).get()) && !call.canceled) {
                        throw new TransferException("AI_NETWORK", "AI 连接中断或超时，未自动重试，未执行新工具。");
                    }
                    throw new TransferException("AI_CANCELLED", "已停止本轮 AI。");
                }
            } finally {
                // The two-argument remove drops only this call, never one registered under the
                // same key by another request. The test mark is cleared so a later test with the
                // same id starts clean.
                this.calls.remove(runKey, call);
                if (test) {
                    this.testCancelled.remove(testId);
                }
            }
        } catch (Throwable undeclared) {
            // Lets checked exceptions such as URISyntaxException escape runChat unchanged, even
            // though it declares none.
            throw sneakyThrow(undeclared);
        }
    }

    /**
     * Reads a file for AI editing and keeps a handle to it in the run. The cancelled check and
     * taking the previous handle happen under the snapshot lock shared with cancelAi. The previous
     * handle is closed outside that lock.
     */
    public final JSONObject writeFile(JSONObject request) throws IOException, NoSuchAlgorithmException, JSONException, TransferException, com.jcraft.jsch.JSchException {
        Run run = findRun(request);
        JSONObject target = targetRequest(run, request);
        SessionHub lock = run.targets;

        SessionHandle oldHandle;
        synchronized (lock) {
            if (((AtomicBoolean) lock.primary).get()) {
                throw new TransferException("AI_CANCELLED", "本轮 AI 已停止。");
            }

            oldHandle = run.extras.pollHandle();
        }

        if (oldHandle != null) {
            closeHandle(oldHandle);
        }

        ToolHost tools = this.toolHost;
        SessionHub progress = new SessionHub(run.id, new OperationTask(run, this, (byte) 1), new ProgressCallbacks(run, (byte) 3), (byte) 7);
        DispatchHolder channel = tools.channel;
        JSONObject result = (JSONObject) channel.runSftpTask(target, progress, new ChannelTask(channel, target, progress));
        SessionHandle newHandle = new SessionHandle(Objects.requireNonNull(result.getString("id")), Objects.requireNonNull(target.getString("sessionId")), Objects.requireNonNull(target.getString("instanceId")), Objects.requireNonNull(result.getString("path")));

        try {
            boolean success = true;
            // Accepts the file only if its text is at most 60000 characters and the whole result
            // is at most 90000 UTF-8 bytes. Example: 50000 CJK characters take 150000 bytes at
            // three bytes each, so they are rejected.
            if (result.getString("text").length() <= 60000) {
                if (result.toString().getBytes(Charsets.UTF_8).length > 90000) {
                    success = false;
                }
            } else {
                success = false;
            }

            if (!success) {
                throw new TransferException("AI_FILE_LIMIT", "文本超过 AI 编辑范围，请使用文件编辑器。");
            }
            findRun(request);
            DocumentRef previous = new DocumentRef();
            // The new handle is stored only while runIfNotCancelled allows it, and under the
            // registry lock. Any handle previously stored under the same id is closed afterwards.
            run.targets.runIfNotCancelled(() -> {
                synchronized (run.extras) {
                    previous.value = run.extras.handlesById.put(newHandle.id, newHandle);
                }
                return Unit.INSTANCE;
            });
            SessionHandle replaced = (SessionHandle) previous.value;
            if (replaced != null) {
                closeHandle(replaced);
            }

            findRun(request);
            return result;
        } catch (Exception e) {
            // On any failure the new handle is unregistered and closed, so a rejected or cancelled
            // read leaves nothing open, and the error is rethrown.
            HandleRegistry extras = run.extras;
            String id = newHandle.id;
            synchronized (extras) {
                extras.handlesById.remove(id);
            }
            closeHandle(newHandle);
            throw e;
        }
    }

    public final JSONObject listProfiles() throws JSONException {
        JSONObject store = JsonMerger.normalizeProfiles(this.workbench.loadStore());
        ArrayList profiles = JsonKeys.objectList("profiles", store);
        ArrayList safeProfiles = new ArrayList<>(CollectionSizing.sizeOf(profiles));
        for (Object item : profiles) {
            JSONObject profile = (JSONObject) item;
            // Each profile is copied with HexFormat.copy, and id and name are then put back from
            // the stored profile onto the copy.
            safeProfiles.add(HexFormat.copy(profile).put("id", profile.getString("id")).put("name", profile.getString("name")));
        }

        return SyncUtils.buildJsonObject(new KeyValuePair[] { new KeyValuePair("profiles", new JSONArray(safeProfiles)), new KeyValuePair("selectedId", store.opt("selectedId")), new KeyValuePair("supported", true) });
    }

    public final JSONObject fetchUrl(JSONObject message) throws IOException, URISyntaxException, TransferException {
        ConcurrentHashMap<String, Call> tracked = this.calls;
        Run run = findRun(message);
        String key = run.id;
        JSONObject result;

        try {
            // The URL is limited to 2048 characters, and the run is rechecked after the fetch.
            result = UrlFetcher.fetch(SyncUtils.getBoundedString(message, "url", 2048), new SessionCallback(this, message, run, (byte) 0));
            findRun(message);
        } finally {
            // The run's key is removed from calls whether or not the fetch succeeds.
            tracked.remove(key);
        }

        return result;
    }

    /**
     * Refused while any run or call is registered. AiProfileSaver writes the store and reports the
     * chosen id through selectedId, which starts as "".
     */
    public final synchronized JSONObject resolveProfile(JSONObject value, boolean test) throws JSONException, TransferException {
        if (!(this.runs.isEmpty() && this.calls.isEmpty())) {
            throw new TransferException("AI_BUSY", "请先完成或停止 AI 任务，再修改配置。");
        }
        DocumentRef selectedId = new DocumentRef();
        selectedId.value = "";
        this.workbench.updateStore(new AiProfileSaver(test, value, selectedId));
        // Test mode returns a copy of the stored profile. Otherwise the entry is taken from
        // listProfiles, and NoSuchElementException is thrown if no id matches.
        if (test) {
            String id = (String) selectedId.value;
            return HexFormat.copy(JsonMerger.findProfile(id, JsonMerger.normalizeProfiles(this.workbench.loadStore())));
        }

        JSONArray profiles = listProfiles().getJSONArray("profiles");
        for (Object element : FileUtils.toList(profiles)) {
            if (FileUtils.equal(((JSONObject) element).optString("id"), selectedId.value)) {
                return (JSONObject) element;
            }
        }
        throw new NoSuchElementException("Collection contains no element matching the predicate.");
    }

    public final JSONObject edit(JSONObject request) throws IOException, NoSuchAlgorithmException, JSONException, TransferException, com.jcraft.jsch.JSchException {
        Run run = findRun(request);
        JSONObject target = targetRequest(run, request);
        // Reparsing from text gives an independent copy, so the request's own change object is not
        // modified when backup is forced on.
        JSONObject change = new JSONObject(request.getJSONObject("change").toString());
        String changeId = SyncUtils.getBoundedString(change, "id", 36);
        run.extras.putHandle(changeId, target.getString("sessionId"), target.getString("instanceId"));
        change.put("backup", true);
        target.put("change", change);
        SessionHub progress = new SessionHub(run.id, new OperationTask(run, this, (byte) 1), new ProgressCallbacks(run, (byte) 3), (byte) 7);
        ToolHost tools = this.toolHost;
        DispatchHolder channel = tools.channel;
        JSONObject result = (JSONObject) channel.runSftpTask(target, progress, new ChannelTask(target, channel, progress));

        try {
            // Once the save has been sent it may already have happened. A run that fails the
            // recheck is therefore reported as EDITOR_UNKNOWN rather than as cancelled, and the
            // save is not retried.
            findRun(request);
        } catch (Exception e) {
            ErrorReporter.report("EDITOR_UNKNOWN", "保存已派发但运行状态已变化，请核实目标和备份；不会自动重试。");
            return null;
        }

        return SyncUtils.buildJsonObject(new KeyValuePair[] { new KeyValuePair("saved", true), new KeyValuePair("path", result.getString("path")), new KeyValuePair("hash", result.getString("hash")), new KeyValuePair("backupPath", result.optString("backupPath")), new KeyValuePair("cleanupWarning", result.optString("cleanupWarning")) });
    }

    public final synchronized JSONObject updateProfile(String id) throws JSONException {
        // Applies the update to the store and returns the list as listProfiles builds it.
        this.workbench.updateStore(new ConfigUpdate(id, (byte) 2));
        return listProfiles();
    }

    /**
     * Global runs choose the target through targetSessionId and targetInstanceId; server runs use
     * the request's own sessionId and instanceId. The entry comes from the run's snapshot and its
     * session must be open. The result is a copy of the request with both ids overwritten from
     * that entry, and the original is left unchanged.
     */
    public final JSONObject targetRequest(Run run, JSONObject request) throws JSONException {
        boolean global = run.sessionId.equals("global");
        SessionHub targets = run.targets;
        JSONObject target;
        if (global) {
            target = targets.getSessionJson(SyncUtils.getBoundedString(request, "targetSessionId", 36), SyncUtils.getBoundedString(request, "targetInstanceId", 36));
        } else {
            target = targets.getSessionJson(SyncUtils.getBoundedString(request, "sessionId", 36), SyncUtils.getBoundedString(request, "instanceId", 36));
        }
        this.sshManager.findSession(target).ensureOpen();
        return new JSONObject(request.toString()).put("sessionId", target.getString("sessionId")).put("instanceId", target.getString("instanceId"));
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
