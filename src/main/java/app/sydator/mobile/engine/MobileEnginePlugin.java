/*
 * Builds the engine's services when the host loads the plugin, then serves the web view through
 * two commands. subscribe stores the event channel. request looks up the named operation, runs it
 * on a cached thread pool, and settles the call through CallbackAdapter or reject. Services and
 * the scheduled cloud loop send their events through emit2 to whichever channel was stored last. A
 * transfer start takes its own path: the transfer is prepared off the main thread, a system
 * document picker opens on the UI thread, and pickerResult hands the chosen URI on. load must run
 * before any command, because every service field stays null until then.
 */
package app.sydator.mobile.engine;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.WindowInsets;
import android.webkit.WebView;

import androidx.activity.result.ActivityResult;

import app.tauri.annotation.ActivityCallback;
import app.tauri.annotation.Command;
import app.tauri.annotation.TauriPlugin;
import app.tauri.plugin.Channel;
import app.tauri.plugin.Invoke;
import app.tauri.plugin.JSObject;
import app.tauri.plugin.Plugin;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AccountManager;
import unnamed.AiRunService;
import unnamed.AlipayCheckout;
import unnamed.AppUpdater;
import unnamed.BackgroundTask;
import unnamed.CallbackAdapter;
import unnamed.CancellableExecutor;
import unnamed.ChannelTask;
import unnamed.Canceller;
import unnamed.ClosedException;
import unnamed.CloudSync;
import unnamed.CredentialVault;
import unnamed.DispatchHolder;
import unnamed.DispatchTask;
import unnamed.DocumentRef;
import unnamed.EventChannel;
import unnamed.FileEntryCollector;
import unnamed.FileTaskContext;
import unnamed.Function;
import unnamed.IpGeoLookup;
import unnamed.KeyValuePair;
import unnamed.KindedConsumer;
import unnamed.PluginTask;
import unnamed.Run;
import unnamed.SessionCloser;
import unnamed.SessionHub;
import unnamed.SshSessionManager;
import unnamed.StateListener;
import unnamed.SyncUtils;
import unnamed.TaskCallback;
import unnamed.TaskWrapper;
import unnamed.ToolHost;
import unnamed.TransferException;
import unnamed.Unit;
import unnamed.WebBridge;
import unnamed.WorkbenchStore;
import unnamed.WindowInsetsCompat;

/**
 * The plugin the Tauri host loads. It owns the engine's services, runs every request off the main
 * thread through one request command, and pushes events to the subscriber's channel.
 */
@TauriPlugin
public final class MobileEnginePlugin extends Plugin {
    /**
     * Used for UI-thread work, for building intents, and for stopping SessionService in onDestroy.
     */
    public final Activity activity;
    /**
     * Set once, in onDestroy; scheduleDelayedTask reads it to refuse new cloud rounds after
     * shutdown.
     */
    public final AtomicBoolean closed = new AtomicBoolean(false);
    /** One document picker at a time. */
    public final AtomicBoolean pickerBusy = new AtomicBoolean(false);
    /** One account refresh queued at a time. */
    public final AtomicBoolean syncScheduled = new AtomicBoolean(false);
    /**
     * True between onResume and onPause, false otherwise.
     */
    public volatile boolean foreground;
    /** The cloud loop's backoff after a retryable failure: 10 s, doubling up to 5 min. */
    public volatile long timeoutMillis = 10000L;
    /** A picked document is handled only once the workbench is set up. */
    public final StateListener setupCheckLazy = () -> this.store.loadStore() != null;

