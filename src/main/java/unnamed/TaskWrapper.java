/*
 * A single runnable type whose invoke branches on kind. It hands HTTP/2 streams and settings to a
 * connection's listener; case 1 merges incoming peer settings, queues case 2 to report them, and
 * shifts every stream's write limit. Other cases connect SFTP or exec channels after checking the
 * session is open, run a plugin's URI handler, find a regex's first match, and run a remote file
 * operation (mkdir, chmod, remove, copy or move) with verification and rollback. Every Throwable,
 * checked or not, leaves through rethrow unchanged.
 */
package unnamed;

import android.net.Uri;

import app.sydator.mobile.engine.MobileEnginePlugin;

import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpATTRS;
import com.jcraft.jsch.SftpException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Dispatches on kind to one of several unrelated jobs; first and second hold that job's two operands
 * and are cast to the types the chosen case expects.
 */
public final class TaskWrapper implements StateListener {
   /**
    * Kinds 0 through 9 each have their own case in invoke; every other value goes to the default
    * case.
    */
   public final byte kind;
   public final Object first;
   public final Object second;

   /**
    * The kind must match a case whose casts fit first and second, or invoke() fails with
    * ClassCastException.
    */
   public TaskWrapper(Object first, Object second, byte kind) {
      this.kind = kind;
      this.first = first;
      this.second = second;
   }

