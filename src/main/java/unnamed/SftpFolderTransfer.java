/*
 * Copies a remote directory tree over SFTP into a folder the user picked through the Storage
 * Access Framework. It builds the copy inside a hidden ".up-shell-<taskId>.part" folder and hands
 * it to RollbackTracker.deliver only after every file and listing checks out. scanFolderTree walks
 * the source once, filling a pre-order entry list, a map of each directory's child names and a
 * byte total that later passes reuse. downloadFolder stages file bytes in private no-backup
 * storage under a persisted resume record, or falls back to startNormalDownload, which streams
 * straight from SFTP. Shell cleanup runs after success and after failure.
 */
package unnamed;

import android.content.Context;
import android.net.Uri;
import android.os.storage.StorageManager;
import android.provider.DocumentsContract;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.SftpATTRS;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.PosixFilePermissions;
import java.nio.file.attribute.UserPrincipal;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only the Android context; all state for one transfer lives in locals and in the lists,
 * maps and counters passed between the static helpers.
 */
public final class SftpFolderTransfer {
    /**
     * Used for the content resolver that opens documents under the chosen tree, for the no-backup
     * files directory where staged parts live, and for the StorageManager space query.
     */
    public final Context context;

    public SftpFolderTransfer(Context context) {
        this.context = context;
    }

    /**
     * Called between almost every remote or document step so a closed session or a set flag stops
     * work before the next write; ensureOpen runs first, and the condition given to
     * SyncUtils.checkCondition holds only while the flag is unset. The flag is only read here,
     * never reset.
     */
    public static final void checkCancelled(ClientSession session, AtomicBoolean cancelled) {
        session.ensureOpen();
        SyncUtils.checkCondition("TRANSFER_CANCELLED", "\u5df2\u53d6\u6d88\uff0c\u672a\u4ea4\u4ed8\u4e0d\u5b8c\u6574\u76ee\u5f55\u3002",
                !cancelled.get());
    }