    /**
     * Runs every request, the update checks and the picked-document work off the main thread;
     * onDestroy closes it.
     */
    private final CancellableExecutor requests = new CancellableExecutor(Executors.newCachedThreadPool());
    /**
     * Has a single thread, so cloud loop rounds scheduled on it run one after another, never at
     * the same time.
     */
    private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
    /**
     * The event sink shared by most services; each value must be a JSONObject, or the cast throws
     * ClassCastException.
     */
    private final EventChannel events = value -> emit2((JSONObject) value);
    /**
     * Volatile so worker threads see the newest subscribe; it is null until the first subscribe,
     * and emit2 drops events while it is.
     */
    private volatile Channel channel;
    /**
     * JSON text of the last cloud state pushed; pushCloudStatus compares against it to skip
     * repeated states.
     */
    private volatile String lastCloudStatus = "";
    /** The cloud loop's next round. */
    ScheduledFuture<?> cloudLoop;

    /**
     * Assigned in load in dependency order (the store first, then the vault, then the services
     * that use them); null before load.
     */
    private WorkbenchStore store;
    private CredentialVault vault;
    private AccountManager account;
    private CloudSync cloud;
    private SshSessionManager ssh;
    private DispatchHolder editor;
    private AiRunService ai;
    private AppUpdater updater;
    private AlipayCheckout checkout;
    private SessionHub receipts;
    private FileTaskContext fileOperations;
    private Canceller transfers;
    private WebBridge insets;

    public MobileEnginePlugin(Activity activity) {
        super(activity);
        this.activity = activity;
    }

    /**
     * These getters return null if called before load has built the services.
     */
    public SshSessionManager getConnectionService() {
        return ssh;
    }

    public CloudSync getCloudService() {
        return cloud;
    }

    public AiRunService getAiService() {
        return ai;
    }

    public AccountManager getAccountService() {
        return account;
    }

    public Canceller getFileTransferService() {
        return transfers;
    }

    @Override
    public void load(WebView webView) {
        // Passed as the callbacks of the account, SSH, AI, updater and checkout services, so each
        // can reach back to this plugin.
        SessionCloser callbacks = new SessionCloser(this);
        store = new WorkbenchStore(activity);
        vault = new CredentialVault(store);
        // The AccountManager constructor can throw a checked exception; sneakyThrow rethrows it
        // unchanged, so load need not declare it.
        try {
            account = new AccountManager(activity, store, callbacks);
        } catch (Exception e) {
            throw sneakyThrow(e);
        }
        cloud = new CloudSync(vault, account);
        // SSH events go straight to emit2 rather than through the shared sink, so this lambda can
        // also post UI-thread work for "state" events.
        ssh = new SshSessionManager(vault, value -> {
            JSONObject event = (JSONObject) value;
            emit2(event);
            // A session that opened, failed or closed may start or stop the foreground service.
            if ("state".equals(event.optString("type"))) {
                activity.runOnUiThread(new PluginTask(this, (byte) 1));
            }
        }, null, callbacks);
        editor = new DispatchHolder(ssh);
        ai = new AiRunService(store, ssh, new ToolHost(editor, null), events, callbacks);
        updater = new AppUpdater(activity, events, callbacks);
        checkout = new AlipayCheckout(account, callbacks);
        // Receipt edits are applied through store.updateStore, so they are written into the
        // workbench store.
        receipts = new SessionHub((EventChannel) edit -> store.updateStore((Function) edit));
        fileOperations = new FileTaskContext(activity, ssh, receipts, events);
        transfers = new Canceller(activity, events, ssh, store);
        // The listener placed on SessionService stops every SSH session; onDestroy sets it back to
        // null.
        SessionService.stopListener = () -> {
            ssh.stopAllSessions();
            return Unit.INSTANCE;
        };
        insets = new WebBridge(webView, events);
        FileEntryCollector listener = new FileEntryCollector(insets, (byte) 1);
        // Wraps the platform insets in the compat type and lets the collector apply them; when
        // converting back yields null, the original insets are returned so the listener never
        // returns null.
        webView.setOnApplyWindowInsetsListener((view, platformInsets) -> {
            WindowInsets applied = listener.applyInsets(view, new WindowInsetsCompat(platformInsets)).toWindowInsets();
            return applied != null ? applied : platformInsets;
        });
        // Asks for an insets pass now, so the bridge gets its first values without waiting for a
        // layout change.
        webView.requestApplyInsets();
        // The first update check runs on the request pool, so load does not block on it.
        execute(() -> updater.checkForUpdate(true));
    }