   /**
    * Opens an SFTP channel on the task's session and connects it, installs a cancel hook, then
    * runs the operation named by task.kind, checking the result after each change. Cleanup at the
    * end runs on success and on failure alike, and only then is any caught Throwable thrown again.
    */
   private final Object runSftpOperation() {
      try {
         AtomicBoolean started = (AtomicBoolean) this.first;
         FileOperationTask task = (FileOperationTask) this.second;
         // The flag is set before any work, so it reads true even when the task fails at once.
         started.set(true);
         Throwable error = null;
         try {
            try {
               task.update("正在核对路径与文件状态…", true);
               task.check();
               Session jschSession = task.session.session;
               ChannelSftp sftp = (ChannelSftp) jschSession.openChannel("sftp");
               task.sftp = sftp;
               // The channel is registered under taskId before connecting; the entry is removed
               // during the cleanup after the operation.
               task.session.operations.put(task.taskId, sftp);
               task.check();
               // Connect timeout is 15000 ms.
               sftp.connect(15000);
               CancelToken cancelToken = task.cancelToken;
               CancelHook hook = new CancelHook(sftp, (byte) 5);
               // The hook is stored under the token's lock, and fireIfCancelled is called right
               // after it is stored.
               synchronized (cancelToken.lock) {
                  cancelToken.hook = hook;
               }
               cancelToken.fireIfCancelled();
               task.check();
               RemotePathUtil.disablePosixRename(sftp);
               RemotePathUtil.resolveDirectory(sftp, RemotePathUtil.normalizeDirPath(task.path));
               // mkdir fails if the path already exists. Every other kind first requires the item
               // to match the request's expected state.
               boolean isMkdir = Check.areEqual(task.kind, "mkdir");
               String path = task.path;
               if (isMkdir) {
                  RemotePathUtil.checkNotExists(sftp, path);
                  // staging marks the span in which the remote state may be half-changed; a
                  // failure inside it is reported as unknown and no rollback is attempted.
                  task.staging = true;
                  sftp.mkdir(task.path);
                  SyncUtils.checkCondition("FILE_UNKNOWN", "创建目录结果待核实。",
                        sftp.lstat(RemotePathUtil.escapeGlob(task.path)).isDir());
                  task.staging = false;
                  task.status.put("changed", 1);
               } else {
                  JSONObject expected = task.request.getJSONObject("expected");
                  SftpATTRS attrs = RemotePathUtil.statUnchanged(sftp, path, expected);
                  task.status.put("scanned", 1);
                  String kind = task.kind;
                  if (Check.areEqual(kind, "chmod")) {
                     // chmod is refused on a symbolic link.
                     SyncUtils.checkCondition("LINK_PERMISSION", "不通过符号链接修改权限。", !attrs.isLink());
                     int mode = task.request.getInt("mode");
                     task.staging = true;
                     sftp.chmod(mode, RemotePathUtil.escapeGlob(task.path));
                     // Only the low 12 permission bits are compared: a regular file whose lstat
                     // permissions are 0100755 masks to 0755, matching mode 0755.
                     SyncUtils.checkCondition("FILE_UNKNOWN", "权限结果待核实，请刷新。",
                           (sftp.lstat(RemotePathUtil.escapeGlob(task.path)).getPermissions() & 0xfff) == mode);
                     task.staging = false;
                     task.status.put("changed", 1);
                  } else if (Check.areEqual(kind, "remove")) {
                     ArrayList entries = new ArrayList<>();
                     // scan collects entries starting at depth 0; each entry is re-checked against
                     // its recorded metadata right before it is deleted.
                     task.scan(sftp, task.path, entries, 0);
                     Iterator iterator = new ReverseIterable(entries, (byte) 1).iterator();
                     while (iterator.hasNext()) {
                        FileEntry entry = (FileEntry) iterator.next();
                        task.check();
                        RemotePathUtil.statIfMatches(sftp, entry.path, entry.metadata, true);
                        task.staging = true;
                        // Directories that are not links use rmdir; everything else, including a
                        // link to a directory, uses rm, so only the link itself is removed.
                        if (entry.attrs.isDir() && !entry.attrs.isLink()) {
                           sftp.rmdir(RemotePathUtil.escapeGlob(entry.path));
                        } else {
                           sftp.rm(RemotePathUtil.escapeGlob(entry.path));
                        }
                        task.staging = false;
                        JSONObject status = task.status;
                        // changed counts the deletions made so far; with 3 of 10 entries done, the
                        // progress text shows 3 / 10.
                        status.put("changed", status.getInt("changed") + 1);
                        task.update("已删除 " + task.status.getInt("changed") + " / " + entries.size() + " 项…", false);
                     }
                     String removedPath = task.path;
                     boolean stillExists;
                     // A successful lstat means the path still exists. Error id 2 means it is
                     // gone, and any other error is thrown.
                     try {
                        sftp.lstat(RemotePathUtil.escapeGlob(removedPath));
                        stillExists = true;
                     } catch (SftpException e) {
                        // 2 is SSH_FX_NO_SUCH_FILE
                        if (e.id != 2) {
                           throw e;
                        }
                        stillExists = false;
                     }
                     SyncUtils.checkCondition("FILE_UNKNOWN", "删除结果待核实。", !stillExists);
                  } else {
                     // The destination is the resolved directory joined with the name, both read
                     // from the request through getLimitedString.
                     String destination = RemotePathUtil.joinPath(
                           RemotePathUtil.resolveDirectory(sftp, SyncUtils.getLimitedString("directory", task.request)),
                           SyncUtils.getLimitedString("name", task.request));
                     task.status.put("destination", destination);
                     // For a directory source /a/b, the destination /a/b/c starts with /a/b/ and
                     // is rejected, while /a/bc passes; for a non-directory source only an
                     // identical path is rejected.
                     SyncUtils.checkCondition("SELF_COPY", "目标不能是源项目自身或其子目录。",
                           !Check.areEqual(destination, task.path) && (!attrs.isDir() || !PathChecks.startsWith(destination, task.path.concat("/"), false)));
                     RemotePathUtil.checkNotExists(sftp, destination);
                     // copy scans the tree and copies it; any other kind reaching here is a move,
                     // done as a single rename.
                     if (Check.areEqual(task.kind, "copy")) {
                        ArrayList entries = new ArrayList<>();
                        task.scan(sftp, task.path, entries, 0);
                        task.copyTo(sftp, entries, destination);
                     } else {
                        // The source is checked against its expected state again just before the
                        // rename.
                        task.check();
                        String source = task.path;
                        JSONObject expectedSource = task.request.getJSONObject("expected");
                        RemotePathUtil.statUnchanged(sftp, source, expectedSource);
                        task.staging = true;
                        sftp.rename(RemotePathUtil.escapeGlob(task.path), RemotePathUtil.escapeGlob(destination));
                        // The move counts only if the destination now exists and the source does
                        // not.
                        SyncUtils.checkCondition("FILE_UNKNOWN", "移动结果待核实。",
                              RemotePathUtil.exists(sftp, destination) && !RemotePathUtil.exists(sftp, task.path));
                        task.staging = false;
                        task.status.put("changed", 1);
                     }
                  }
               }
               // Status and message are set only after every check for the chosen kind has passed.
               task.status.put("status", "completed");
               task.status.put("message", "操作完成，结果已核实。");
            } catch (Exception failure) {
               // undo what was created, unless a change may have been left half-done
               boolean leftovers;
               ChannelSftp channel = task.sftp;
               // Created paths are removed only when no change was in flight and the channel is
               // still connected.
               if (!task.staging && channel != null && channel.isConnected()) {
                  leftovers = false;
                  Iterator iterator = new ReverseIterable(task.createdPaths, (byte) 1).iterator();
                  while (iterator.hasNext()) {
                     KeyValuePair created = (KeyValuePair) iterator.next();
                     String createdPath = (String) created.first;
                     boolean isDirectory = (Boolean) created.second;
                     ChannelSftp current = task.sftp;
                     try {
                        // The backslash is escaped first; otherwise the backslashes added for *
                        // and ? would themselves be doubled.
                        String escaped = StringOps.replace(StringOps.replace(StringOps.replace(createdPath, "\\", "\\\\"), "*", "\\*"), "?", "\\?");
                        if (isDirectory) {
                           current.rmdir(escaped);
                        } else {
                           current.rm(escaped);
                        }
                     } catch (Exception e) {
                        // A failed removal does not stop the loop; it only marks that leftovers
                        // remain.
                        leftovers = true;
                     }
                  }
               } else {
                  // When rollback is skipped, any recorded created path counts as a leftover.
                  leftovers = !task.createdPaths.isEmpty();
               }
               // Status is unknown if a change was in flight, the session was cancelled or
               // leftovers remain; otherwise it is cancelled when the task was cancelled, and
               // failed in every other case.
               boolean uncertain = task.staging || task.session.cancelled.get() || leftovers;
               task.status.put("status", uncertain ? "unknown" : task.cancelled.get() ? "cancelled" : "failed");
               String message;
               if (uncertain) {
                  String stagingDir = task.stagingDir;
                  message = "结果待核实，请刷新源与目标目录；不会自动重试。"
                        + (stagingDir != null ? " 暂存目录可能存在：" + stagingDir + "；请先核实。" : "");
               } else {
                  // Only a TransferException supplies its own message; every other failure gets
                  // the generic text.
                  TransferException transferError = failure instanceof TransferException ? (TransferException) failure : null;
                  message = transferError != null ? transferError.getMessage() : null;
                  if (message == null) {
                     message = "操作未完成，请检查路径与权限。";
                  }
               }
               // For remove, the count of completed deletions is appended, because those deletions
               // are not undone.
               task.status.put("message", message
                     + (Check.areEqual(task.kind, "remove")
                     ? " 已删除 " + task.status.getInt("changed") + " 项，完成的删除不会撤销。" : ""));
            }
         } catch (Throwable t) {
            error = t;
         }
         // The token is released in finally, so this still happens when disconnect throws.
         try {
            ChannelSftp sftp = task.sftp;
            if (sftp != null) {
               sftp.disconnect();
            }
         } finally {
            task.cancelToken.release();
         }
         // The task is unregistered from both maps and the session's busy flag is cleared before
         // the result is saved and the final message is sent.
         task.session.operations.remove(task.taskId);
         ((ConcurrentHashMap) task.context.runningTasks).remove(task.taskId);
         task.session.busy.set(false);
         task.saveResult();
         String message = task.status.getString("message");
         task.update(message, true);
         // A Throwable caught earlier is thrown only after all cleanup and reporting have run.
         if (error != null) {
            throw error;
         }
         return Unit.INSTANCE;
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   @Override
   public final Object invoke() {
      try {
         // Each case casts first and second to its own types, so a kind paired with the wrong
         // operands fails with ClassCastException.
         switch (this.kind) {
         case 0: {
            Http2Connection connection = (Http2Connection) this.first;
            DataStream stream = (DataStream) this.second;
            try {
               // An IOException here is logged, then the stream is closed with PROTOCOL_ERROR.
               connection.listener.onStream(stream);
            } catch (IOException e) {
               Defaults.INSTANCE.log(4, "Http2Connection.Listener failure for " + connection.connectionName, e);
               stream.close(ErrorCode.PROTOCOL_ERROR, e);
            }
            return Unit.INSTANCE;
         }
         case 1: {
            ReaderRunnable reader = (ReaderRunnable) this.first;
            Http2Settings received = (Http2Settings) this.second;
            DocumentRef merged = new DocumentRef();
            Http2Connection connection = reader.connection;
            DataStream[] streams = null;
            long delta;
            // The writer lock is taken before the connection lock. Settings are replaced and the
            // report is queued while both are held, and the acknowledgement is written while the
            // writer lock is still held.
            synchronized (connection.writer) {
               synchronized (connection) {
                  Http2Settings previous = connection.peerSettings;
                  Http2Settings combined = new Http2Settings();
                  // Each of the 10 setting ids is copied only when its bit in set is on; previous
                  // values go in first so that received values override them.
                  for (int id = 0; id < 10; id++) {
                     if ((1 << id & previous.set) != 0) {
                        combined.set(id, previous.values[id]);
                     }
                  }
                  for (int id = 0; id < 10; id++) {
                     if ((1 << id & received.set) != 0) {
                        combined.set(id, received.values[id]);
                     }
                  }
                  merged.value = combined;
                  // If the initial window size goes from 65535 to 100000, delta is 34465; a
                  // smaller new size gives a negative delta.
                  delta = (long) combined.getInitialWindowSize() - previous.getInitialWindowSize();
                  // Streams are snapshotted only when the window size changed and streams exist;
                  // they are adjusted after the connection lock is released.
                  if (delta != 0L && !connection.streams.isEmpty()) {
                     streams = connection.streams.values().toArray(new DataStream[0]);
                  }
                  connection.peerSettings = (Http2Settings) merged.value;
                  // The listener is informed through a kind 2 task on the settings listener queue,
                  // not directly.
                  TaskQueues.execute(connection.settingsListenerQueue, connection.connectionName + " onSettings", new TaskWrapper(connection, merged, (byte) 2));
               }
               try {
                  // A failure to write the acknowledgement closes the whole connection with
                  // PROTOCOL_ERROR.
                  connection.writer.applyAndAckSettings((Http2Settings) merged.value);
               } catch (IOException e) {
                  ErrorCode errorCode = ErrorCode.PROTOCOL_ERROR;
                  connection.close(errorCode, errorCode, e);
               }
            }
            if (streams != null) {
               for (int i = 0; i < streams.length; i++) {
                  DataStream stream = streams[i];
                  synchronized (stream) {
                     // Each stream's writeLimit gets the same delta under its own lock. Waiters
                     // are woken only when it grows.
                     stream.writeLimit += delta;
                     if (delta > 0L) {
                        stream.notifyAll();
                     }
                  }
               }
            }
            return Unit.INSTANCE;
         }
         case 2: {
            Http2Connection connection = (Http2Connection) this.first;
            DocumentRef merged = (DocumentRef) this.second;
            // Runs on the settings listener queue and receives the merged settings built in case
            // 1.
            connection.listener.onSettings(connection, (Http2Settings) merged.value);
            return Unit.INSTANCE;
         }
         case 3: {
            ClientSession connection = (ClientSession) this.first;
            DocumentRef channelRef = (DocumentRef) this.second;
            // Cases 3, 6 and 9 all check that the session is open and then connect with a 15000 ms
            // timeout; case 3 reads its channel from a DocumentRef.
            connection.ensureOpen();
            ((ChannelSftp) channelRef.value).connect(15000);
            return Unit.INSTANCE;
         }
         case 4: {
            MobileEnginePlugin plugin = (MobileEnginePlugin) this.first;
            AtomicBoolean busy = plugin.pickerBusy;
            Uri uri = (Uri) this.second;
            try {
               // A false setup check throws IllegalStateException before the URI is handled.
               if (!(Boolean) plugin.setupCheckLazy.invoke()) {
                  throw new IllegalStateException("Check failed.");
               }
               return plugin.getFileTransferService().handleUri(uri);
            } finally {
               // The busy flag is cleared however the block ends: on a failed check, a thrown
               // exception or a normal return.
               busy.set(false);
            }
         }
         case 5:
            return this.runSftpOperation();
         case 6: {
            ClientSession connection = (ClientSession) this.first;
            ChannelSftp channel = (ChannelSftp) this.second;
            connection.ensureOpen();
            channel.connect(15000);
            return Unit.INSTANCE;
         }
         case 7:
            return ((StringHandler) this.first).handle((String) this.second);
         case 8: {
            Regex regex = (Regex) this.first;
            CharSequence input = (CharSequence) this.second;
            Matcher matcher = regex.nativePattern.matcher(input);
            // find(0) resets the matcher and searches from the start; for the pattern \d+ on ab12
            // it matches 12, and null is returned when nothing matches.
            return matcher.find(0) ? new MatcherHolder(matcher, input) : null;
         }
         case 9: {
            ClientSession connection = (ClientSession) this.first;
            ChannelExec channel = (ChannelExec) this.second;
            connection.ensureOpen();
            channel.connect(15000);
            return Unit.INSTANCE;
         }
         // Any kind not listed above ends here. The result is true only while neither the
         // connection nor the manager is closed.
         default: {
            ClientSession connection = (ClientSession) this.first;
            SshSessionManager manager = (SshSessionManager) this.second;
            return !connection.cancelled.get() && !manager.closed.get();
         }
         }
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   // throws checked exceptions without declaring them
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      // The unchecked cast lets any Throwable pass unchanged; the RuntimeException return type
      // lets callers write throw rethrow(...), so the compiler sees that the path ends there.
      throw (T) thrown;
   }
}
