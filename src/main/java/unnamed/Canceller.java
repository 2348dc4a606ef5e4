package unnamed;

import android.content.Context;
import android.net.Uri;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.SftpATTRS;
import com.jcraft.jsch.SftpException;
import com.jcraft.jsch.SftpProgressMonitor;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The transfer service: uploads a picked file to a remote folder, downloads a remote file into a
 * picked document and a remote folder into a picked folder, each resumable from its checkpoint
 * and checked by SHA-256 end to end. Tasks are kept in the store's "tasks" and reported as
 * "transfer" events; pending holds the cancel of each running task by id.
 */
public final class Canceller {
    public final Context context;
    public final EventChannel sink;
    public final SshSessionManager sessions;
    public final WorkbenchStore store;
    public final SftpFolderTransfer folders;
    public final ConcurrentHashMap<String, CancelTask> pending = new ConcurrentHashMap<>();
    public final CancellableExecutor jobs = new CancellableExecutor(Executors.newCachedThreadPool());
    /** The request that waits for the picker's answer; one at a time. */
    public JSONObject picking;

    /** Saves one task record into the store. */
    public final EventChannel saver = value -> saveTask((JSONObject) value);

    public Canceller(Context context, EventChannel sink, SshSessionManager sessions, WorkbenchStore store) {
        this.context = context;
        this.sink = sink;
        this.sessions = sessions;
        this.store = store;
        this.folders = new SftpFolderTransfer(context);
    }

    /**
     * Prepares a transfer before the picker opens: {sessionId, instanceId, kind: upload | download
     * | folder, directory (upload) | path (download, folder), resumeId?}. A resume names a task
     * whose transfer stopped; the user picks the same source or destination again. Returns
     * {picker: open-document | create-document | open-document-tree, name?}.
     */
    public synchronized JSONObject pick(JSONObject request) throws Exception {
        ClientSession session = sessions.findSession(request);
        session.ensureOpen();
        String kind = SyncUtils.getBoundedString(request, "kind", 10);
        SyncUtils.checkInput(CollectionBase.setOf("upload", "download", "folder").contains(kind));
        String resumeId = request.optString("resumeId", "");
        String path;
        if (resumeId.isEmpty()) {
            path = SyncUtils.getBoundedString(request, kind.equals("upload") ? "directory" : "path", 4096);
            RemotePathUtil.checkAbsolutePath(path, kind.equals("upload"));
        } else {
            JSONObject task = findTask(resumeId);
            boolean folder = task.optBoolean("folder");
            if (!task.optString("direction").equals(kind.equals("upload") ? "upload" : "download") || folder != kind.equals("folder")) {
                ErrorReporter.fail("RESUME_STATE", "所选任务不是这种传输，请先核实。");
            }
            if (!session.sessionId.equals(task.optString("resumeHostId"))) {
                ErrorReporter.fail("RESUME_IDENTITY", "请连接原服务器后再继续任务。");
            }
            path = task.getString("path");
        }
        picking = new JSONObject(request.toString());
        String picker = kind.equals("upload") ? "open-document" : kind.equals("download") ? "create-document" : "open-document-tree";
        return SyncUtils.buildJsonObject(new KeyValuePair("picker", picker),
                new KeyValuePair("name", kind.equals("download") ? PathUtils.baseName(path) : null));
    }