    @Override
    public void onResume() {
        foreground = true;
        activity.runOnUiThread(new PluginTask(this, (byte) 1));
        // Restarts the cloud loop at once; scheduleDelayedTask cancels any round still waiting, so
        // repeated resumes keep a single loop.
        scheduleDelayedTask(0L);
        // Hands the task to the underlying executor directly instead of going through submit.
        requests.executor.execute(new PluginTask(this, (byte) 6));
        // The automatic update check; the updater skips it within six hours of the last one.
        execute(() -> updater.checkForUpdate(true));
    }

    @Override
    public void onPause() {
        foreground = false;
    }

    @Override
    public void onDestroy() {
        // Set first, so the cloud loop cannot schedule another round while the services below are
        // shutting down.
        closed.set(true);
        SessionService.stopListener = null;
        // The SSH manager is marked closed before its sessions stop, and shutdownNow then
        // interrupts whatever its executor is still running.
        ssh.closed.set(true);
        ssh.stopAllSessions();
        ssh.executor.shutdownNow();
        account.closed = true;
        updater.stopped = true;
        try {
            updater.cancel();
        } catch (JSONException ignored) {
            // The updater's state is only reported.
        }
        fileOperations.close();
        transfers.close();
        requests.close();
        scheduler.shutdownNow();
        // Stops the foreground SessionService explicitly, since the plugin is going away.
        activity.stopService(new Intent(activity, SessionService.class));
    }

    /** Takes the channel that events go out on; a later subscribe replaces it. */
    @Command
    public void subscribe(Invoke invoke) {
        SubscribeArgs args = invoke.parseArgs(SubscribeArgs.class);
        channel = args.getOnEvent();
        invoke.resolve();
        // Replays the last insets, so a subscriber that arrives after they were applied still
        // receives them.
        if (insets != null && insets.lastInsets != null) {
            emit2((JSONObject) insets.lastInsets);
        }
    }

    /** Runs the operation that `command` names with the other arguments as its payload. */
    @Command
    public void request(Invoke invoke) {
        RequestArgs args = invoke.parseArgs(RequestArgs.class);
        JSONObject payload = invoke.getArgs();
        String command = args.getCommand();
        // transfer-start bypasses the generic path: it opens a picker and settles later through
        // the activity callback.
        if (command.equals("transfer-start")) {
            startTransfer(invoke, payload);
            return;
        }
        CallbackAdapter completion = new CallbackAdapter(this, invoke);
        requests.submit(() -> {
            try {
                // Checked exceptions from perform pass through sneakyThrow and arrive in
                // whenComplete as the error, often wrapped in CompletionException; reject unwraps
                // them.
                return perform(command, payload);
            } catch (Exception e) {
                throw sneakyThrow(e);
            }
        }).whenComplete((result, error) -> {
            try {
                completion.apply(result, error);
            } catch (Exception e) {
                // If settling the call throws, the call is rejected instead, so the web side is
                // not left waiting.
                reject(invoke, e);
            }
        });
    }

