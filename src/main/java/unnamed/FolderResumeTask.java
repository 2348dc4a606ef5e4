/*
 * Runs one of three folder transfer steps when invoked, chosen by variant, with the untyped slots
 * first to fifth holding that step's inputs. Variant 0 checks a folder resume record in a JSON
 * job, marks it committing with status unknown, saves a copy and reports progress, returning
 * Unit.INSTANCE only when all of that succeeds. Variants 1 and 2 turn expected path entries and a
 * checksum map into FileEntry items and hand them to TransferPlanner.plan with their own helper
 * tags. Validation failures are reported through ErrorReporter and yield null; exceptions
 * propagate unchanged through sneakyThrow.
 */
package unnamed;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public final class FolderResumeTask implements StateListener {
    // 0 = commit a folder resume record, 1 and 2 = plan a folder transfer
    public final byte variant;
    public final Object first;
    public final Object second;
    public final Serializable third;
    public final Object fourth;
    public final ClientSession session;
    public final AtomicBoolean cancelled;
    public final Serializable fifth;

    /**
     * Puts the emitter in third and the reporter in second, the slots invoke casts them back from.
     */
    public FolderResumeTask(JSONObject root, EventChannel progressEmitter, ProgressReporter progressBridge, ByteCounter transferredBytes, ByteCounter accountedBytes, ClientSession client, AtomicBoolean cancelled) {
        this.variant = 0;
        this.first = root;
        this.third = progressEmitter;
        this.second = progressBridge;
        this.fourth = transferredBytes;
        this.fifth = accountedBytes;
        this.session = client;
        this.cancelled = cancelled;
    }

    @Override
    public final Object invoke() {
        try {
            Object result = null;
            switch (this.variant) {
                case 0: {
                    JSONObject root = (JSONObject) this.first;
                    EventChannel progressEmitter = (EventChannel) this.third;
                    ProgressReporter progressBridge = (ProgressReporter) this.second;
                    ByteCounter transferredBytes = (ByteCounter) this.fourth;
                    ByteCounter accountedBytes = (ByteCounter) this.fifth;
                    ClientSession client = this.session;
                    AtomicBoolean cancelled = this.cancelled;
                    // Cancellation is checked before the record is read and again after progress
                    // is reported, just before success is returned.
                    SftpFolderTransfer.checkCancelled(client, cancelled);
                    JSONObject optJSONObject = root.optJSONObject("folderResume");
                    if (optJSONObject == null) {
                        ErrorReporter.report("RESUME_RECORD", "文件夹恢复记录不可用。");
                    } else {
                        // Only a record that stopped while delivering, with nothing but these keys, may be committed
                        boolean delivering = JsonKeys.keySet(optJSONObject).equals(CollectionBase.setOf(new String[]{"phase", "checkpoint", "destination"}))
                                && Check.isEqual(optJSONObject.optString("phase"), "delivering")
                                && optJSONObject.optJSONObject("checkpoint") != null
                                && optJSONObject.optJSONObject("destination") != null;
                        // Example: keys phase, checkpoint and destination, with phase delivering
                        // and both nested objects present, pass; the same record with an extra
                        // key, or with phase committing, fails and is reported as RESUME_STATE.
                        if (delivering) {
                            // The copy is made by reparsing root's text, so the saved object is
                            // separate from root; both get status unknown and phase committing.
                            JSONObject unknown = new JSONObject(root.toString()).put("status", "unknown");
                            unknown.getJSONObject("folderResume").put("phase", "committing");
                            root.put("status", "unknown");
                            optJSONObject.put("phase", "committing");
                            // If the save throws, RESUME_STORE_UNKNOWN is reported and null
                            // returned without reporting progress, while the in-memory root
                            // already carries the committing marks.
                            try {
                                progressEmitter.save(unknown);
                            } catch (Exception saveError) {
                                ErrorReporter.report("RESUME_STORE_UNKNOWN", "交付状态未能确认保存，请先核实；未派发交付。");
                                return result;
                            }
                            // Progress is reported as unknown with the current values of both byte
                            // counters.
                            progressBridge.reportStatus("unknown", transferredBytes.value, accountedBytes.value);
                            SftpFolderTransfer.checkCancelled(client, cancelled);
                            result = Unit.INSTANCE;
                        } else {
                            ErrorReporter.report("RESUME_STATE", "文件夹任务可能已交付，请先核实。");
                        }
                    }
                    return result;
                }
                case 1: {
                    // For variants 1 and 2: first holds the path entries, second the checksum map
                    // keyed by relative path, third the target, fourth the SftpFolderTransfer and
                    // fifth the checksum source.
                    ArrayList directories = (ArrayList) this.first;
                    DocumentRef target = (DocumentRef) this.third;
                    LinkedHashMap checksums = (LinkedHashMap) this.second;
                    SftpFolderTransfer sftpTransferTask = (SftpFolderTransfer) this.fourth;
                    ChecksumSource checksumSource = (ChecksumSource) this.fifth;
                    Iterable entries = ByteArrays.tail(directories, 1);
                    ArrayList fileEntries = new ArrayList<>(CollectionSizing.sizeOf(entries));
                    for (PathEntry entry : (Iterable<PathEntry>) entries) {
                        JSONObject meta = entry.expected;
                        String path = entry.relative;
                        // Only kind "directory" counts as a directory; every other kind is treated
                        // as a file and must have a size and a checksum.
                        boolean isDirectory = Check.isEqual(meta.getString("kind"), "directory");
                        String entryPath = PathUtils.join(path, "/");
                        // Directories get size 0 and an empty hash. Files take "size" from their
                        // metadata and their hash from the checksum map, keyed by the entry's
                        // relative path.
                        long length = isDirectory ? 0L : entry.expected.getLong("size");
                        String hash;
                        if (isDirectory) {
                            hash = "";
                        } else {
                            hash = (String) checksums.get(path);
                            // A file without a checksum aborts the whole plan: TRANSFER_UNKNOWN is
                            // reported and null returned, so no partial list reaches the planner.
                            if (hash == null) {
                                ErrorReporter.report("TRANSFER_UNKNOWN", "目录校验记录不完整。");
                                return result;
                            }
                        }
                        // Example: relative "a/b.txt", kind file, size 120 and checksum h give
                        // FileEntry(PathUtils.join("a/b.txt", "/"), false, 120, h).
                        fileEntries.add(new FileEntry(entryPath, isDirectory, length, hash));
                    }
                    Object handle = target.value;
                    ClientSession client = this.session;
                    AtomicBoolean cancelled = this.cancelled;
                    // Variant 1 passes DispatchTask tag 4, LineTag tags 9 to 12, ProgressHandler
                    // tag 0 and ClosedRemoteTimeout tag 2; each helper shares the session and the
                    // cancellation flag.
                    return TransferPlanner.plan(handle, fileEntries, new DispatchTask(sftpTransferTask, client, cancelled, (byte) 4), new LineTag((byte) 9), new LineTag((byte) 10), new LineTag((byte) 11), new LineTag((byte) 12), new ProgressHandler(sftpTransferTask, checksumSource, client, cancelled, (byte) 0), new ClosedRemoteTimeout(client, cancelled, (byte) 2));
                }
                // Same as variant 1 except for the helper tags: DispatchTask 5, LineTags 15, 16,
                // 17 and 14, ProgressHandler 1 and ClosedRemoteTimeout 9.
                default: {
                    ArrayList directories = (ArrayList) this.first;
                    DocumentRef target = (DocumentRef) this.third;
                    LinkedHashMap checksums = (LinkedHashMap) this.second;
                    SftpFolderTransfer sftpTransferTask = (SftpFolderTransfer) this.fourth;
                    ChecksumSource checksumSource = (ChecksumSource) this.fifth;
                    Iterable entries = ByteArrays.tail(directories, 1);
                    ArrayList fileEntries = new ArrayList<>(CollectionSizing.sizeOf(entries));
                    for (PathEntry pathEntry : (Iterable<PathEntry>) entries) {
                        JSONObject expected = pathEntry.expected;
                        String relative = pathEntry.relative;
                        boolean isDirectory = Check.isEqual(expected.getString("kind"), "directory");
                        String entryPath = PathUtils.join(relative, "/");
                        long length = isDirectory ? 0L : pathEntry.expected.getLong("size");
                        String hash;
                        if (isDirectory) {
                            hash = "";
                        } else {
                            hash = (String) checksums.get(relative);
                            if (hash == null) {
                                ErrorReporter.report("TRANSFER_UNKNOWN", "目录校验记录不完整。");
                                return result;
                            }
                        }
                        fileEntries.add(new FileEntry(entryPath, isDirectory, length, hash));
                    }
                    Object handle = target.value;
                    ClientSession client = this.session;
                    AtomicBoolean cancelled = this.cancelled;
                    return TransferPlanner.plan(handle, fileEntries, new DispatchTask(sftpTransferTask, client, cancelled, (byte) 5), new LineTag((byte) 15), new LineTag((byte) 16), new LineTag((byte) 17), new LineTag((byte) 14), new ProgressHandler(sftpTransferTask, checksumSource, client, cancelled, (byte) 1), new ClosedRemoteTimeout(client, cancelled, (byte) 9));
                }
            }
        } catch (Throwable thrown) {
            // Checked exceptions from the JSON and save calls leave invoke unwrapped, although the
            // method declares none.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Constructor for variants 1 and 2; source fills fourth and checksumSource fills fifth.
     */
    public FolderResumeTask(ArrayList directories, DocumentRef target, LinkedHashMap checksums, Object source, ClientSession session, AtomicBoolean cancelled, ChecksumSource checksumSource, byte variant) {
        this.variant = variant;
        this.first = directories;
        this.third = target;
        this.second = checksums;
        this.fourth = source;
        this.session = session;
        this.cancelled = cancelled;
        this.fifth = checksumSource;
    }

    // Rethrows checked exceptions without declaring them
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at the call site, so callers need not declare it; the
        // method always throws and never returns.
        throw (T) thrown;
    }
}