    /**
     * The picker's answer for the prepared transfer: records the task (or takes up the stopped
     * one) and starts it. Returns the task as the front end sees it; progress follows as events.
     */
    public JSONObject handleUri(Uri uri) throws Exception {
        JSONObject request;
        synchronized (this) {
            request = picking;
            picking = null;
        }
        if (request == null) {
            ErrorReporter.fail("PICKER_STATE", "没有等待选择的传输，请重新发起。");
        }
        ClientSession session = sessions.findSession(request);
        session.ensureOpen();
        String kind = request.getString("kind");
        SyncOptions options = kind.equals("upload") ? SyncOptions.UPLOAD : kind.equals("download") ? SyncOptions.DOWNLOAD : SyncOptions.FOLDER;
        String resumeId = request.optString("resumeId", "");
        JSONObject task;
        if (resumeId.isEmpty()) {
            task = SyncUtils.buildJsonObject(new KeyValuePair("id", UUID.randomUUID().toString()),
                    new KeyValuePair("direction", options == SyncOptions.UPLOAD ? "upload" : "download"),
                    new KeyValuePair("folder", options == SyncOptions.FOLDER),
                    new KeyValuePair("path", options == SyncOptions.UPLOAD ? request.getString("directory") : request.getString("path")),
                    new KeyValuePair("hostId", session.sessionId),
                    new KeyValuePair("status", "running"),
                    new KeyValuePair("bytes", 0L),
                    new KeyValuePair("total", 0L),
                    new KeyValuePair("message", "正在准备传输…"),
                    new KeyValuePair("createdAt", System.currentTimeMillis()));
            saveTask(task);
        } else {
            task = findTask(resumeId);
            if (pending.containsKey(resumeId)) {
                ErrorReporter.fail("TASK_BUSY", "任务仍在进行，请先取消。");
            }
            // A task still recorded as running that no job runs was stopped by the app's end:
            // its outcome is unknown, which is what a resume starts from.
            if (task.optString("status").equals("running")) {
                task.put("status", "unknown");
            }
        }
        String taskId = task.getString("id");
        AtomicBoolean cancelled = new AtomicBoolean(false);
        DocumentRef source = new DocumentRef();
        source.value = options == SyncOptions.FOLDER ? DocumentNode.fromTreeUri(context, uri) : DocumentNode.fromSingleUri(context, uri);
        SyncRequestTask job = new SyncRequestTask(this, source, taskId, task.optLong("createdAt"), cancelled, options, task, session);
        JSONObject view = CollectionBase.wrapTask(task);
        pending.put(taskId, new CancelTask(this, cancelled, (byte) 4));
        EntryCallback finish = (result, error) -> {
            finish(task, session, cancelled, (Throwable) error);
            return Unit.INSTANCE;
        };
        jobs.submit(job).whenComplete(new KindedConsumer(finish, (byte) 1));
        return view;
    }

    /** Cancels the running transfer {id}: {id, cancelled}, false when it is not running. */
    public JSONObject cancel(JSONObject request) throws Exception {
        String id = SyncUtils.getBoundedString(request, "id", 36);
        CancelTask cancel = pending.get(id);
        if (cancel != null) {
            cancel.invoke();
        }
        return SyncUtils.buildJsonObject(new KeyValuePair("id", id), new KeyValuePair("cancelled", cancel != null));
    }

    /**
     * Removes the task record {id, confirmed}: not while it runs, and a task whose outcome is
     * unknown only once confirmed. Returns {id, removed: true}.
     */
    public JSONObject removeTask(JSONObject request) throws Exception {
        String id = SyncUtils.getBoundedString(request, "id", 36);
        DispatchTask removal = new DispatchTask(id, request, this, (byte) 3);
        store.updateStore(removal);
        return SyncUtils.buildJsonObject(new KeyValuePair("id", id), new KeyValuePair("removed", true));
    }

    /** Stops every running transfer and takes no more. */
    public void close() {
        for (CancelTask cancel : pending.values()) {
            cancel.invoke();
        }
        jobs.close();
    }

    /** The cancel of a transfer: its jobs stop at their next check. */
    public static void cancel(AtomicBoolean cancelled) {
        cancelled.set(true);
    }

    /**
     * The progress callback of a transfer: it takes the bytes moved so far. A download that goes
     * on from resumeOffset reads that prefix again first and says so; any other reports plainly.
     */
    public static Function createListener(SyncOptions options, JSONObject task, Canceller service, ClientSession session, long startedAt, Long resumeOffset) {
        ByteCounter lastUpdate = new ByteCounter();
        lastUpdate.value = startedAt;
        if (options == SyncOptions.DOWNLOAD && resumeOffset != null) {
            return new DownloadProgressCallback(new ByteCounter(), lastUpdate, task.optLong("total"), resumeOffset, task, service, session);
        }
        return new HostKeyVerifyTask(new ByteCounter(), lastUpdate, service, session, task);
    }

    /** Publishes bytes as the task's progress, at most every 100 ms unless forced. */
    public static void onProgress(ByteCounter lastUpdate, Canceller service, ClientSession session, JSONObject task, ByteCounter bytes, boolean force) {
        long now = System.currentTimeMillis();
        if (force || now - lastUpdate.value > 100L) {
            lastUpdate.value = now;
            publishProgress(task, service, session, task.optString("status", "running"), bytes.value, task.optLong("total"), task.optString("message"));
        }
    }