    private Object perform(String command, JSONObject payload) throws Exception {
        // "command" names the operation, so the command a payload runs (ssh-exec, ai-exec) comes
        // as "remoteCommand".
        if (payload.has("remoteCommand")) {
            // The operation name was already read into command, so overwriting the key is
            // harmless; for example {"command":"ssh-exec","remoteCommand":"ls"} reaches
            // ssh.executeCommand with command "ls".
            payload.put("command", payload.get("remoteCommand"));
        }
        // A null return resolves the call with no value (see resolve); each service method reads
        // the payload fields it needs.
        switch (command) {
            case "store-setup":
                return store.setupPassword(payload.getString("password"));
            case "store-change-password":
                store.changePassword(payload.getString("current"), payload.getString("next"));
                return null;
            case "workbench-snapshot":
                return vault.snapshot();
            case "host-save":
                vault.saveCredential(payload.getJSONObject("host"), payload.optJSONObject("secret"));
                return null;
            case "host-delete":
                vault.deleteHost(payload.getString("id"));
                return null;
            case "credential-save":
                vault.createHost(payload.getJSONObject("credential"));
                return null;
            case "credential-delete":
                vault.deleteCredential(payload.getString("id"));
                return null;
            case "command-save":
                vault.saveCommand(payload.getJSONObject("entry"), null);
                return null;
            case "ssh-connect":
                return ssh.connect(payload);
            case "ssh-open":
                return ssh.connectAsync(payload);
            case "ssh-input":
                ssh.sendInput(payload);
                return null;
            case "ssh-resize":
                ssh.resizePty(payload);
                return null;
            case "ssh-ack":
                ssh.acknowledge(payload);
                return null;
            case "ssh-answer":
                ssh.submitChallengeAnswer(payload);
                return null;
            case "ssh-close":
                ssh.closeSession(payload);
                return null;
            case "ssh-list":
                return ssh.listSessions();
            case "ssh-stop-all":
                ssh.stopAllSessions();
                return null;
            case "ssh-exec":
                return ssh.executeCommand(payload, null);
            case "ssh-exec-cancel":
                ssh.cancelOperation(payload);
                return null;
            case "sftp-list":
                return fileOperations.list(payload);
            case "sftp-link":
                return fileOperations.inspectLink(payload);
            case "file-operation":
                return fileOperations.start(payload);
            case "file-operation-cancel":
                return fileOperations.cancel(payload);
            case "transfer-cancel":
                return transfers.cancel(payload);
            case "transfer-remove":
                return transfers.removeTask(payload);
            case "editor-open":
                // Open and save pass the payload and the editor to ChannelTask in opposite orders,
                // which selects different ChannelTask constructors by their parameter types.
                return editor.runSftpTask(payload, null, new ChannelTask(editor, payload, null));
            case "editor-save":
                return editor.runSftpTask(payload, null, new ChannelTask(payload, editor, null));
            case "editor-close":
                return editor.closeInstance(payload);
            case "account-login":
                return account.login(payload.getString("email"), payload.getString("password"));
            case "account-status":
                return account.status();
            case "account-refresh":
                // One forced refresh at a time; a second ask while one runs gets the status.
                if (syncScheduled.compareAndSet(false, true)) {
                    // The refresh task runs right here on this request thread, not posted
                    // elsewhere.
                    new PluginTask(this, (byte) 0).run();
                }
                return account.status();
            case "account-member-name":
                return account.updateMemberName(payload.getString("memberName"));
            case "account-revoke-device":
                return account.revokeDevice(payload.getString("deviceId"));
            case "account-logout":
                return account.sessionActions();
            case "payment-catalog":
                return AccountManager.paymentCatalog(account);
            case "payment-create":
                return account.createPayment(payload.getString("plan"));
            case "payment-list":
                return account.paymentRequest("list", new JSONObject());
            case "payment-get":
                return account.paymentRequest("get", SyncUtils.buildJsonObject(new KeyValuePair("id", payload.getString("id"))));
            case "payment-checkout":
                return account.paymentRequest("checkout", SyncUtils.buildJsonObject(new KeyValuePair("id", payload.getString("id"))));
            case "payment-cancel": {
                // The cancel intent is recorded first, for a well-formed order id of the order's
                // owner (the signed-in account unless given), then the cancel is sent.
                String ownerEmail = payload.optString("ownerEmail", account.status().optString("email"));
                account.recordPaymentCancel(payload.getString("id"), ownerEmail);
                return account.paymentRequest("cancel", SyncUtils.buildJsonObject(new KeyValuePair("id", payload.getString("id")),
                        new KeyValuePair("ownerEmail", ownerEmail)));
            }
            case "payment-alipay":
                return checkout.pay(payload.getString("id"), payload.optBoolean("consent"));
            case "cloud-sync":
                // The finally block pushes the cloud state even when the sync throws, so the UI
                // sees the failure's state.
                try {
                    return cloud.sync(payload, false);
                } finally {
                    pushCloudStatus();
                }
            case "cloud-status":
                return cloud.stateSnapshot();
            case "update-check":
                return AppUpdater.checkNow(updater);
            case "update-state":
                return updater.currentState();
            case "update-cancel":
                return updater.cancel();
            case "update-install":
                return updater.install();
            case "update-open-browser":
                return updater.openInBrowser();
            case "ip-country":
                return IpGeoLookup.fetchCountry(payload.getString("ip"));
            case "ai-profiles":
                return ai.listProfiles();
            case "ai-profile-save":
                return AiRunService.getProfile(ai, payload.getJSONObject("profile"));
            case "ai-profile-test":
                return ai.runChat(payload, true);
            case "ai-profile-select":
                return ai.updateProfile(payload.getString("id"));
            case "ai-profile-delete":
                return ai.deleteProfile(payload.getString("id"));
            case "ai-start":
                return ai.startAi(payload);
            case "ai-chat":
                return AiRunService.runAi(ai, payload);
            case "ai-cancel":
                return ai.cancelAi(payload);
            case "ai-test-cancel":
                return ai.cancelTest(payload.getString("id"));
            case "ai-exec":
                return ai.execute(payload);
            case "ai-hosts":
                // Hosts come from a fresh vault snapshot taken for each call.
                return ai.listHosts(payload, vault.snapshot().getJSONArray("hosts"));
            case "ai-file-open":
                return ai.writeFile(payload);
            case "ai-file-edit":
                return ai.edit(payload);
            case "ai-release":
                return ai.release(payload);
            case "ai-fetch":
                return ai.fetchUrl(payload);
            case "ai-save-receipt":
            // Both actions share one path; the command string itself tells the store update which
            // action to take.
            case "ai-delete-receipt":
                return aiReceipts(command, payload);
            case "app-open-url":
                return openUrl(payload.getString("url"));
            case "app-background":
                // This and the next two cases only post work to the UI thread; the request
                // resolves at once without waiting for it.
                activity.runOnUiThread(new PluginTask(this, (byte) 3));
                return null;
            case "app-notification-permission":
                activity.runOnUiThread(new PluginTask(this, (byte) 4));
                return null;
            case "app-keyboard-picker":
                activity.runOnUiThread(new PluginTask(this, (byte) 5));
                return null;
            default:
                // TransferException carries the code INPUT, so reject passes that code through to
                // the caller.
                throw new TransferException("INPUT", "未知操作：" + command);
        }
    }

