package unnamed;

import android.content.Context;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.SftpException;

import java.io.File;
import java.util.ArrayList;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * The remote file service: lists folders and inspects links on a session's SFTP channel, and runs
 * the file operations (mkdir, rename, move, copy, chmod, remove) one per connection, each with its
 * receipt, its "file-operation" events and its cancel.
 */
public final class FileTaskContext {
    public final SshSessionManager sessions;
    public final ThreadPoolExecutor executor = (ThreadPoolExecutor) Executors.newCachedThreadPool();
    public final CancellableExecutor jobs = new CancellableExecutor(executor);
    public final File tempDir;
    public final SessionHub receipts;
    public final EventChannel events;
    public final ConcurrentHashMap<String, FileOperationTask> runningTasks = new ConcurrentHashMap<>();
    public final AtomicBoolean shuttingDown = new AtomicBoolean(false);

    /**
     * receipts is the file-task receipt store (a SessionHub built on the store's update function),
     * events the plugin's event sink; copies are staged in the app's cache folder.
     */
    public FileTaskContext(Context context, SshSessionManager sessions, SessionHub receipts, EventChannel events) {
        this.sessions = sessions;
        this.tempDir = context.getCacheDir();
        this.receipts = receipts;
        this.events = events;
    }

    /**
     * Starts one file operation on the request's session: {sessionId, instanceId, kind, path |
     * directory + name, expected, mode, confirmation}. Returns the operation's first status;
     * later states come as "file-operation" events.
     */
    public JSONObject start(JSONObject request) throws Exception {
        ClientSession session = sessions.findSession(request);
        session.ensureOpen();
        if (shuttingDown.get()) {
            ErrorReporter.fail("ENGINE_CLOSED", "文件服务已关闭。");
        }
        if (!session.busy.compareAndSet(false, true)) {
            ErrorReporter.fail("FILE_BUSY", "此连接有文件任务正在处理，请稍后。");
        }
        FileOperationTask task;
        try {
            task = new FileOperationTask(this, session, request);
            // The receipt is journaled before anything runs, so a crash leaves it as unknown.
            receipts.startFileTask(task.taskId, session.hostConfig, request);
        } catch (Exception e) {
            session.busy.set(false);
            throw e;
        }
        runningTasks.put(task.taskId, task);
        jobs.submit(new TaskWrapper(new AtomicBoolean(false), task, (byte) 5))
                .whenComplete(new KindedConsumer(new TaskCallback(shuttingDown, task, (byte) 1), (byte) 0));
        return new JSONObject(task.status.toString());
    }

    /**
     * Cancels a running operation {sessionId, instanceId, id}; changes already made stay. Returns
     * {id, cancelled}, false when no such operation runs on that session.
     */
    public JSONObject cancel(JSONObject request) throws Exception {
        ClientSession session = sessions.findSession(request);
        String id = SyncUtils.getBoundedString(request, "id", 36);
        FileOperationTask task = runningTasks.get(id);
        boolean found = task != null && task.session == session;
        if (found) {
            task.cancelToken.cancelled.set(true);
            task.cancelToken.fireIfCancelled();
        }
        return SyncUtils.buildJsonObject(new KeyValuePair("id", id), new KeyValuePair("cancelled", found));
    }

    /**
     * Lists a remote folder {sessionId, instanceId, path}: {path, entries: [{name, kind, size,
     * modified, mode}]}, at most 20,000 entries.
     */
    public JSONObject list(JSONObject request) throws Exception {
        ClientSession session = sessions.findSession(request);
        String path = SyncUtils.getBoundedString(request, "path", 4096);
        RemotePathUtil.checkAbsolutePath(path, true);
        ArrayList entries = new ArrayList();
        ChannelSftp sftp = openChannel(session);
        String operationId = UUID.randomUUID().toString();
        session.operations.put(operationId, sftp);
        try {
            new TaskWrapper(session, sftp, (byte) 6).invoke();
            sftp.ls(RemotePathUtil.escapeGlob(path), new FileEntryCollector(entries, (byte) 1));
        } catch (SftpException e) {
            // JSch wraps what the selector throws; the entry limit keeps its own code.
            if (e.getCause() instanceof TransferException) {
                throw (TransferException) e.getCause();
            }
            throw e;
        } finally {
            sftp.disconnect();
            session.operations.remove(operationId, sftp);
        }
        return SyncUtils.buildJsonObject(new KeyValuePair("path", path), new KeyValuePair("entries", new org.json.JSONArray(entries)));
    }

    /**
     * Reads a symbolic link {sessionId, instanceId, path}: {target, resolved, kind}.
     */
    public JSONObject inspectLink(JSONObject request) throws Exception {
        ClientSession session = sessions.findSession(request);
        String path = SyncUtils.getBoundedString(request, "path", 4096);
        RemotePathUtil.checkAbsolutePath(path, false);
        ChannelSftp sftp = openChannel(session);
        String operationId = UUID.randomUUID().toString();
        session.operations.put(operationId, sftp);
        try {
            new TaskWrapper(session, sftp, (byte) 6).invoke();
            return RemotePathUtil.readLinkInfo(sftp, path);
        } finally {
            sftp.disconnect();
            session.operations.remove(operationId, sftp);
        }
    }

    /** Stops taking operations; queued ones end as cancelled, running ones are cancelled. */
    public void close() {
        shuttingDown.set(true);
        for (FileOperationTask task : runningTasks.values()) {
            task.cancelToken.cancelled.set(true);
            task.cancelToken.fireIfCancelled();
        }
        jobs.close();
    }

    private static ChannelSftp openChannel(ClientSession session) throws Exception {
        session.ensureOpen();
        return (ChannelSftp) session.session.openChannel("sftp");
    }
}
