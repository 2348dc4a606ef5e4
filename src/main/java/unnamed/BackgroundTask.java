/*
 * Runs one of five background jobs chosen by kind, casting target, firstArg and secondArg in run
 * to the types that job expects. Kind 0 starts emoji font metadata loading on a given thread pool,
 * kind 1 opens a URI string with a VIEW intent, kind 2 starts a prepared intent, kind 3 loads a
 * URL into a web view, and every other kind runs an SSH shell session through JSch. The two
 * activity jobs report their outcome through a CompletableFuture. The SSH job connects, opens a
 * PTY shell, may save credentials, then streams output as sequenced base64 events under flow
 * control until end of stream or cancellation.
 */
package unnamed;

import android.content.Intent;
import android.net.Uri;
import android.util.Base64;
import android.util.Log;

import app.sydator.android.RustWebView;
import app.sydator.mobile.engine.MobileEnginePlugin;

import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelShell;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeoutException;

import org.json.JSONArray;
import org.json.JSONObject;

public final class BackgroundTask implements Runnable
{
    /**
     * Selects the branch in run; any value outside 0 to 3 selects the SSH session, so target,
     * firstArg and secondArg must have the types that branch casts them to, or run fails with
     * ClassCastException.
     */
    public final byte kind;
    public final Object target;
    public final Object firstArg;
    public final Object secondArg;

    /**
     * Takes kind as the last parameter, unlike the field order; o and o2 become firstArg and
     * secondArg.
     */
    public BackgroundTask(final Object target, final Object o, final Object o2, final byte b) {
        this.kind = b;
        this.target = target;
        this.firstArg = o;
        this.secondArg = o2;
    }

    /**
     * Kind 2: completes the future with TRUE once startActivity returns and with FALSE if it
     * throws any Exception, so a waiting caller gets an answer in both cases.
     */
    private final void launchIntent() {
        final AppUpdater appUpdater = (AppUpdater)this.target;
        final Intent intent = (Intent)this.firstArg;
        final CompletableFuture<Boolean> completable = (CompletableFuture<Boolean>)this.secondArg;
        try {
            appUpdater.activity.startActivity(intent);
            completable.complete(Boolean.TRUE);
        }
        catch (final Exception ex) {
            completable.complete(Boolean.FALSE);
        }
    }