    /** Saves an AI task's receipt, or deletes one by id; returns the receipts kept. */
    private JSONObject aiReceipts(String action, JSONObject payload) {
        // Filled during the store update with the receipts as they stand after the change.
        DocumentRef kept = new DocumentRef();
        store.updateStore(new DispatchTask(action, payload, kept, (byte) 0));
        return SyncUtils.buildJsonObject(new KeyValuePair("receipts", kept.value));
    }

    /** Opens a URL in another app and tells whether one took it. */
    private JSONObject openUrl(String url) throws Exception {
        CompletableFuture<Boolean> opened = new CompletableFuture<>();
        activity.runOnUiThread(new BackgroundTask(this, url, opened, (byte) 1));
        // Blocks this pool thread for at most 10 s; a timeout throws TimeoutException, which
        // reject reports as INTERNAL. It must not run on the UI thread, which would then wait on
        // itself.
        return SyncUtils.buildJsonObject(new KeyValuePair("opened", opened.get(10L, TimeUnit.SECONDS)));
    }

    /**
     * Prepares the transfer, then lets the user pick the local file or folder; the call settles
     * with the started task once the picker answers.
     */
    private void startTransfer(Invoke invoke, JSONObject payload) {
        // Claims the single picker slot; every failure path below releases it, and so does
        // pickerResult when nothing was picked.
        if (!pickerBusy.compareAndSet(false, true)) {
            reject(invoke, new TransferException("PICKER_BUSY", "已有文件选择正在进行。"));
            return;
        }
        requests.submit(() -> {
            try {
                return transfers.pick(payload);
            } catch (Exception e) {
                throw sneakyThrow(e);
            }
        }).whenComplete((prepared, error) -> {
            if (error != null) {
                pickerBusy.set(false);
                // The error may be a CompletionException; reject unwraps it to the real cause.
                reject(invoke, (Throwable) error);
                return;
            }
            JSONObject picker = (JSONObject) prepared;
            Intent intent;
            // transfers.pick chooses the picker: "open-document-tree" picks a folder,
            // "create-document" creates a file titled with "name", and any other value opens one
            // existing file of any type.
            switch (picker.optString("picker")) {
                case "open-document-tree":
                    intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                    break;
                case "create-document":
                    intent = new Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
                            .setType("application/octet-stream").putExtra(Intent.EXTRA_TITLE, picker.optString("name"));
                    break;
                default:
                    intent = new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*");
            }
            // whenComplete runs on a pool thread, so the picker is started from the UI thread.
            activity.runOnUiThread(() -> {
                try {
                    // "pickerResult" names the callback method below that receives the picker's
                    // answer.
                    startActivityForResult(invoke, intent, "pickerResult");
                } catch (RuntimeException e) {
                    pickerBusy.set(false);
                    reject(invoke, e);
                }
            });
        });
    }