    /** Downloads the folder without a resumable stage, after recording why resume is unavailable. */
    public static final void startNormalDownload(JSONObject task, EventChannel resumeStateStore,
            SftpFolderTransfer transfer, ClientSession session, ChannelSftp sftp, String path, Uri treeUri,
            String taskId, AtomicBoolean cancelled, ChecksumSource api, EntryWriteSink entryWriteSink,
            ProgressReporter progress, String message) throws IOException, NoSuchAlgorithmException,
            JSONException, TransferException {
        // The outer try routes every throwable through rethrow, so checked types outside the
        // throws list still propagate unchanged.
        try {
            checkCancelled(session, cancelled);
            // The reason passed in gets a fixed suffix and the task is saved before any remote
            // work, so the stored task carries the combined message even if the run fails later.
            task.put("message",
                    message.concat(" \u672c\u6b21\u4f7f\u7528\u666e\u901a\u4e0b\u8f7d\uff0c\u4e2d\u65ad\u540e\u8bf7\u91cd\u65b0\u4e0b\u8f7d\u3002"));
            resumeStateStore.save(task);
            Context context = transfer.context;
            // A separate instance over the same context is handed to the delivery task below; it
            // holds no state other than the context.
            SftpFolderTransfer plainTransfer = new SftpFolderTransfer(context);
            DocumentNode fromTreeUri = DocumentNode.fromTreeUri(context, treeUri);
            String baseName = PathUtils.baseName(path);
            boolean validName = false;
            // Accepts 1 to 240 characters and rejects "." and "..", then rejects any slash,
            // backslash, C0 control character or DEL; "photos" passes, while "a/b" or a
            // 241-character name ends with FILE_NAME.
            if (1 <= baseName.length() && baseName.length() < 241 && !baseName.equals(".") && !baseName.equals("..")) {
                Pattern compile = Pattern.compile("[/\\\\\\x00-\\x1f\\x7f]");
                if (!compile.matcher(baseName).find()) {
                    validName = true;
                }
            }
            if (!validName) {
                ErrorReporter.report("FILE_NAME",
                        "\u540d\u79f0\u4e0d\u80fd\u542b\u8def\u5f84\u5206\u9694\u7b26\u6216\u63a7\u5236\u5b57\u7b26\u3002");
                return;
            }
            // Stops before creating anything if the tree already has a child with the folder's
            // name, so an existing child of that name is left untouched.
            if (fromTreeUri.findChild(baseName) != null) {
                ErrorReporter.report("LOCAL_EXISTS",
                        "\u76ee\u6807\u5df2\u5b58\u5728\u540c\u540d\u76ee\u5f55\uff0c\u8bf7\u9009\u62e9\u5176\u4ed6\u76ee\u5f55\uff1b\u539f\u8d44\u6599\u672a\u6539\u52a8\u3002");
                return;
            }
            ArrayList entries = new ArrayList();
            LinkedHashMap listings = new LinkedHashMap();
            ByteCounter totalBytes = new ByteCounter();
            // Fills entries in pre-order, listings with each directory's child-name set keyed by
            // remote path, and totalBytes with the summed size of regular files; the scan starts
            // at depth 0 with root and current path both set to path.
            scanFolderTree(entries, sftp, totalBytes, path, listings, session, cancelled, path, 0);
            // The first entry is the scanned root itself; if its recorded kind is no longer
            // "directory" the download stops with FILE_KIND.
            if (!Check.areEqual(((PathEntry) Lists.first(entries)).expected.getString("kind"), "directory")) {
                ErrorReporter.report("FILE_KIND",
                        "\u76ee\u6807\u5df2\u7ecf\u4e0d\u662f\u6587\u4ef6\u5939\uff0c\u8bf7\u5237\u65b0\u540e\u91cd\u8bd5\u3002");
                return;
            }
            // documentRef holds the shell folder while it is still a stage; both cleanup calls
            // below receive whatever it holds at that moment.
            DocumentRef documentRef = new DocumentRef();
            RollbackTracker rollbackTracker = new RollbackTracker();
            ByteCounter doneBytes = new ByteCounter();
            ByteCounter reportedBytes = new ByteCounter();
            try {
                checkCancelled(session, cancelled);
                progress.report("creating-stage", doneBytes.value, totalBytes.value);
                checkCancelled(session, cancelled);
                // The shell folder's name embeds the task id, so task "42" gives
                // ".up-shell-42.part" and stages of different tasks get different names.
                DocumentNode createDirectory = fromTreeUri.createDirectory(".up-shell-" + taskId + ".part");
                if (createDirectory == null) {
                    throw new TransferException("FILE_WRITE", "\u6240\u9009\u76ee\u5f55\u4e0d\u53ef\u5199\u3002");
                }
                documentRef.value = createDirectory;
                Object stageName;
                // getName is captured as a value-or-failure so a provider exception here does not
                // abort the run; the sink then receives null instead of a name.
                try {
                    stageName = createDirectory.getName();
                } catch (Throwable thrown) {
                    stageName = new FailureResult(thrown);
                }
                entryWriteSink.accept(stageName instanceof FailureResult ? null : stageName);
                // folders maps a relative directory path to its created document, seeded with ""
                // for the shell folder so top-level entries find a parent.
                KeyValuePair rootPair = new KeyValuePair("", documentRef.value);
                LinkedHashMap folders = new LinkedHashMap(MapUtils.mapCapacity(1));
                folders.put(rootPair.first, rootPair.second);
                LinkedHashMap digests = new LinkedHashMap();
                int size = entries.size();
                int index = 0;
                // scanFolderTree adds a directory before recursing into it, so each directory's
                // document is in folders before any child is reached; reordering entries would
                // make the parent lookup fail with FILE_WRITE.
                while (index < size) {
                    PathEntry pathEntry = (PathEntry) entries.get(index);
                    index++;
                    checkCancelled(session, cancelled);
                    // Re-stats the remote entry against the metadata recorded at scan time before
                    // anything is created for it.
                    RemotePathUtil.statIfMatches(sftp, pathEntry.path, pathEntry.expected, false);
                    checkCancelled(session, cancelled);
                    // An empty relative path marks the scanned root, which the shell folder itself
                    // stands for, so no document is created.
                    if (pathEntry.relative.length() == 0) {
                        continue;
                    }
                    String relative = pathEntry.relative;
                    // The key looked up must equal the relative path under which the parent
                    // directory was put into folders, or "" for the shell folder.
                    String pathKey = PathUtils.pathKey(relative, relative);
                    String entryName = PathUtils.baseName(pathEntry.path);
                    // The entry's own name is checked again before a document is created with it.
                    RemotePathUtil.checkFileName(entryName);
                    DocumentNode parent = (DocumentNode) folders.get(pathKey);
                    if (parent == null) {
                        throw new TransferException("FILE_WRITE",
                                "\u672c\u673a\u76ee\u6807\u76ee\u5f55\u65e0\u6cd5\u8bfb\u53d6\u3002");
                    }
                    if (Check.areEqual(pathEntry.expected.getString("kind"), "directory")) {
                        DocumentNode childDirectory = parent.createDirectory(entryName);
                        if (childDirectory == null) {
                            throw new TransferException("FILE_WRITE",
                                    "\u65e0\u6cd5\u521b\u5efa\u672c\u673a\u5b50\u76ee\u5f55\u3002");
                        }
                        // A provider may return a document under a different display name; a
                        // mismatch aborts with FILE_NAME rather than delivering a tree whose names
                        // differ from the source.
                        if (!Check.areEqual(childDirectory.getName(), entryName)) {
                            throw new TransferException("FILE_NAME",
                                    "\u6587\u4ef6\u63d0\u4f9b\u65b9\u6539\u53d8\u4e86\u76ee\u5f55\u540d\u79f0\uff0c\u672a\u4ea4\u4ed8\u4e0d\u4e00\u81f4\u7ed3\u6784\u3002");
                        }
                        // Registered under its relative path so its children, which come later in
                        // pre-order, can find it.
                        folders.put(pathEntry.relative, childDirectory);
                        continue;
                    }
                    DocumentNode createFile = parent.createFile(entryName);
                    if (createFile == null) {
                        throw new TransferException("FILE_WRITE", "\u65e0\u6cd5\u521b\u5efa\u672c\u673a\u6587\u4ef6\u3002");
                    }
                    if (!Check.areEqual(createFile.getName(), entryName)) {
                        throw new TransferException("FILE_NAME",
                                "\u6587\u4ef6\u63d0\u4f9b\u65b9\u6539\u53d8\u4e86\u6587\u4ef6\u540d\u79f0\uff0c\u672a\u4ea4\u4ed8\u4e0d\u4e00\u81f4\u7ed3\u6784\u3002");
                    }
                    // A null stream from the resolver is treated as an unwritable tree and aborts
                    // with FILE_WRITE.
                    OutputStream openOutputStream = context.getContentResolver().openOutputStream(createFile.getUri(), "w");
                    if (openOutputStream == null) {
                        throw new TransferException("FILE_WRITE", "\u65e0\u6cd5\u5199\u5165\u6240\u9009\u76ee\u5f55\u3002");
                    }
                    KeyValuePair copyWithDigest;
                    // The nested try blocks act like try-with-resources: on failure the stream is
                    // passed with the throwable to Check.closeFinally and the throwable is
                    // rethrown; on success the remote input is closed before the local output.
                    try {
                        InputStream inputStream = sftp.get(RemotePathUtil.escapeGlob(pathEntry.path));
                        try {
                            // The copy is bounded by the scanned size and returns a pair whose
                            // first value is the byte count and second the digest of the copied
                            // bytes, as the casts below expect.
                            copyWithDigest = TransferUtil.copy(inputStream, openOutputStream,
                                    pathEntry.expected.getLong("size"), new ClosedRemoteTimeout(session, cancelled, (byte) 10),
                                    new ActionTask(doneBytes, reportedBytes, progress, totalBytes, (byte) 2));
                        } catch (Throwable thrown) {
                            Check.closeFinally(inputStream, thrown);
                            throw thrown;
                        }
                        inputStream.close();
                    } catch (Throwable thrown) {
                        Check.closeFinally(openOutputStream, thrown);
                        throw thrown;
                    }
                    openOutputStream.close();
                    // The copied byte count, not the scanned size, is the length used for both
                    // later hashes.
                    long longValue = ((Number) copyWithDigest.first).longValue();
                    String digest = (String) copyWithDigest.second;
                    // digests collects each file's digest by relative path for the delivery task
                    // built after the verification pass.
                    digests.put(pathEntry.relative, digest);
                    // The remote file is re-stated and hashed again through the SFTP channel with
                    // the algorithm api picks for its length and name; a digest differing from the
                    // copied one means the source changed during the copy.
                    RemotePathUtil.statIfMatches(sftp, pathEntry.path, pathEntry.expected, false);
                    if (!RemotePathUtil.hashFile(sftp, pathEntry.path, longValue, new ClosedRemoteTimeout(session, cancelled, (byte) 6),
                            api.algorithmFor(longValue, entryName)).equals(digest)) {
                        throw new TransferException("FILE_CHANGED",
                                "\u6e90\u6587\u4ef6\u6821\u9a8c\u5df2\u6539\u53d8\uff0c\u672a\u4ea4\u4ed8\u4e0d\u4e00\u81f4\u76ee\u5f55\u3002");
                    }
                    boolean verifyDigest = false;
                    // Reading the written document back against the same digest checks what the
                    // provider stored; a null input stream leaves verifyDigest false and so also
                    // fails with FILE_VERIFY.
                    InputStream openInputStream = context.getContentResolver().openInputStream(createFile.getUri());
                    if (openInputStream != null) {
                        try {
                            verifyDigest = TransferUtils.matchesDigest(openInputStream, digest, longValue,
                                    new ClosedRemoteTimeout(session, cancelled, (byte) 7),
                                    api.algorithmFor(longValue, entryName));
                        } catch (Throwable thrown) {
                            Check.closeFinally(openInputStream, thrown);
                            throw thrown;
                        }
                        openInputStream.close();
                    }
                    if (!verifyDigest) {
                        throw new TransferException("FILE_VERIFY",
                                "\u672c\u673a\u6587\u4ef6\u6821\u9a8c\u4e0d\u901a\u8fc7\uff0c\u672a\u4ea4\u4ed8\u76ee\u5f55\u3002");
                    }
                }
                // Second pass over all entries: every directory is listed again and its child
                // names must equal the set recorded during the scan, so entries added or removed
                // while downloading stop delivery.
                progress.report("verifying", doneBytes.value, totalBytes.value);
                int verifySize = entries.size();
                int verifyIndex = 0;
                while (verifyIndex < verifySize) {
                    PathEntry pathEntry = (PathEntry) entries.get(verifyIndex);
                    verifyIndex++;
                    checkCancelled(session, cancelled);
                    RemotePathUtil.statIfMatches(sftp, pathEntry.path, pathEntry.expected, false);
                    if (!Check.areEqual(pathEntry.expected.getString("kind"), "directory")) {
                        continue;
                    }
                    // Only LsEntry items are kept, and "." and ".." are dropped below to match how
                    // scanFolderTree built the recorded set.
                    Iterable listing = sftp.ls(RemotePathUtil.escapeGlob(pathEntry.path));
                    ArrayList lsEntries = new ArrayList();
                    for (Object next : listing) {
                        if (next instanceof ChannelSftp.LsEntry) {
                            lsEntries.add(next);
                        }
                    }
                    ArrayList names = new ArrayList(CollectionSizing.sizeOf(lsEntries));
                    for (Object next : lsEntries) {
                        names.add(((ChannelSftp.LsEntry) next).getFilename());
                    }
                    ArrayList childNames = new ArrayList();
                    for (Object next : names) {
                        String childName = (String) next;
                        if (!Check.areEqual(childName, ".") && !Check.areEqual(childName, "..")) {
                            childNames.add(next);
                        }
                    }
                    checkCancelled(session, cancelled);
                    Set set = (Set) listings.get(pathEntry.path);
                    // A directory missing from listings, or any difference in names, fails with
                    // FILE_CHANGED; a recorded set {a, b} against a live listing of a, b, c fails.
                    if (!(set != null && ByteArrays.toSet(childNames).equals(set))) {
                        throw new TransferException("FILE_CHANGED",
                                "\u6e90\u6587\u4ef6\u5939\u5185\u5bb9\u5df2\u6539\u53d8\uff0c\u672a\u4ea4\u4ed8\u76ee\u5f55\u3002");
                    }
                    // Stat again after listing so a change made during the ls call is also caught.
                    RemotePathUtil.statIfMatches(sftp, pathEntry.path, pathEntry.expected, false);
                }
                // The checker, progress step, file and directory sinks and the entry delivery task
                // are the callbacks deliver uses to finish the folder under baseName;
                // rollbackTracker.state is what both cleanup calls receive.
                DocumentChecker documentChecker = new DocumentChecker(fromTreeUri, baseName, (byte) 3);
                ProgressStep progressStep = new ProgressStep(progress, doneBytes, totalBytes, session, cancelled, (byte) 2);
                FileSink fileSink = new FileSink(documentRef, baseName, (byte) 2);
                DirectorySink directorySink = new DirectorySink(documentRef, (byte) 2);
                FolderResumeTask folderResumeTask = new FolderResumeTask(entries, documentRef, digests, plainTransfer, session,
                        cancelled, api, (byte) 2);
                rollbackTracker.deliver(baseName, documentChecker, progressStep, fileSink, directorySink, folderResumeTask);
                // Cleared only after deliver returns, so a failure inside deliver still hands the
                // shell folder to the cleanup in the catch block.
                documentRef.value = null;
                progress.report("completed", doneBytes.value, totalBytes.value);
            } catch (Throwable thrown) {
                // The same cleanup call also follows the try, so it runs on both the failure and
                // the success path; on failure the original throwable is rethrown afterwards.
                StageFolders.cleanUp(taskId, documentRef.value, rollbackTracker.state);
                throw thrown;
            }
            StageFolders.cleanUp(taskId, documentRef.value, rollbackTracker.state);
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    /**
     * Recursive pre-order walk of the remote tree. Each call handles one path: it enforces the
     * limits, checks the kind with lstat, appends a PathEntry, and for a directory validates and
     * records its child names before recursing into each in listing order. root stays fixed across
     * calls so every relative path is computed against the scanned folder.
     */
    public static final void scanFolderTree(ArrayList entries, ChannelSftp channelSftp, ByteCounter byteCounter,
            String root, LinkedHashMap listings, ClientSession session, AtomicBoolean cancelled, String path,
            int depth) {
        try {
            checkCancelled(session, cancelled);
            // Limits are checked before the entry is added; depth is 0 at the root, so the deepest
            // accepted path is at depth 63, and at most 10,000 entries are collected, the 10,001st
            // call hitting FILE_LIMIT.
            if (!(depth < 64 && entries.size() < 10000)) {
                ErrorReporter.report("FILE_LIMIT", "\u6587\u4ef6\u5939\u8d85\u8fc7 10,000 \u9879\u6216 64 \u5c42\u9650\u5236\u3002");
                return;
            }
            // lstat does not follow symbolic links, so a link is reported as a link and rejected
            // below rather than traversed to its target.
            SftpATTRS lstat = channelSftp.lstat(RemotePathUtil.escapeGlob(path));
            // Only plain directories and regular files pass; links and any other file type fail
            // with FILE_KIND.
            if (lstat.isLink() || (!lstat.isDir() && !lstat.isReg())) {
                ErrorReporter.report("FILE_KIND",
                        "\u6587\u4ef6\u5939\u542b\u7b26\u53f7\u94fe\u63a5\u6216\u7279\u6b8a\u6587\u4ef6\uff0c\u8bf7\u5355\u72ec\u5904\u7406\uff1b\u672a\u4e0b\u8f7d\u5230\u76ee\u6807\u76ee\u5f55\u3002");
                return;
            }
            // This JSON supplies the kind, size, modified and mode fields read later by the write
            // loops and the manifest, and is the expected metadata for every statIfMatches call.
            JSONObject metadataJson = RemotePathUtil.toMetadataJson(lstat);
            if (lstat.isDir()) {
                RemotePathUtil.resolveDirectory(channelSftp, path);
            }
            // Regular file sizes are summed against a 4294967296-byte ceiling; two 3 GiB files
            // exceed it on the second addition.
            if (lstat.isReg()) {
                byteCounter.value = SetUtils.addWithinLimit(byteCounter.value, lstat.getSize(), 4294967296L,
                        "\u5355\u6b21\u6587\u4ef6\u5939\u4e0b\u8f7d\u4e0a\u9650 4 GiB\u3002");
            }
            // The entry is appended before any child is visited, which gives the pre-order the
            // write loops rely on.
            entries.add(new PathEntry(metadataJson, path, PathUtils.join(path, root)));
            if (lstat.isDir()) {
                Iterable listing = channelSftp.ls(RemotePathUtil.escapeGlob(path));
                ArrayList lsEntries = new ArrayList();
                for (Object next : listing) {
                    if (next instanceof ChannelSftp.LsEntry) {
                        lsEntries.add(next);
                    }
                }
                ArrayList children = new ArrayList();
                for (Object next : lsEntries) {
                    ChannelSftp.LsEntry lsEntry = (ChannelSftp.LsEntry) next;
                    if (!Check.areEqual(lsEntry.getFilename(), ".") && !Check.areEqual(lsEntry.getFilename(), "..")) {
                        children.add(next);
                    }
                }
                ArrayList childNames = new ArrayList(CollectionSizing.sizeOf(children));
                for (Object next : children) {
                    String filename = ((ChannelSftp.LsEntry) next).getFilename();
                    // Child names get the same rules as the top folder name; the first bad name
                    // ends the scan of this directory with FILE_NAME.
                    if (!(1 <= filename.length() && filename.length() < 241) || filename.equals(".") || filename.equals("..")) {
                        ErrorReporter.report("FILE_NAME",
                                "\u540d\u79f0\u4e0d\u80fd\u542b\u8def\u5f84\u5206\u9694\u7b26\u6216\u63a7\u5236\u5b57\u7b26\u3002");
                        return;
                    }
                    Pattern compile = Pattern.compile("[/\\\\\\x00-\\x1f\\x7f]");
                    if (compile.matcher(filename).find()) {
                        ErrorReporter.report("FILE_NAME",
                                "\u540d\u79f0\u4e0d\u80fd\u542b\u8def\u5f84\u5206\u9694\u7b26\u6216\u63a7\u5236\u5b57\u7b26\u3002");
                        return;
                    }
                    childNames.add(filename);
                }
                // The name set is stored only after every child name passed, keyed by remote path;
                // both later listing checks compare fresh listings against it.
                checkCancelled(session, cancelled);
                listings.put(path, ByteArrays.toSet(childNames));
                int size = childNames.size();
                // Children are visited in listing order with depth one greater, so the limit check
                // above sees the true nesting.
                for (int i = 0; i < size; i++) {
                    scanFolderTree(entries, channelSftp, byteCounter, root, listings, session, cancelled,
                            RemotePathUtil.joinPath(path, (String) childNames.get(i)), depth + 1);
                }
            }
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    /** Checks that no scanned source directory gained or lost children since the scan. */
    public static final void verifySourceTree(ArrayList entries, ChannelSftp channelSftp, LinkedHashMap listings,
            ClientSession session, AtomicBoolean cancelled) {
        // Shares entries and listings with the scan; each directory is stat-checked, listed,
        // compared by name set and stat-checked again, while files only get the stat check.
        try {
            int size = entries.size();
            int index = 0;
            while (index < size) {
                PathEntry scanEntry = (PathEntry) entries.get(index);
                index++;
                checkCancelled(session, cancelled);
                String path = scanEntry.path;
                JSONObject expected = scanEntry.expected;
                RemotePathUtil.statIfMatches(channelSftp, path, expected, false);
                if (!Check.areEqual(expected.getString("kind"), "directory")) {
                    continue;
                }
                Iterable listing = channelSftp.ls(RemotePathUtil.escapeGlob(path));
                ArrayList lsEntries = new ArrayList();
                for (Object next : listing) {
                    if (next instanceof ChannelSftp.LsEntry) {
                        lsEntries.add(next);
                    }
                }
                ArrayList names = new ArrayList(CollectionSizing.sizeOf(lsEntries));
                for (Object next : lsEntries) {
                    names.add(((ChannelSftp.LsEntry) next).getFilename());
                }
                ArrayList childNames = new ArrayList();
                for (Object next : names) {
                    String name = (String) next;
                    if (!Check.areEqual(name, ".") && !Check.areEqual(name, "..")) {
                        childNames.add(next);
                    }
                }
                checkCancelled(session, cancelled);
                Set set = (Set) listings.get(path);
                if (!(set != null && ByteArrays.toSet(childNames).equals(set))) {
                    ErrorReporter.report("FILE_CHANGED",
                            "\u6e90\u6587\u4ef6\u5939\u5185\u5bb9\u5df2\u6539\u53d8\uff0c\u672a\u4ea4\u4ed8\u76ee\u5f55\u3002");
                    // The loop stops at the first differing directory after reporting
                    // FILE_CHANGED.
                    break;
                }
                RemotePathUtil.statIfMatches(channelSftp, path, expected, false);
            }
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    /**
     * Resumable download. With includeRoot false it probes private storage, checks space, writes a
     * fresh resume record to the task and store, then stages file data; with includeRoot true it
     * skips probe and space check and requires the task's existing folderResume record to name the
     * same destination. Staged parts are then copied into a shell folder, checked against their
     * digests and the source listings, and delivered.
     */
    public final void downloadFolder(ClientSession session, ChannelSftp sftp, String path, Uri treeUri, String taskId,
            AtomicBoolean cancelled, ChecksumSource api, EntryWriteSink entryWriteSink, JSONObject task,
            EventChannel resumeStateStore, boolean includeRoot, ProgressReporter progress) {
        try {
            JSONObject hostConfig = session.hostConfig;
            Context context = this.context;
            Path probe = null;
            boolean stagingSupported;
            // The probe and later space check run only when includeRoot is false; with includeRoot
            // true staging is taken as usable.
            if (!includeRoot) {
                File noBackupFilesDir = context.getNoBackupFilesDir();
                Set dirPermissions = ResumeFolders.dirPermissions;
                boolean probeOk;
                // Probe that private storage yields regular, single-link, owner-only files for staging.
                try {
                    Path dirPath = noBackupFilesDir.toPath();
                    LinkOption noFollowLinks = ResumeFolders.noFollowLinks;
                    // The no-backup directory must be a directory without following links; its
                    // owner is then the expected owner of the probe file.
                    SyncUtils.checkCondition("RESUME_MISSING", "\u672c\u673a\u79c1\u6709\u76ee\u5f55\u4e0d\u53ef\u7528\u3002",
                            Files.isDirectory(dirPath, noFollowLinks));
                    UserPrincipal owner = Files.getOwner(noBackupFilesDir.toPath(), noFollowLinks);
                    Set filePermissions = ResumeFolders.filePermissions;
                    // The temp file is created with ResumeFolders.filePermissions, and the checks
                    // below confirm the filesystem kept exactly that set.
                    probe = Files.createTempFile(noBackupFilesDir.toPath(), ".up-folder-probe-", ".tmp",
                            PosixFilePermissions.asFileAttribute(filePermissions));
                    BasicFileAttributes readAttributes = Files.readAttributes(probe, BasicFileAttributes.class,
                            noFollowLinks);
                    // A filesystem without the unix attribute view makes getAttribute throw, which
                    // the catch turns into a failed probe; a non-numeric value gives a null link
                    // count and also fails.
                    Object attribute = Files.getAttribute(probe, "unix:nlink", noFollowLinks);
                    Number number = attribute instanceof Number ? (Number) attribute : null;
                    Long linkCount = number != null ? Long.valueOf(number.longValue()) : null;
                    // Every condition must hold: a regular, empty file with exactly one hard link,
                    // the directory's owner and exactly the requested permissions; a link count of
                    // 2 makes probeOk false.
                    probeOk = readAttributes.isRegularFile() && readAttributes.size() == 0L && linkCount != null
                            && linkCount.longValue() == 1L
                            && Check.areEqual(Files.getOwner(probe, noFollowLinks), owner)
                            && Check.areEqual(Files.getPosixFilePermissions(probe, noFollowLinks), filePermissions);
                } catch (Throwable thrown) {
                    // Only I/O, unsupported-operation, illegal-argument, security and
                    // TransferException failures count as a failed probe; anything else
                    // propagates.
                    if (!(thrown instanceof IOException || thrown instanceof UnsupportedOperationException
                            || thrown instanceof IllegalArgumentException || thrown instanceof SecurityException
                            || thrown instanceof TransferException)) {
                        throw thrown;
                    }
                    probeOk = false;
                } finally {
                    // The probe file is removed whether or not the checks passed; probe stays null
                    // if creation itself threw.
                    if (probe != null) {
                        Files.deleteIfExists(probe);
                    }
                }
                stagingSupported = probeOk;
            } else {
                stagingSupported = true;
            }
            String fallbackReason;
            // A failed probe hands the whole call to the plain path and returns; this reason is
            // the text startNormalDownload appends its suffix to.
            if (includeRoot || stagingSupported) {
                fallbackReason = null;
            } else {
                fallbackReason = "\u8bbe\u5907\u6682\u4e0d\u652f\u6301\u5b89\u5168\u7eed\u4f20\u6682\u5b58\u3002";
            }
            if (fallbackReason != null) {
                startNormalDownload(task, resumeStateStore, this, session, sftp, path, treeUri, taskId, cancelled, api,
                        entryWriteSink, progress, fallbackReason);
                return;
            }
            DocumentNode fromTreeUri = DocumentNode.fromTreeUri(context, treeUri);
            String baseName = PathUtils.baseName(path);
            boolean validName = false;
            // Same name rules as the plain path, applied here before this path's own scan.
            if (1 <= baseName.length() && baseName.length() < 241 && !baseName.equals(".") && !baseName.equals("..")) {
                Pattern compile = Pattern.compile("[/\\\\\\x00-\\x1f\\x7f]");
                if (!compile.matcher(baseName).find()) {
                    validName = true;
                }
            }
            if (!validName) {
                ErrorReporter.report("FILE_NAME",
                        "\u540d\u79f0\u4e0d\u80fd\u542b\u8def\u5f84\u5206\u9694\u7b26\u6216\u63a7\u5236\u5b57\u7b26\u3002");
                return;
            }
            if (fromTreeUri.findChild(baseName) != null) {
                ErrorReporter.report("LOCAL_EXISTS",
                        "\u76ee\u6807\u5df2\u5b58\u5728\u540c\u540d\u76ee\u5f55\uff0c\u8bf7\u9009\u62e9\u5176\u4ed6\u76ee\u5f55\uff1b\u539f\u8d44\u6599\u672a\u6539\u52a8\u3002");
                return;
            }
            ArrayList entries = new ArrayList();
            LinkedHashMap listings = new LinkedHashMap();
            ByteCounter byteCounter = new ByteCounter();
            // The scan runs once; its entries, listings and byte total are reused for the
            // manifest, the staging callbacks and the final source check.
            scanFolderTree(entries, sftp, byteCounter, path, listings, session, cancelled, path, 0);
            if (!Check.areEqual(((PathEntry) Lists.first(entries)).expected.getString("kind"), "directory")) {
                ErrorReporter.report("FILE_KIND",
                        "\u76ee\u6807\u5df2\u7ecf\u4e0d\u662f\u6587\u4ef6\u5939\uff0c\u8bf7\u5237\u65b0\u540e\u91cd\u8bd5\u3002");
                return;
            }
            // Compares the scan total with what the volume holding the no-backup directory can
            // allocate; any exception leaves allocatable null and lets staging proceed, while 3
            // GiB needed against 2 GiB allocatable falls back to the plain path.
            if (!includeRoot) {
                Long allocatable = null;
                try {
                    StorageManager storageManager = context.getSystemService(StorageManager.class);
                    allocatable = storageManager.getAllocatableBytes(
                            storageManager.getUuidForPath(context.getNoBackupFilesDir()));
                } catch (Exception ignored) {
                }
                long needed = byteCounter.value;
                String spaceReason;
                if (allocatable != null && needed > allocatable) {
                    spaceReason = "\u8bbe\u5907\u6682\u5b58\u7a7a\u95f4\u4e0d\u8db3\u3002";
                } else {
                    spaceReason = null;
                }
                if (spaceReason != null) {
                    startNormalDownload(task, resumeStateStore, this, session, sftp, path, treeUri, taskId, cancelled,
                            api, entryWriteSink, progress, spaceReason);
                    return;
                }
            }
            // The tree's authority and document id identify the destination stored in, or compared
            // with, the resume record.
            String authority = treeUri.getAuthority();
            if (authority == null) {
                ErrorReporter.report("URI_INVALID", "\u8bf7\u91cd\u65b0\u9009\u62e9\u4e0b\u8f7d\u76ee\u5f55\u3002");
                return;
            }
            String treeDocumentId = DocumentsContract.getTreeDocumentId(treeUri);
            // A resume record needs the session's accepted fingerprint, so a session without one
            // stops here with RESUME_IDENTITY.
            String hostIdentity = session.acceptedFingerprint;
            if (hostIdentity == null) {
                ErrorReporter.report("RESUME_IDENTITY", "\u8bf7\u5148\u6838\u5b9e\u670d\u52a1\u5668\u8eab\u4efd\u3002");
                return;
            }
            // One RemoteFileInfo per scanned entry, keyed by the relative path joined with "/" and
            // carrying kind, size, modification time and mode; the checkpoint and the staging step
            // receive this list.
            ArrayList manifest = new ArrayList(CollectionSizing.sizeOf(entries));
            for (Object next : entries) {
                PathEntry scanEntry = (PathEntry) next;
                JSONObject expected = scanEntry.expected;
                String relativePath = PathUtils.join(scanEntry.relative, "/");
                boolean isDirectory = Check.areEqual(expected.getString("kind"), "directory");
                long size = expected.getLong("size");
                long modified = expected.getLong("modified");
                long mode = expected.getLong("mode");
                manifest.add(new RemoteFileInfo(relativePath, isDirectory, size, modified, mode));
            }
            int capacity = MapUtils.mapCapacity(CollectionSizing.sizeOf(entries));
            // Maps the same joined keys back to scan entries for the staging lookups; capacity
            // never drops below 16.
            LinkedHashMap entriesByPath = new LinkedHashMap(capacity < 16 ? 16 : capacity);
            for (Object next : entries) {
                entriesByPath.put(PathUtils.join(((PathEntry) next).relative, "/"), next);
            }
            // Each manifest path gets its position in the comparator's sorted order, and that
            // position later selects the staged part file, so part indices follow the sorted
            // manifest rather than the scan order.
            Iterable sortedManifest = Lists.sortedWith(manifest, new EntryComparator((byte) 3));
            ArrayList indexPairs = new ArrayList(CollectionSizing.sizeOf(sortedManifest));
            int position = 0;
            for (Object next : sortedManifest) {
                indexPairs.add(new KeyValuePair(((RemoteFileInfo) next).path, Integer.valueOf(position)));
                position++;
            }
            Map indexByPath = MapUtils.toMap(indexPairs);
            // Continuing an existing record: the task must carry folderResume with a destination
            // equal to the tree just chosen.
            if (includeRoot) {
                JSONObject destination = AppUtils.treeDocumentJson(authority, treeDocumentId);
                JSONObject folderResume = task.optJSONObject("folderResume");
                if (folderResume == null) {
                    ErrorReporter.report("RESUME_RECORD", "\u6587\u4ef6\u5939\u6062\u590d\u8bb0\u5f55\u4e0d\u53ef\u7528\u3002");
                    return;
                }
                JSONObject savedDestination = folderResume.optJSONObject("destination");
                if (savedDestination == null) {
                    ErrorReporter.report("RESUME_RECORD", "\u6240\u9009\u76ee\u5f55\u8eab\u4efd\u4e0d\u53ef\u7528\u3002");
                    return;
                }
                // The saved destination must have exactly the keys authority and documentId, both
                // strings, each equal to the current tree's; an extra key or a different document
                // id fails with RESUME_DESTINATION.
                if (!(JsonKeys.keySet(savedDestination).equals(CollectionBase.setOf(new String[]{"authority", "documentId"}))
                        && savedDestination.opt("authority") instanceof String
                        && savedDestination.opt("documentId") instanceof String
                        && Check.areEqual(savedDestination.optString("authority"), destination.getString("authority"))
                        && Check.areEqual(savedDestination.optString("documentId"), destination.getString("documentId")))) {
                    ErrorReporter.report("RESUME_DESTINATION",
                            "\u8bf7\u9009\u62e9\u539f\u6765\u7684\u4e0b\u8f7d\u76ee\u5f55\uff0c\u518d\u7ee7\u7eed\u4efb\u52a1\u3002");
                    return;
                }
            } else {
                // Otherwise a new checkpoint is built from the task id, host config, fingerprint,
                // remote path and manifest.
                JSONObject checkpoint = AppStorageUtils.buildFolderManifest(taskId, hostConfig, hostIdentity, path, manifest);
                boolean isDownload = Check.areEqual(task.optString("direction"), "download");
                boolean recordable;
                // A record is created only for a running download task that has none yet, whose id
                // equals the checkpoint's and whose path equals the checkpoint identity's path.
                if (isDownload && Check.areEqual(task.optString("status"), "running") && !task.has("folderResume")
                        && Check.areEqual(task.optString("id"), checkpoint.optString("id"))) {
                    String taskPath = task.optString("path");
                    JSONObject identity = checkpoint.optJSONObject("identity");
                    recordable = Check.areEqual(taskPath, identity != null ? identity.optString("path") : null);
                } else {
                    recordable = false;
                }
                if (!recordable) {
                    ErrorReporter.report("RESUME_RECORD",
                            "\u6587\u4ef6\u5939\u4efb\u52a1\u72b6\u6001\u4e0d\u9002\u5408\u521b\u5efa\u6062\u590d\u8bb0\u5f55\u3002");
                    return;
                }
                KeyValuePair[] recordPairs = new KeyValuePair[3];
                JSONObject destination = AppUtils.treeDocumentJson(authority, treeDocumentId);
                recordPairs[0] = new KeyValuePair("phase", "receiving");
                // The checkpoint is deep-copied through its JSON text so the record does not share
                // the object buildFolderManifest returned.
                recordPairs[1] = new KeyValuePair("checkpoint", new JSONObject(checkpoint.toString()));
                recordPairs[2] = new KeyValuePair("destination", destination);
                JSONObject resumeRecord = SyncUtils.buildJsonObject(recordPairs);
                String hostId = checkpoint.getJSONObject("identity").getJSONObject("host").getString("id");
                // Changes go into a copy of the task that is saved first; the in-memory task is
                // updated only after the save returns, so a failed save leaves it without
                // folderResume and returns before anything is staged.
                JSONObject updatedTask = new JSONObject(task.toString()).put("folderResume", resumeRecord)
                        .put("resumeAvailable", true).put("resumeHostId", hostId).put("resumeType", "folder");
                try {
                    resumeStateStore.save(updatedTask);
                } catch (Exception ex) {
                    ErrorReporter.report("RESUME_STORE_UNKNOWN",
                            "\u6587\u4ef6\u5939\u6062\u590d\u8bb0\u5f55\u672a\u80fd\u786e\u8ba4\u4fdd\u5b58\uff0c\u8bf7\u5148\u6838\u5b9e\uff1b\u672a\u5f00\u59cb\u6682\u5b58\u3002");
                    return;
                }
                task.put("folderResume", new JSONObject(resumeRecord.toString())).put("resumeAvailable", true)
                        .put("resumeHostId", hostId).put("resumeType", "folder");
            }
            // Both counters start at 0 and stageState starts empty; the last StageCallback
            // receives them with the scan total and the progress reporter.
            ByteCounter doneBytes = new ByteCounter();
            ByteCounter stagedBytes = new ByteCounter();
            LinkedHashMap stageState = new LinkedHashMap();
            File noBackupFilesDir = context.getNoBackupFilesDir();
            // The returned map is read below as joined relative path to the digest of that file's
            // staged copy; the callbacks share entries, listings and the counters with the rest of
            // this method.
            LinkedHashMap stagedDigests = AppUtils.resumeFolderDownload(task, noBackupFilesDir, hostConfig, hostIdentity,
                    manifest, new EntryLookup(sftp, entriesByPath), new EntryLookup(entriesByPath, sftp),
                    new StageCallback(entriesByPath, sftp, api, session, cancelled, (byte) 0),
                    new TreeVerifyTask(entries, sftp, listings, session, cancelled),
                    new ClosedRemoteTimeout(session, cancelled, (byte) 5),
                    new StageCallback(stageState, doneBytes, stagedBytes, progress, byteCounter, (byte) 1));
            checkCancelled(session, cancelled);
            DocumentRef documentRef = new DocumentRef();
            RollbackTracker rollbackTracker = new RollbackTracker();
            try {
                checkCancelled(session, cancelled);
                progress.report("creating-stage", doneBytes.value, byteCounter.value);
                checkCancelled(session, cancelled);
                // The task is marked as delivering before the shell folder exists, and only then
                // does the write loop start.
                AppUtils.markFolderResumeDelivering(task, resumeStateStore);
                checkCancelled(session, cancelled);
                DocumentNode createDirectory = fromTreeUri.createDirectory(".up-shell-" + taskId + ".part");
                if (createDirectory == null) {
                    throw new TransferException("FILE_WRITE", "\u6240\u9009\u76ee\u5f55\u4e0d\u53ef\u5199\u3002");
                }
                documentRef.value = createDirectory;
                Object stageName;
                try {
                    stageName = createDirectory.getName();
                } catch (Throwable thrown) {
                    stageName = new FailureResult(thrown);
                }
                entryWriteSink.accept(stageName instanceof FailureResult ? null : stageName);
                KeyValuePair rootPair = new KeyValuePair("", documentRef.value);
                LinkedHashMap folders = new LinkedHashMap(MapUtils.mapCapacity(1));
                folders.put(rootPair.first, rootPair.second);
                LinkedHashMap digests = new LinkedHashMap();
                int size = entries.size();
                int index = 0;
                while (index < size) {
                    PathEntry scanEntry = (PathEntry) entries.get(index);
                    index++;
                    checkCancelled(session, cancelled);
                    RemotePathUtil.statIfMatches(sftp, scanEntry.path, scanEntry.expected, false);
                    checkCancelled(session, cancelled);
                    if (scanEntry.relative.length() == 0) {
                        continue;
                    }
                    String relative = scanEntry.relative;
                    String pathKey = PathUtils.pathKey(relative, relative);
                    String entryName = PathUtils.baseName(scanEntry.path);
                    RemotePathUtil.checkFileName(entryName);
                    DocumentNode parent = (DocumentNode) folders.get(pathKey);
                    if (parent == null) {
                        throw new TransferException("FILE_WRITE",
                                "\u672c\u673a\u76ee\u6807\u76ee\u5f55\u65e0\u6cd5\u8bfb\u53d6\u3002");
                    }
                    JSONObject expected = scanEntry.expected;
                    if (Check.areEqual(expected.getString("kind"), "directory")) {
                        DocumentNode childDirectory = parent.createDirectory(entryName);
                        if (childDirectory == null) {
                            throw new TransferException("FILE_WRITE",
                                    "\u65e0\u6cd5\u521b\u5efa\u672c\u673a\u5b50\u76ee\u5f55\u3002");
                        }
                        if (!Check.areEqual(childDirectory.getName(), entryName)) {
                            throw new TransferException("FILE_NAME",
                                    "\u6587\u4ef6\u63d0\u4f9b\u65b9\u6539\u53d8\u4e86\u76ee\u5f55\u540d\u79f0\uff0c\u672a\u4ea4\u4ed8\u4e0d\u4e00\u81f4\u7ed3\u6784\u3002");
                        }
                        folders.put(scanEntry.relative, childDirectory);
                        continue;
                    }
                    DocumentNode createFile = parent.createFile(entryName);
                    if (createFile == null) {
                        throw new TransferException("FILE_WRITE", "\u65e0\u6cd5\u521b\u5efa\u672c\u673a\u6587\u4ef6\u3002");
                    }
                    if (!Check.areEqual(createFile.getName(), entryName)) {
                        throw new TransferException("FILE_NAME",
                                "\u6587\u4ef6\u63d0\u4f9b\u65b9\u6539\u53d8\u4e86\u6587\u4ef6\u540d\u79f0\uff0c\u672a\u4ea4\u4ed8\u4e0d\u4e00\u81f4\u7ed3\u6784\u3002");
                    }
                    // The file's position in the sorted manifest, with task id and scanned size,
                    // locates its staged part under the no-backup directory.
                    int fileIndex = ((Number) MapUtils.getValue(indexByPath, PathUtils.join(scanEntry.relative, "/"))).intValue();
                    File stageDir = context.getNoBackupFilesDir();
                    File stagedFile = ResumeFolders.getPartFile(stageDir, taskId, fileIndex, scanEntry.expected.getLong("size"),
                            false);
                    String expectedDigest = (String) stagedDigests.get(PathUtils.join(scanEntry.relative, "/"));
                    // A file with no staged digest cannot be checked, so the run aborts with
                    // RESUME_RECORD rather than delivering it.
                    if (expectedDigest == null) {
                        throw new TransferException("RESUME_RECORD",
                                "\u6587\u4ef6\u5939\u6682\u5b58\u6821\u9a8c\u8bb0\u5f55\u4e0d\u5b8c\u6574\u3002");
                    }
                    OutputStream openOutputStream = context.getContentResolver().openOutputStream(createFile.getUri(), "w");
                    if (openOutputStream == null) {
                        throw new TransferException("FILE_WRITE", "\u65e0\u6cd5\u5199\u5165\u6240\u9009\u76ee\u5f55\u3002");
                    }
                    KeyValuePair copyWithDigest;
                    try {
                        // Bytes come from the staged part file, not from SFTP; the remote tree is
                        // rechecked afterwards by verifySourceTree.
                        FileInputStream inputStream = new FileInputStream(stagedFile);
                        try {
                            copyWithDigest = TransferUtil.copy(inputStream, openOutputStream,
                                    scanEntry.expected.getLong("size"), new ClosedRemoteTimeout(session, cancelled, (byte) 3),
                                    new LineTag((byte) 13));
                        } catch (Throwable thrown) {
                            Check.closeFinally(inputStream, thrown);
                            throw thrown;
                        }
                        inputStream.close();
                    } catch (Throwable thrown) {
                        Check.closeFinally(openOutputStream, thrown);
                        throw thrown;
                    }
                    openOutputStream.close();
                    long longValue = ((Number) copyWithDigest.first).longValue();
                    // The digest of the bytes just copied must equal the staged digest, catching a
                    // part file that changed after staging.
                    if (!Check.areEqual((String) copyWithDigest.second, expectedDigest)) {
                        throw new TransferException("FILE_CHANGED",
                                "\u672c\u673a\u6682\u5b58\u5185\u5bb9\u5df2\u6539\u53d8\uff0c\u672a\u4ea4\u4ed8\u76ee\u5f55\u3002");
                    }
                    // The staged digest is the one the entry delivery task receives for this file.
                    digests.put(scanEntry.relative, expectedDigest);
                    boolean verifyDigest = false;
                    InputStream openInputStream = context.getContentResolver().openInputStream(createFile.getUri());
                    if (openInputStream != null) {
                        try {
                            verifyDigest = TransferUtils.matchesDigest(openInputStream, expectedDigest, longValue,
                                    new ClosedRemoteTimeout(session, cancelled, (byte) 0),
                                    api.algorithmFor(longValue, entryName));
                        } catch (Throwable thrown) {
                            Check.closeFinally(openInputStream, thrown);
                            throw thrown;
                        }
                        openInputStream.close();
                    }
                    if (!verifyDigest) {
                        throw new TransferException("FILE_VERIFY",
                                "\u672c\u673a\u6587\u4ef6\u6821\u9a8c\u4e0d\u901a\u8fc7\uff0c\u672a\u4ea4\u4ed8\u76ee\u5f55\u3002");
                    }
                }
                progress.report("verifying", doneBytes.value, byteCounter.value);
                // Unlike the plain path, the source listing check is done by verifySourceTree
                // after all files are written.
                verifySourceTree(entries, sftp, listings, session, cancelled);
                DocumentChecker documentChecker = new DocumentChecker(fromTreeUri, baseName, (byte) 2);
                FolderResumeTask folderResumeTask = new FolderResumeTask(task, resumeStateStore, progress, doneBytes,
                        byteCounter, session, cancelled);
                // Besides the checker, sinks and entry delivery task, deliver here also receives a
                // FolderResumeTask built from the task, its store, the progress reporter and the
                // counters.
                rollbackTracker.deliver(baseName, documentChecker, folderResumeTask,
                        new FileSink(documentRef, baseName, (byte) 1), new DirectorySink(documentRef, (byte) 1),
                        new FolderResumeTask(entries, documentRef, digests, this, session, cancelled, api, (byte) 1));
                documentRef.value = null;
                progress.report("completed", doneBytes.value, byteCounter.value);
            } catch (Throwable thrown) {
                StageFolders.cleanUp(taskId, documentRef.value, rollbackTracker.state);
                throw thrown;
            }
            StageFolders.cleanUp(taskId, documentRef.value, rollbackTracker.state);
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    /** Rethrows any throwable without declaring it. */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to the type parameter is unchecked and erased, so throw rethrow(x) passes
        // checked exceptions on unchanged; the RuntimeException return type only lets the call sit
        // in a throw statement and is never actually returned.
        throw (T) thrown;
    }
}