    /**
     * Kind 3: loads the URL string held in firstArg into the web view, passing the string map held
     * in secondArg along with it.
     */
    private final void loadWebUrl() {
        final RustWebView rustWebView = (RustWebView)this.target;
        final String s = (String)this.firstArg;
        final Map<String, String> map = (Map<String, String>)this.secondArg;
        final int classInit = RustWebView.classInit;
        rustWebView.loadUrl(s, map);
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                final EmojiFontLoader loaderTask = (EmojiFontLoader)this.target;
                final AppUtils appUtils = (AppUtils)this.firstArg;
                final ThreadPoolExecutor threadPoolExecutor = (ThreadPoolExecutor)this.secondArg;
                try {
                    // A null config means no font provider was found; it is turned into an
                    // exception so it reaches the same catch as every other setup failure.
                    final FontConfig config = Check.createFontConfig(loaderTask.context);
                    if (config == null) {
                        throw new RuntimeException("EmojiCompat font provider not available on this device.");
                    }
                    final FontMetadataLoader metadataLoader = config.metadataLoader;
                    // The pool is assigned to the loader under the loader's lock and before load
                    // is called on the next step.
                    synchronized (metadataLoader.lock) {
                        metadataLoader.executor = threadPoolExecutor;
                    }
                    config.metadataLoader.load(new LoaderCallback(appUtils, threadPoolExecutor));
                }
                catch (final Throwable t) {
                    // On any setup failure the error goes to appUtils and the pool is shut down;
                    // on success the pool is left running for the callback.
                    appUtils.onError(t);
                    threadPoolExecutor.shutdown();
                }
                return;
            }
            case 3: {
                this.loadWebUrl();
                return;
            }
            case 2: {
                this.launchIntent();
                return;
            }
            case 1: {
                final MobileEnginePlugin mobileEnginePlugin = (MobileEnginePlugin)this.target;
                final String s = (String)this.firstArg;
                final CompletableFuture<Boolean> completable = (CompletableFuture<Boolean>)this.secondArg;
                try {
                    // Uri.parse does not validate the string; a failure to start the activity,
                    // such as no handler for the URI, completes the future with FALSE.
                    mobileEnginePlugin.activity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(s)));
                    completable.complete(Boolean.TRUE);
                }
                catch (final Exception ex) {
                    completable.complete(Boolean.FALSE);
                }
                return;
            }
            default: {
                final SshSessionManager sshSessionManager = (SshSessionManager)this.target;
                final ClientSession clientSession = (ClientSession)this.firstArg;
                final JSONObject jsonObject = (JSONObject)this.secondArg;
                // Columns default to 80 when the request has no cols and go to Bounds.clamp with 2
                // and 500 as its limits; rows default to 24 with limits 1 and 300.
                final int cols = Bounds.clamp(jsonObject.optInt("cols", 80), 2, 500);
                final int rows = Bounds.clamp(jsonObject.optInt("rows", 24), 1, 300);
                try {
                    // Checked before any network work, so a cancelled session or a closed manager
                    // fails at once with code CANCELLED instead of opening a connection.
                    if (sshSessionManager.closed.get() || clientSession.cancelled.get()) {
                        throw new TransferException("CANCELLED", "\u8fde\u63a5\u5df2\u53d6\u6d88\u3002");
                    }
                    final JSch jsch = new JSch();
                    final JSONObject credentials = clientSession.credentials;
                    // Only key credentials load an identity: the base64 private key is decoded
                    // with default flags and handed to JSch with the optional passphrase; a
                    // missing privateKey makes getString throw, which lands in the catch below.
                    if (Check.areEqual(credentials != null ? credentials.optString("kind") : null, "key")) {
                        final String privateKey = credentials.getString("privateKey");
                        final byte[] decode = Base64.decode(privateKey, 0);
                        try {
                            final String identityName = clientSession.identityName;
                            final String passphrase = credentials.optString("passphrase");
                            AppUtils.loadPrivateKey(jsch, identityName, decode, passphrase);
                        }
                        finally {
                            // wipe the decoded key material
                            Arrays.fill(decode, 0, decode.length, (byte)0);
                        }
                    }
                    // The host key id is the JSON array of the lowercased hostname and the port,
                    // so host Example.org on port 22 gives ["example.org",22]; Locale.ROOT keeps
                    // the lowercasing independent of the device language.
                    final Object[] hostKeyParts = new Object[2];
                    final String hostname = clientSession.hostConfig.getString("hostname");
                    hostKeyParts[0] = hostname.toLowerCase(Locale.ROOT);
                    hostKeyParts[1] = clientSession.hostConfig.getInt("port");
                    final List hostKeyList = ListUtil.listOf(hostKeyParts);
                    final String hostKeyId = new JSONArray(hostKeyList).toString();
                    jsch.setHostKeyRepository(new SessionHub(sshSessionManager, hostKeyId, clientSession, (byte)13));
                    final Session session = jsch.getSession(clientSession.hostConfig.getString("username"), clientSession.hostConfig.getString("hostname"), clientSession.hostConfig.getInt("port"));
                    // Stored before connect so the session is reachable through clientSession
                    // while connect blocks.
                    clientSession.session = session;
                    session.setSocketFactory(new CheckThrottle(clientSession));
                    // With StrictHostKeyChecking set to yes, JSch refuses a host key the
                    // repository above does not accept instead of adding it, which surfaces as the
                    // reject HostKey message mapped further down.
                    session.setConfig("StrictHostKeyChecking", "yes");
                    // Maps the stored auth mode to JSch's method order: key tries publickey then
                    // keyboard-interactive, interactive tries keyboard-interactive only, and any
                    // other value tries password then keyboard-interactive.
                    final String auth = clientSession.hostConfig.getString("auth");
                    String preferredAuth;
                    if (Check.areEqual(auth, "key")) {
                        preferredAuth = "publickey,keyboard-interactive";
                    }
                    else if (Check.areEqual(auth, "interactive")) {
                        preferredAuth = "keyboard-interactive";
                    }
                    else {
                        preferredAuth = "password,keyboard-interactive";
                    }
                    session.setConfig("PreferredAuthentications", preferredAuth);
                    final JSONObject settings = sshSessionManager.hostStore.store.loadStore();
                    // Keep-alive seconds come from the stored preferences, default 15, passed to
                    // Bounds.clamp with limits 10 and 60 and multiplied by 1000 because JSch takes
                    // milliseconds, so 15 gives 15000; with a count max of 2 JSch drops the link
                    // after two keep-alives go unanswered.
                    session.setServerAliveInterval(Bounds.clamp(settings.getJSONObject("preferences").optInt("keepAliveSeconds", 15), 10, 60) * 1000);
                    session.setServerAliveCountMax(2);
                    final JSONObject authData = clientSession.credentials;
                    if (authData != null) {
                        // org.json's optString gives an empty string for a missing password, so an
                        // empty or missing password is never set on the session.
                        String password = authData.optString("password");
                        if (password != null) {
                            if (password.length() <= 0) {
                                password = null;
                            }
                            if (password != null) {
                                session.setPassword(password);
                            }
                        }
                    }
                    // Installed as JSch's UserInfo, which JSch consults during connect for prompts
                    // such as passwords and keyboard-interactive questions.
                    session.setUserInfo(new AuthUserInfo(clientSession));
                    clientSession.updateState("authenticating", null, null);
                    // Blocks for up to 300000 ms, five minutes, covering the TCP connect, key
                    // exchange and authentication.
                    session.connect(300000);
                    clientSession.ensureOpen();
                    clientSession.updateState("opening", null, null);
                    final Channel channel = session.openChannel("shell");
                    final ChannelShell shell = (ChannelShell)channel;
                    clientSession.shellChannel = shell;
                    // PTY type and size must be set before connect because JSch sends the terminal
                    // request while the channel connects; the pixel sizes are left at 0.
                    shell.setPtyType("xterm-256color", cols, rows, 0, 0);
                    // The stream is taken before connect so output the shell sends right after
                    // opening is captured.
                    final InputStream inputStream = shell.getInputStream();
                    shell.connect(15000);
                    clientSession.ensureOpen();
                    final String saveId = clientSession.credentialSaveId;
                    // Credentials are saved only when a save id was given and only after
                    // authentication and the shell both succeeded; a failed save never fails the
                    // connection, and a failed observer refresh is ignored.
                    if (saveId != null) {
                        try {
                            sshSessionManager.hostStore.store.updateStore(new ActionTask(new TaskWrapper(clientSession, sshSessionManager, (byte)10), clientSession.hostConfig, clientSession.credentials, saveId, (byte)4));
                            try {
                                sshSessionManager.observer.refresh();
                            }
                            catch (final Throwable ignored) {}
                        }
                        catch (final Exception saveError) {
                            if (!clientSession.cancelled.get()) {
                                final EventChannel eventSink = sshSessionManager.eventSink;
                                final KeyValuePair typeEntry = new KeyValuePair("type", "notice");
                                String notice;
                                // A CREDENTIAL_CHANGED TransferException shows its own message,
                                // while any other save error shows a fixed notice; nothing is
                                // posted if the session was cancelled.
                                if (saveError instanceof TransferException && ((TransferException)saveError).code.equals("CREDENTIAL_CHANGED")) {
                                    notice = saveError.getMessage();
                                }
                                else {
                                    notice = "\u8fde\u63a5\u5df2\u5efa\u7acb\uff0c\u4f46\u672c\u6b21\u51ed\u636e\u672a\u80fd\u52a0\u5bc6\u4fdd\u5b58\uff1b\u539f\u51ed\u636e\u5df2\u4fdd\u7559\uff0c\u53ef\u5728\u670d\u52a1\u5668\u8be6\u60c5\u91cd\u65b0\u4fdd\u5b58\u3002";
                                }
                                eventSink.post(SyncUtils.buildJsonObject(typeEntry, new KeyValuePair("message", notice)));
                            }
                        }
                    }
                    clientSession.ensureOpen();
                    clientSession.updateState("ready", null, null);
                    // Output is read in chunks of up to 8192 bytes until cancellation or end of
                    // stream.
                    final byte[] buffer = new byte[8192];
                    while (!clientSession.cancelled.get()) {
                        // back-pressure: wait while too much output is still unacknowledged
                        synchronized (clientSession.flowLock) {
                            // Pauses while 262144 bytes (256 KiB) or more are unacknowledged; the
                            // one-second timed wait rechecks cancellation even if nothing notifies
                            // flowLock.
                            while (clientSession.unackedBytes >= 262144 && !clientSession.cancelled.get()) {
                                clientSession.flowLock.wait(1000L);
                            }
                        }
                        if (clientSession.cancelled.get()) {
                            break;
                        }
                        // read blocks until data arrives; -1 means the shell closed, which ends
                        // the loop without an error.
                        final int read = inputStream.read(buffer);
                        if (read < 0) {
                            break;
                        }
                        if (read != 0) {
                            long latest;
                            synchronized (clientSession.flowLock) {
                                // Under flowLock each chunk gets the next sequence number, its
                                // size is recorded under that number and added to unackedBytes; a
                                // first chunk of 100 bytes gives sequence 1, pendingBytes {1=100}
                                // and unackedBytes 100. The number is copied out inside the lock
                                // so the emitted sequence matches the recorded entry.
                                final long next = clientSession.sequence + 1L;
                                clientSession.sequence = next;
                                clientSession.pendingBytes.put(next, read);
                                clientSession.unackedBytes += read;
                                latest = clientSession.sequence;
                            }
                            // Only the bytes actually read are encoded; flag 2 is NO_WRAP, so the
                            // base64 text has no line breaks.
                            final String encoded = Base64.encodeToString(Arrays.copyOf(buffer, read), 2);
                            final KeyValuePair dataEntry = new KeyValuePair("dataBase64", encoded);
                            final Long sequenceValue = latest;
                            clientSession.emit("data", dataEntry, new KeyValuePair("sequence", sequenceValue));
                        }
                    }
                    // Reached after end of stream or cancellation without an exception.
                    clientSession.appendNotice("\u670d\u52a1\u5668\u7ec8\u7aef\u5df2\u7ed3\u675f\uff1b\u539f\u4efb\u52a1\u8bf7\u5148\u6838\u5b9e\uff0c\u4e0d\u4f1a\u81ea\u52a8\u91cd\u653e\u3002");
                }
                catch (final Exception failure) {
                    // Failures once the session is cancelled are neither logged nor reported.
                    if (!clientSession.cancelled.get()) {
                        final StringBuilder sb = new StringBuilder("Failure class=");
                        sb.append(failure.getClass().getSimpleName());
                        sb.append(" at=");
                        final StackTraceElement[] stackTrace = failure.getStackTrace();
                        List topFrames;
                        // Logs the exception class and at most its first four stack frames: a
                        // trace of 10 frames logs frames 0 to 3, one of 3 frames logs all three.
                        if (4 < stackTrace.length) {
                            final ArrayList<StackTraceElement> firstFrames = new ArrayList<StackTraceElement>(4);
                            for (int length = stackTrace.length, i = 0, taken = 0; i < length; ++i) {
                                firstFrames.add(stackTrace[i]);
                                if (++taken == 4) {
                                    break;
                                }
                            }
                            topFrames = firstFrames;
                        }
                        else {
                            topFrames = ArrayUtil.toList(stackTrace);
                        }
                        sb.append(ByteArrays.join(topFrames, null, new LineTag((byte)21), 31));
                        Log.w("SydaTorSSH", sb.toString());
                        final String s;
                        // The code is chosen from the exception message, checked in this order
                        // with the first match winning; a message containing Auth fail gives
                        // AUTH_FAILED, and one matching none of the four gives SSH_FAILED.
                        if (failure.getMessage() != null && PathUtils.contains(failure.getMessage(), "Auth fail", true)) {
                            s = "AUTH_FAILED";
                        }
                        else if (failure.getMessage() != null && PathUtils.contains(failure.getMessage(), "Algorithm negotiation", true)) {
                            s = "SSH_ALGORITHM";
                        }
                        else if (failure.getMessage() != null && PathUtils.contains(failure.getMessage(), "invalid privatekey", true)) {
                            s = "KEY_FORMAT";
                        }
                        else if (failure.getMessage() != null && PathUtils.contains(failure.getMessage(), "reject HostKey", true)) {
                            s = "HOST_KEY_REJECTED";
                        }
                        else {
                            s = "SSH_FAILED";
                        }
                        // first TransferException in the cause chain, if any
                        final LineTag causeStep = new LineTag((byte)22);
                        final ValueLambda firstCause = new ValueLambda(failure, (byte)10);
                        final SequenceSource causeChain = new SequenceSource(firstCause, causeStep, (byte)0);
                        final FilteredSequence typedCauses = new FilteredSequence(causeChain, (byte)0);
                        final FilteredIterator causes = new FilteredIterator(typedCauses);
                        final TransferException transferCause = (TransferException)(causes.hasNext() ? causes.next() : null);
                        clientSession.appendNotice("\u8fde\u63a5\u5df2\u5173\u95ed\uff0c\u91cd\u8fde\u4e0d\u4f1a\u81ea\u52a8\u6267\u884c\u539f\u547d\u4ee4\u3002");
                        String message;
                        // The message comes from the TransferException in the cause chain when it
                        // has one; otherwise a TimeoutException, then an AUTH_FAILED code, each
                        // pick a fixed message, and anything else gets a generic one.
                        if (transferCause == null || (message = transferCause.getMessage()) == null) {
                            if (failure instanceof TimeoutException) {
                                message = "\u7b49\u5f85\u786e\u8ba4\u6216\u8ba4\u8bc1\u8d85\u65f6\uff0c\u8bf7\u91cd\u8bd5\u3002";
                            }
                            else if (s.equals("AUTH_FAILED")) {
                                message = "\u670d\u52a1\u5668\u62d2\u7edd\u4e86\u8ba4\u8bc1\uff0c\u8bf7\u6838\u5bf9\u7528\u6237\u540d\u3001\u51ed\u636e\u4e0e\u670d\u52a1\u7aef\u914d\u7f6e\u3002\u539f\u51ed\u636e\u5df2\u4fdd\u7559\u3002";
                            }
                            else {
                                message = "\u8fde\u63a5\u672a\u5b8c\u6210\uff0c\u8bf7\u6838\u5bf9\u5730\u5740\u3001\u8ba4\u8bc1\u65b9\u5f0f\u3001\u51ed\u636e\u53ca\u670d\u52a1\u5668\u53ef\u7528\u7b97\u6cd5\u3002";
                            }
                        }
                        // The reported code prefers the TransferException's code over the one
                        // derived from the message text.
                        clientSession.updateState("failed", message, transferCause != null ? transferCause.code : s);
                    }
                }
                finally {
                    // secrets are not kept once the session has ended
                    if (clientSession.credentials != null) {
                        // Runs on success, failure and cancellation alike, removing the three
                        // secret keys from credentials; each removal rechecks credentials for
                        // null.
                        clientSession.credentials.remove("password");
                    }
                    if (clientSession.credentials != null) {
                        clientSession.credentials.remove("privateKey");
                    }
                    if (clientSession.credentials != null) {
                        clientSession.credentials.remove("passphrase");
                    }
                }
                return;
            }
        }
    }
}