    @ActivityCallback
    private void pickerResult(Invoke invoke, ActivityResult result) {
        // The URI is null when the user backs out, the result is not OK, or no data came back.
        Uri uri = result.getResultCode() == Activity.RESULT_OK && result.getData() != null ? result.getData().getData() : null;
        if (uri == null) {
            pickerBusy.set(false);
            reject(invoke, new TransferException("CANCELLED", "已取消。"));
            return;
        }
        // The picked URI is handled on the pool by TaskWrapper, and its outcome settles this call
        // through TaskCallback.
        requests.submit(new TaskWrapper(this, uri, (byte) 4))
                .whenComplete(new KindedConsumer(new TaskCallback(this, invoke, (byte) 0), (byte) 0));
    }

    /** Sends one event to the subscriber, from any thread; without a subscriber it is dropped. */
    public void emit2(JSONObject event) {
        // Read once into a local, so a concurrent subscribe cannot swap the channel between the
        // null check and the send.
        Channel target = channel;
        if (target == null) {
            return;
        }
        try {
            // Locks the plugin so concurrent senders do not interleave on the channel;
            // pushCloudStatus uses the same lock, and the lock is reentrant.
            synchronized (this) {
                target.send(JSObject.fromJSONObject(event));
            }
        } catch (JSONException ignored) {
            // An event that cannot be encoded is dropped.
        }
    }

    /** Refreshes the account when it is due, or now when forced, and sends the status. */
    public void refreshAccount(boolean force) {
        try {
            // Refresh failures are swallowed; the status emitted next reflects whatever state the
            // account is left in.
            account.refreshIfDue(force);
        } catch (Exception ignored) {
            // The status below carries what the refresh found.
        }
        try {
            // Emits {"type":"account","account":<status>}, then the cloud state, which the refresh
            // may have changed.
            emit2(SyncUtils.buildJsonObject(new KeyValuePair("type", "account"), new KeyValuePair("account", account.status())));
        } catch (Exception ignored) {
            // Status could not be read; the next refresh reports again.
        }
        pushCloudStatus();
    }