    /** Records the task's state and sends it as a "transfer" event of its session. */
    public static void publishProgress(JSONObject task, Canceller service, ClientSession session, String status, long current, long total, String message) {
        try {
            synchronized (task) {
                task.put("status", status).put("bytes", current).put("total", total).put("message", message);
                service.sink.send(session.toJson().put("type", "transfer").put("transfer", CollectionBase.wrapTask(task)));
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * Runs the transfer of the task the listener reports for, on its own SFTP channel of the
     * task's session; cancel is its cancel while it runs. Returns the task.
     */
    public Object transfer(Uri uri, String taskId, long startedAt, CancelTask cancel, Function listener) {
        try {
            HostKeyVerifyTask progress = (HostKeyVerifyTask) listener;
            ClientSession session = progress.session;
            JSONObject task = progress.record;
            AtomicBoolean cancelled = cancel.cancelled;
            pending.put(taskId, cancel);
            ChannelSftp sftp = (ChannelSftp) session.session.openChannel("sftp");
            if (session.operations.putIfAbsent(taskId, sftp) != null) {
                ErrorReporter.fail("TASK_BUSY", "任务编号已在运行。");
            }
            try {
                new TaskWrapper(session, sftp, (byte) 6).invoke();
                RemotePathUtil.disablePosixRename(sftp);
                if (task.optBoolean("folder")) {
                    downloadFolder(session, sftp, uri, task, cancelled);
                } else if (task.optString("direction").equals("upload")) {
                    try {
                        upload(session, sftp, DocumentNode.fromSingleUri(context, uri), task, cancelled, listener);
                    } catch (Throwable thrown) {
                        if (cancelled.get()) {
                            dropUploadStage(sftp, task);
                        }
                        throw thrown;
                    }
                } else {
                    download(session, sftp, uri, task, cancelled, startedAt);
                }
                return task;
            } finally {
                sftp.disconnect();
                session.operations.remove(taskId, sftp);
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * Upload: the picked file is copied into the app's cache (its SHA-256 is the source hash), then
     * staged in a private folder beside the target, verified there, and moved over the target in
     * one rename. A resume checks the picked file and the remote target are unchanged, compares
     * what was already staged with the copy, and goes on from there.
     */
    private void upload(ClientSession session, ChannelSftp sftp, DocumentNode source, JSONObject task, AtomicBoolean cancelled, Function listener) throws Exception {
        String taskId = task.getString("id");
        CancellationCheck check = () -> checkCancelled(session, cancelled);
        boolean resume = task.has("uploadResume");
        JSONObject checkpoint = resume ? ResumeCheckpoints.extractCheckpoint(task) : null;
        File copy = new File(context.getCacheDir(), "up-upload-" + taskId + ".part");
        try {
            String sourceHash;
            long total;
            InputStream input = context.getContentResolver().openInputStream(source.getUri());
            if (input == null) {
                ErrorReporter.fail("FILE_READ", "无法读取所选文件。");
            }
            publishProgress(task, this, session, "running", 0L, 0L, "正在读取所选文件…");
            // The provider may not know the size, so the copy runs to the end of the stream.
            try (InputStream in = input; OutputStream out = new FileOutputStream(copy)) {
                java.security.MessageDigest digest = java.security.MessageDigest.getInstance("SHA-256");
                byte[] buffer = new byte[65536];
                total = 0L;
                for (int read = in.read(buffer); read >= 0; read = in.read(buffer)) {
                    check.check();
                    total = SetUtils.addWithinLimit(total, read, 4294967296L, "单次上传上限 4 GiB。");
                    out.write(buffer, 0, read);
                    digest.update(buffer, 0, read);
                }
                sourceHash = SyncUtils.toHex(digest.digest());
            }
            String target;
            if (resume) {
                target = task.getString("path");
            } else {
                String name = source.getName();
                if (name == null) {
                    ErrorReporter.fail("FILE_NAME", "无法读取所选文件的名称。");
                }
                target = RemotePathUtil.joinPath(RemotePathUtil.resolveDirectory(sftp, task.getString("path")), name);
                task.put("path", target).put("name", name);
            }
            task.put("total", total);
            String directory = RemotePathUtil.resolveDirectory(sftp, RemotePathUtil.normalizeDirPath(target));
            SftpATTRS before = RemotePathUtil.exists(sftp, target) ? sftp.lstat(RemotePathUtil.escapeGlob(target)) : null;
            String beforeSignature = before == null ? null : RemotePathUtil.fingerprint(before);
            String beforeHash = before == null ? null : RemotePathUtil.hashFile(sftp, target, before.getSize(), check,
                    verification(task, session, before.getSize(), "正在核对原文件"));
            SftpATTRS folder = sftp.lstat(RemotePathUtil.escapeGlob(directory));
            int owner = before == null ? folder.getUId() : before.getUId();
            int group = before == null ? folder.getGId() : before.getGId();
            String stage;
            if (resume) {
                ResumeCheckpoints.restoreResumeRecord(checkpoint, session.hostConfig, session.acceptedFingerprint, target, total,
                        sourceHash, beforeSignature, beforeHash);
                stage = checkpoint.getString("directory");
                task.put("status", "running");
            } else {
                stage = RemotePathUtil.joinPath(directory, ".up-shell-" + UUID.randomUUID() + ".stage");
                JSONObject record = ResumeCheckpoints.buildResumeRecord(session.hostConfig, session.acceptedFingerprint, target, total,
                        sourceHash, beforeSignature, beforeHash, stage, owner, group);
                ResumeCheckpoints.saveResumeCheckpoint(task, record, saver);
            }
            check.check();
            if (!RemotePathUtil.exists(sftp, stage)) {
                // mkdir takes the path as it is; every other call unquotes globs.
                sftp.mkdir(stage);
                sftp.chmod(448, RemotePathUtil.escapeGlob(stage));
            }
            if (!RemotePathUtil.isPlainDirectory(sftp.lstat(RemotePathUtil.escapeGlob(stage)))) {
                ErrorReporter.fail("TRANSFER_PERMISSIONS", "无法保护上传暂存目录，原文件未改动。");
            }
            String staged = stage + "/data";
            long offset = 0L;
            if (RemotePathUtil.exists(sftp, staged)) {
                SftpATTRS stagedAttrs = sftp.lstat(RemotePathUtil.escapeGlob(staged));
                if (!RemotePathUtil.isPlainFile(stagedAttrs)) {
                    ErrorReporter.fail("TRANSFER_PERMISSIONS", "上传暂存文件不可用或权限不安全，请先核实。");
                }
                offset = stagedAttrs.getSize();
                try (InputStream remote = sftp.get(RemotePathUtil.escapeGlob(staged))) {
                    SyncUtils.hashRemoteUpload(remote, copy, total, offset, check,
                            verification(task, session, offset, "正在核对已上传内容"));
                }
            } else {
                sftp.put(new ByteArrayInputStream(new byte[0]), RemotePathUtil.escapeGlob(staged));
                sftp.chmod(384, RemotePathUtil.escapeGlob(staged));
                if (!RemotePathUtil.isPlainFile(sftp.lstat(RemotePathUtil.escapeGlob(staged)))) {
                    ErrorReporter.fail("TRANSFER_PERMISSIONS", "上传暂存文件不可用或权限不安全，请先核实。");
                }
            }
            publishProgress(task, this, session, "running", offset, total, "正在上传…");
            try (FileInputStream local = new FileInputStream(copy)) {
                long skipped = local.skip(offset);
                if (skipped != offset) {
                    ErrorReporter.fail("FILE_CONFLICT", "本机上传副本已改变，请先核实。");
                }
                long start = offset;
                sftp.put(local, RemotePathUtil.escapeGlob(staged), new SftpProgressMonitor() {
                    long sent;

                    @Override
                    public void init(int op, String src, String dest, long max) {
                    }

                    @Override
                    public boolean count(long count) {
                        sent += count;
                        listener.apply(start + sent);
                        return !cancelled.get();
                    }

                    @Override
                    public void end() {
                    }
                }, ChannelSftp.APPEND);
            }
            check.check();
            if (!RemotePathUtil.hashFile(sftp, staged, total, check, verification(task, session, total, null)).equals(sourceHash)) {
                ErrorReporter.fail("FILE_VERIFY", "上传暂存校验不一致，未替换目标。");
            }
            check.check();
            ResumeCheckpoints.markResumeCommitting(task, saver);
            publishProgress(task, this, session, "unknown", total, total, "正在提交已校验的上传…");
            // The target must still be what was found before; only then is it replaced.
            if (beforeSignature == null) {
                RemotePathUtil.checkNotExists(sftp, target);
                sftp.chmod(420, RemotePathUtil.escapeGlob(staged));
            } else {
                RemotePathUtil.sizeIfUnchanged(beforeSignature, sftp.lstat(RemotePathUtil.escapeGlob(target)));
                RemotePathUtil.restorePermissions(sftp, staged, before);
                sftp.rm(RemotePathUtil.escapeGlob(target));
            }
            sftp.rename(RemotePathUtil.escapeGlob(staged), RemotePathUtil.escapeGlob(target));
            sftp.rmdir(RemotePathUtil.escapeGlob(stage));
            if (!RemotePathUtil.hashFile(sftp, target, total, check, verification(task, session, total, null)).equals(sourceHash)) {
                ErrorReporter.fail("FILE_VERIFY", "上传结果校验不一致，请核实目标。");
            }
            task.remove("uploadResume");
            task.remove("resumeAvailable");
            task.remove("resumeHostId");
            task.put("status", "completed").put("bytes", total).put("message", "上传完成，结果已核实。");
        } finally {
            copy.delete();
        }
    }

    /**
     * A cancelled upload can't be resumed, so its stage beside the target goes with its record;
     * once the commit has begun (phase committing) it stays for the user to check.
     */
    private static void dropUploadStage(ChannelSftp sftp, JSONObject task) throws Exception {
        JSONObject resume = task.optJSONObject("uploadResume");
        if (resume == null || !resume.optString("phase").equals("staging")) {
            return;
        }
        String stage = resume.getJSONObject("checkpoint").getString("directory");
        try {
            if (RemotePathUtil.exists(sftp, stage + "/data")) {
                sftp.rm(RemotePathUtil.escapeGlob(stage + "/data"));
            }
            if (RemotePathUtil.exists(sftp, stage)) {
                sftp.rmdir(RemotePathUtil.escapeGlob(stage));
            }
        } catch (Exception e) {
            // The stage stays, and the record that names it too.
            return;
        }
        for (String key : new String[] {"uploadResume", "resumeAvailable", "resumeHostId"}) {
            task.remove(key);
        }
    }

    /**
     * Download of one file: received into a private part file (a resume reads the part's bytes
     * again and goes on after them), checked against the remote file, then copied into the picked
     * document and read back. Where private staging is not possible it downloads straight into
     * the document, without resume.
     */
    private void download(ClientSession session, ChannelSftp sftp, Uri destination, JSONObject task, AtomicBoolean cancelled, long startedAt) throws Exception {
        String taskId = task.getString("id");
        String path = task.getString("path");
        CancellationCheck check = () -> checkCancelled(session, cancelled);
        SftpATTRS attrs = sftp.lstat(RemotePathUtil.escapeGlob(path));
        String signature = RemotePathUtil.fingerprint(attrs);
        long total = attrs.getSize();
        File privateDir = context.getNoBackupFilesDir();
        JSONObject checkpoint = task.has("downloadResume") ? DownloadResumeUtils.getDownloadCheckpoint(task) : null;
        task.put("status", "running").put("total", total).put("name", PathUtils.baseName(path));
        ResumeTarget target;
        try {
            target = DownloadResumeUtils.resumeDownload(privateDir, taskId, task, checkpoint, session.hostConfig,
                    session.acceptedFingerprint, path, signature, total, saver);
        } catch (Exception e) {
            if (!DownloadResumeUtils.shouldFallbackResume("download", task, e)) {
                throw e;
            }
            task.put("message", "设备暂不支持安全续传暂存。 本次使用普通下载，中断后请重新下载。");
            saveTask(task);
            downloadPlain(session, sftp, destination, task, cancelled, startedAt, path, signature, total);
            return;
        }
        Function progress = createListener(SyncOptions.DOWNLOAD, task, this, session, startedAt, target.offset);
        String digest;
        try (InputStream remote = sftp.get(RemotePathUtil.escapeGlob(path))) {
            digest = TransferUtils.receiveToFile(remote, target.partFile, target.offset, total, check, progress);
        }
        RemotePathUtil.sizeIfUnchanged(signature, sftp.lstat(RemotePathUtil.escapeGlob(path)));
        DownloadResumeUtils.markDownloadCommitting(task, saver);
        publishProgress(task, this, session, "unknown", total, total, "正在写入所选位置…");
        deliver(destination, target.partFile, digest, total, check, task, session);
        task.put("status", "completed").put("bytes", total).put("message", "下载完成，结果已核实。");
        DownloadResumeUtils.clearCompletedResume(task, privateDir, taskId, false, saver);
    }

    /** Download straight into the picked document: hashed while written, then read back. */
    private void downloadPlain(ClientSession session, ChannelSftp sftp, Uri destination, JSONObject task, AtomicBoolean cancelled,
            long startedAt, String path, String signature, long total) throws Exception {
        CancellationCheck check = () -> checkCancelled(session, cancelled);
        Function progress = createListener(SyncOptions.DOWNLOAD, task, this, session, startedAt, null);
        ByteCounter received = new ByteCounter();
        Function added = bytes -> {
            received.value += (Long) bytes;
            return progress.apply(received.value);
        };
        OutputStream output = context.getContentResolver().openOutputStream(destination, "w");
        if (output == null) {
            ErrorReporter.fail("FILE_WRITE", "无法写入所选位置。");
        }
        KeyValuePair copied;
        try (OutputStream out = output; InputStream remote = sftp.get(RemotePathUtil.escapeGlob(path))) {
            copied = TransferUtil.copy(remote, out, total, check, added);
        }
        RemotePathUtil.sizeIfUnchanged(signature, sftp.lstat(RemotePathUtil.escapeGlob(path)));
        if (!RemotePathUtil.hashFile(sftp, path, total, check, verification(task, session, total, null)).equals(copied.second)) {
            ErrorReporter.fail("FILE_CHANGED", "源文件校验已改变，请重新下载。");
        }
        verifyDelivered(destination, (String) copied.second, total, check, task, session);
        task.put("status", "completed").put("bytes", total).put("message", "下载完成，结果已核实。");
    }

    /** Copies the verified part file into the picked document and reads it back. */
    private void deliver(Uri destination, File part, String digest, long total, CancellationCheck check, JSONObject task, ClientSession session) throws Exception {
        OutputStream output = context.getContentResolver().openOutputStream(destination, "w");
        if (output == null) {
            ErrorReporter.fail("FILE_WRITE", "无法写入所选位置。");
        }
        KeyValuePair copied;
        try (OutputStream out = output; InputStream in = new FileInputStream(part)) {
            copied = TransferUtil.copy(in, out, total, check, null);
        }
        if (!digest.equals(copied.second)) {
            ErrorReporter.fail("FILE_CHANGED", "本机暂存内容已改变，请先核实。");
        }
        verifyDelivered(destination, digest, total, check, task, session);
    }

    private void verifyDelivered(Uri destination, String digest, long total, CancellationCheck check, JSONObject task, ClientSession session) throws Exception {
        InputStream input = context.getContentResolver().openInputStream(destination);
        boolean intact = false;
        if (input != null) {
            try (InputStream in = input) {
                intact = TransferUtils.matchesDigest(in, digest, total, check, verification(task, session, total, null));
            }
        }
        if (!intact) {
            ErrorReporter.fail("FILE_VERIFY", "本机文件校验不通过，请核实所选位置。");
        }
    }

    /**
     * Download of a folder into the picked folder; a resume needs the same folder picked again.
     * Once delivered and verified, the private parts are removed.
     */
    private void downloadFolder(ClientSession session, ChannelSftp sftp, Uri tree, JSONObject task, AtomicBoolean cancelled) throws Exception {
        String taskId = task.getString("id");
        boolean resume = task.has("folderResume");
        if (resume) {
            AppUtils.requireResumable(task);
        }
        task.put("status", "running").put("name", PathUtils.baseName(task.getString("path")));
        ChecksumSource checksums = (size, name) -> verification(task, session, size, name);
        EntryWriteSink stageSink = stageName -> {
            try {
                task.put("stage", stageName == null ? JSONObject.NULL : stageName);
            } catch (Throwable thrown) {
                throw rethrow(thrown);
            }
        };
        ProgressReporter progress = (phase, done, total) -> {
            String status = phase.equals("verifying") || phase.equals("unknown") ? phase : "running";
            String message = phase.equals("creating-stage") ? "正在创建暂存目录…"
                    : phase.equals("verifying") ? "正在核对文件夹…"
                    : phase.equals("unknown") ? "正在交付文件夹…"
                    : phase.equals("completed") ? "文件夹已交付并核实，正在清理暂存…" : "正在下载…";
            publishProgress(task, this, session, status, done, total, message);
        };
        folders.downloadFolder(session, sftp, task.getString("path"), tree, taskId, cancelled, checksums, stageSink, task, saver, resume, progress);
        ResumeFolders.clearResumeParts(context.getNoBackupFilesDir(), taskId);
        for (String key : new String[] {"folderResume", "resumeAvailable", "resumeHostId", "resumeType"}) {
            task.remove(key);
        }
        task.put("status", "completed").put("message", "下载完成，结果已核实。");
    }

    /** The "transfer" verification events of hashing size bytes of the named file. */
    private TransferVerificationUpdater verification(JSONObject task, ClientSession session, long size, String name) {
        return new TransferVerificationUpdater(bytes -> bytes, size, new ByteCounter(), task, name, this, session);
    }

    /** The end of a transfer job: its final state is saved and sent. */
    private void finish(JSONObject task, ClientSession session, AtomicBoolean cancelled, Throwable error) {
        try {
            String taskId = task.getString("id");
            pending.remove(taskId);
            if (error != null) {
                Throwable cause = error instanceof CompletionException && error.getCause() != null ? error.getCause() : error;
                // Once a commit has begun the status is already unknown, and it stays so.
                String status = task.optString("status").equals("unknown") ? "unknown" : cancelled.get() ? "cancelled" : "failed";
                String message = cause instanceof TransferException ? cause.getMessage() : null;
                if (message == null) {
                    message = "传输未完成，请检查网络、路径与权限。";
                }
                if (status.equals("unknown")) {
                    message = message + " 结果待核实，请先核实目标；不会自动重试。";
                }
                task.put("status", status).put("message", message);
                // A cancelled download can't be resumed, so its private parts go. A part that
                // can't be removed stays; the outcome is reported all the same.
                try {
                    DownloadResumeUtils.clearCompletedResume(task, context.getNoBackupFilesDir(), taskId, false, saver);
                    if (status.equals("cancelled") && task.has("folderResume")) {
                        ResumeFolders.clearResumeParts(context.getNoBackupFilesDir(), taskId);
                        for (String key : new String[] {"folderResume", "resumeAvailable", "resumeHostId", "resumeType"}) {
                            task.remove(key);
                        }
                    }
                } catch (Exception ignored) {
                }
            }
            try {
                saveTask(task);
            } catch (Exception e) {
                task.put("message", task.optString("message") + " 任务记录未能保存。");
            }
            publishProgress(task, this, session, task.optString("status"), task.optLong("bytes"), task.optLong("total"), task.optString("message"));
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /** The stored task with this id. */
    private JSONObject findTask(String id) throws Exception {
        JSONObject data = store.loadStore();
        JSONArray tasks = data == null ? null : data.optJSONArray("tasks");
        for (int i = 0; tasks != null && i < tasks.length(); i++) {
            JSONObject task = tasks.optJSONObject(i);
            if (task != null && id.equals(task.optString("id"))) {
                return task;
            }
        }
        ErrorReporter.fail("TASK_MISSING", "任务记录不存在，请刷新。");
        return null;
    }

    /** Replaces the stored record with this task's id, or adds it. */
    public void saveTask(JSONObject task) {
        JSONObject copy;
        synchronized (task) {
            try {
                copy = new JSONObject(task.toString());
            } catch (Throwable thrown) {
                throw rethrow(thrown);
            }
        }
        store.updateStore((Function) value -> {
            try {
                JSONObject data = (JSONObject) value;
                JSONArray tasks = data.getJSONArray("tasks");
                for (int i = 0; i < tasks.length(); i++) {
                    if (copy.getString("id").equals(tasks.getJSONObject(i).optString("id"))) {
                        tasks.put(i, copy);
                        return Unit.INSTANCE;
                    }
                }
                tasks.put(copy);
                return Unit.INSTANCE;
            } catch (Throwable thrown) {
                throw rethrow(thrown);
            }
        });
    }

    /** The cancel check of a single-file transfer. */
    private static void checkCancelled(ClientSession session, AtomicBoolean cancelled) {
        session.ensureOpen();
        if (cancelled.get()) {
            ErrorReporter.fail("TRANSFER_CANCELLED", "已取消，未完成的传输不会交付。");
        }
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