    /** Sends the cloud sync state when it differs from the last one sent. */
    public void pushCloudStatus() {
        // Compares whole JSON texts: two identical snapshots in a row produce only one "cloud"
        // event.
        JSONObject state = cloud.stateSnapshot();
        String text = state.toString();
        // The check and the update happen together under the lock, so two threads holding the same
        // state send it only once.
        synchronized (this) {
            if (text.equals(lastCloudStatus)) {
                return;
            }
            lastCloudStatus = text;
        }
        emit2(SyncUtils.buildJsonObject(new KeyValuePair("type", "cloud"), new KeyValuePair("cloud", state)));
    }

    /** Runs the cloud loop's next round after the delay. */
    public synchronized void scheduleDelayedTask(long delayMillis) {
        // The scheduler is shut down in onDestroy, and scheduling on it afterwards would throw
        // RejectedExecutionException.
        if (closed.get()) {
            return;
        }
        // A round that is still waiting is replaced, so resuming never starts a second loop.
        if (cloudLoop != null) {
            cloudLoop.cancel(false);
        }
        // Each round is a PluginTask on the single scheduler thread; timeoutMillis holds the
        // backoff between failed rounds.
        cloudLoop = scheduler.schedule(new PluginTask(this, (byte) 2), delayMillis, TimeUnit.MILLISECONDS);
    }

    /** The account lost VIP rights: the global assistant's runs stop. */
    public void stopVipWork() {
        // Runs on the request pool, so the caller does not wait for the runs to cancel.
        execute(() -> {
            for (Run run : ai.runs.values()) {
                // Only runs whose sessionId is "global" are cancelled; runs tied to other sessions
                // keep going.
                if (run.sessionId.equals("global")) {
                    ai.cancelAi(SyncUtils.buildJsonObject(new KeyValuePair("runId", run.id)));
                }
            }
            return Unit.INSTANCE;
        });
    }

    /** Whether sessions, transfers or file operations run, so the app must not be replaced now. */
    public Boolean hasActiveWork() {
        // Any one of the three counts being non-zero is enough to report active work.
        return ssh.countActiveSessions() > 0 || !transfers.pending.isEmpty() || !fileOperations.runningTasks.isEmpty();
    }

    /**
     * The future is dropped, so a failure in the task is never reported.
     */
    private void execute(StateListener task) {
        requests.submit(task);
    }

    /** Settles the call with the result: an object, an array, or nothing. */
    public static void resolve(Invoke invoke, Object value) {
        try {
            // A JSONObject is converted to a JSObject; null or Unit resolves empty; anything else
            // goes to resolveObject.
            if (value instanceof JSONObject) {
                invoke.resolve(JSObject.fromJSONObject((JSONObject) value));
            } else if (value == null || value instanceof Unit) {
                invoke.resolve();
            } else {
                invoke.resolveObject(value);
            }
        } catch (JSONException e) {
            // A conversion failure is a JSONException, so reject answers with the INPUT code.
            reject(invoke, e);
        }
    }

    /** Settles the call with the failure's code and message. */
    public static void reject(Invoke invoke, Throwable error) {
        Throwable cause = error;
        // Example: a CompletionException wrapping an ExecutionException wrapping
        // TransferException("PICKER_BUSY") unwraps two levels and rejects with code PICKER_BUSY; a
        // wrapper with no cause is kept as it is.
        while ((cause instanceof CompletionException || cause instanceof ExecutionException) && cause.getCause() != null) {
            cause = cause.getCause();
        }
        if (cause instanceof TransferException) {
            invoke.reject(cause.getMessage(), ((TransferException) cause).code);
        } else if (cause instanceof ClosedException) {
            invoke.reject("连接服务已关闭，此请求尚未执行。", "ENGINE_CLOSED");
        } else if (cause instanceof JSONException || cause instanceof IllegalArgumentException) {
            invoke.reject("请求内容无效。", "INPUT");
        } else {
            // Any other failure gives INTERNAL; a null message becomes the text "null".
            invoke.reject(String.valueOf(cause.getMessage()), "INTERNAL");
        }
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased and unchecked, so the checked exception is thrown unchanged; the
        // RuntimeException return type lets callers write throw sneakyThrow(e).
        throw (T) thrown;
    }
}
