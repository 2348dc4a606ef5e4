/*
 * Runs one remote file operation over SFTP and reports its progress as a JSON status object. The
 * constructor validates the request. scan walks the source tree depth-first into a list of
 * entries. copyTo rebuilds that tree in a hidden staging directory, verifies every regular file by
 * SHA-256, then commits it with a single rename. check is called between steps so that
 * cancellation or a closed session stops work. update emits throttled status events, and
 * saveResult stores the final receipt. createdPaths, stagingDir and staging record what copyTo has
 * built so far.
 */
package unnamed;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.SftpException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.ListIterator;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

public final class FileOperationTask {
	public final FileTaskContext context;
	public final ClientSession session;
	public final JSONObject request;
	public final CancelToken cancelToken;
	public final AtomicBoolean cancelled;
	public final String taskId;
	public final String kind;
	public final String path;
	public final JSONObject status;
	/**
	 * Each pair is a path created by copyTo, with true for directories and false for files and
	 * links. It is cleared only after a successful commit, so after a failure it still lists what
	 * was created.
	 */
	public final ArrayList<KeyValuePair> createdPaths = new ArrayList<>();
	public ChannelSftp sftp;
	public String stagingDir;
	public boolean staging;
	/**
	 * Time of the last emitted event. update uses it to throttle events.
	 */
	public long lastEmitMillis;

	/**
	 * For mkdir the target is directory joined with name. Every other kind must give an absolute
	 * path. The kind check runs only after the status object has been built.
	 */
	public FileOperationTask(final FileTaskContext ctx, final ClientSession ses, final JSONObject req) {
		try {
			context = ctx;
			session = ses;
			request = req;
			taskId = UUID.randomUUID().toString();
			// cancelled is the token's own flag, so cancelling the token is seen by every later
			// check call.
			cancelToken = new CancelToken(ctx.executor);
			cancelled = cancelToken.cancelled;
			kind = SyncUtils.getBoundedString(req, "kind", 4096);
			String target;
			if (kind.equals("mkdir")) {
				target = RemotePathUtil.joinPath(SyncUtils.getBoundedString(req, "directory", 4096), SyncUtils.getBoundedString(req, "name", 4096));
			} else {
				target = SyncUtils.getBoundedString(req, "path", 4096);
				RemotePathUtil.checkAbsolutePath(target, false);
			}
			path = target;
			status = SyncUtils.buildJsonObject(new KeyValuePair[]{new KeyValuePair("id", taskId), new KeyValuePair("kind", kind), new KeyValuePair("path", path), new KeyValuePair("status", "running"), new KeyValuePair("scanned", 0), new KeyValuePair("changed", 0), new KeyValuePair("bytes", 0), new KeyValuePair("message", "正在核对路径与文件状态…")});
			final var ok = ListUtil.listOf(new String[]{"mkdir", "rename", "move", "copy", "chmod", "remove"}).contains(kind);
			SyncUtils.checkInput(ok);
			// A remove is refused unless confirmation exactly equals the resolved path; for
			// example, path /srv/a needs the confirmation /srv/a.
			if (kind.equals("remove") && !SyncUtils.getBoundedString(req, "confirmation", 4096).equals(path)) ErrorReporter.fail("CONFIRM_PATH", "请输入完整目标路径以确认删除。");
			if (kind.equals("chmod")) {
				var mode = req.getInt("mode");
				// 4096 is octal 010000, so the allowed modes run from 0 to 07777 and include the
				// setuid, setgid and sticky bits.
				SyncUtils.checkInput(mode >= 0 && mode < 4096);
			}
		} catch (Throwable thrown) {
			throw sneakyThrow(thrown);
		}
	}

	/**
	 * Throws if the session has closed or the task was cancelled. Steps that already finished are
	 * not rolled back.
	 */
	public final void check() {
		session.ensureOpen();
		if (cancelled.get()) ErrorReporter.fail("FILE_CANCELLED", "已取消，已完成的修改不会撤销。");
	}

	/**
	 * Expects entries in the parent-first order that scan produces; each entry's staged location
	 * is stagingData plus its path relative to this.path. Nothing is renamed into destination
	 * until every entry is copied and verified.
	 */
	public final void copyTo(final ChannelSftp sftp, ArrayList<FileEntry> entries, final String destination) throws SftpException, IOException, NoSuchAlgorithmException, JSONException, TransferException {
		var tempDirectory = context.tempDir;
		// Special files are rejected before anything is created.
		if (entries.stream().anyMatch(entry -> !(entry.attrs.isReg() || entry.attrs.isDir() || entry.attrs.isLink()))) ErrorReporter.fail("FILE_KIND", "包含特殊文件，尚未创建目标。");
		var totalSize = 0L;
		{
			// Only regular files count toward the 5 GiB cap; for example, 3 GiB plus 3 GiB fails
			// on the second file.
			for (var entry : entries) totalSize = SetUtils.addWithinLimit(totalSize, entry.attrs.isReg() ? entry.attrs.getSize() : 0L, 5L * 1024 * 1024 * 1024, "单次复制上限 5 GiB，请分批操作。");
		}
		// The staged tree is built under stagingData, and only that subtree is renamed onto
		// destination at commit time.
		var stagingRoot = RemotePathUtil.joinPath(RemotePathUtil.normalizeDirPath(destination), ".up-shell-" + taskId + ".stage");
		var stagingData = stagingRoot.concat("/data");
		stagingDir = stagingRoot;
		// staging is true while the staging root is being set up and while the commit runs. It is
		// false during the per-entry copy.
		staging = true;
		var stagingRootL = (RemotePathUtil.escapeGlob(stagingRoot));
		sftp.mkdir(stagingRoot);
		createdPaths.add(new KeyValuePair(stagingRoot, true));
		// 448 == 0700: owner-only access
		sftp.chmod(448, stagingRootL);
		var stagingDirectory = sftp.lstat(stagingRootL);
		Objects.requireNonNull(stagingDirectory);
		// The lstat after chmod confirms that the root really is a plain directory before any data
		// goes into it.
		if (!RemotePathUtil.isPlainDirectory(stagingDirectory)) ErrorReporter.fail("TRANSFER_PERMISSIONS", "无法保护上传暂存目录，原文件未改动。");
		staging = false;
		// Because entries come parent-first, every directory is made before its contents.
		for (var entry : entries) {
			check();
			var remotePath = entry.path;
			// Fails if the source no longer matches the metadata recorded by scan.
			RemotePathUtil.statIfMatches(sftp, remotePath, entry.metadata, false);
			var target = stagingData + PathUtils.relativePath(remotePath, path);
			// A link is recreated with the same target text; it is not followed.
			if (entry.attrs.isLink()) {
				var linkTarget = sftp.readlink(RemotePathUtil.escapeGlob(remotePath));
				Objects.requireNonNull(linkTarget);
				sftp.symlink(RemotePathUtil.escapeGlob(linkTarget), RemotePathUtil.escapeGlob(target));
				createdPaths.add(new KeyValuePair(target, false));
			} else if (entry.attrs.isDir()) {
				sftp.mkdir(target);
				createdPaths.add(new KeyValuePair(target, true));
				// New directories get 0700 for now; their real modes are applied in the reverse
				// pass below.
				sftp.chmod(448, RemotePathUtil.escapeGlob(target));
			} else {
				// Needs more than the file size plus 32 MiB of free local space; for example, a
				// 100 MiB file needs more than 132 MiB.
				if (tempDirectory.getUsableSpace() <= entry.attrs.getSize() + 32L * 1024 * 1024) ErrorReporter.fail("STORAGE_FULL", "本机临时空间不足，尚未提交复制目标。");
				var temporary = File.createTempFile("up-copy-", ".part", tempDirectory);
				try {
					// The file is first downloaded to a local temporary file, so the upload and
					// the hashes all work from one fixed copy.
					try (final var in = sftp.get(RemotePathUtil.escapeGlob(remotePath))) {
						try (final var out = new FileOutputStream(Objects.requireNonNull(temporary))) {
							var cancelCheck = new CheckAction(0, this, FileOperationTask.class, "check", "check()V", 0, (byte) 5);
							TransferUtil.copy(in, out, entry.attrs.getSize(), cancelCheck, new ProgressCallbacks(this, (byte) 4));
						}
					}
					// A size different from the recorded size means the source changed while it
					// was being read.
					if (temporary.length() != entry.attrs.getSize()) throw new TransferException("FILE_CHANGED", "复制期间源文件改变。");
					// The staged target must not exist yet, which keeps the upload from
					// overwriting anything.
					RemotePathUtil.checkNotExists(sftp, target);
					createdPaths.add(new KeyValuePair(target, false));
					var progress = new StatusUpdater(2, this, FileOperationTask.class, "update", "update(Ljava/lang/String;Z)V", 0, (byte) 1);
					var tracker = new ProgressTracker(progress);
					var tracked = tracker.listener;
					tracker.begin(entry.attrs.getSize(), "正在写入暂存文件");
					check();
					var counter = new ByteCounter();
					try (final var localInput = new FileInputStream(temporary)) {
						sftp.put(localInput, RemotePathUtil.escapeGlob(target), new SessionHub(counter, tracker, this, (byte) 12), ChannelSftp.OVERWRITE);
					}
					progress.invoke(tracker.message(), true);
					// Hashes the local copy in 64 KiB chunks, checking for cancellation and
					// updating progress after each chunk.
					var digest = MessageDigest.getInstance("SHA-256");
					tracker.begin(entry.attrs.getSize(), "正在校验本机暂存");
					try (final var verifyInput = new FileInputStream(temporary)) {
						var buffer = new byte[64 * 1024];
						var total = 0L;
						while (true) {
							check();
							var count = verifyInput.read(buffer);
							if (count < 0) break;
							digest.update(buffer, 0, count);
							total += count;
							tracker.transferred = total;
							tracked.invoke(tracker.message(), false);
						}
					}
					tracked.invoke(tracker.message(), true);
					var local = SyncUtils.toHex(digest.digest());
					// Both the staged target and a fresh read of the source must hash to the local
					// digest before anything is committed.
					if (!readBackHash(tracker, entry, sftp, this, target, "正在回读校验目标").equals(local) || !readBackHash(tracker, entry, sftp, this, entry.path, "正在回读校验源文件").equals(local)) throw new TransferException("FILE_VERIFY", "源或目标校验不一致，未提交复制目标。");
					RemotePathUtil.statIfMatches(sftp, remotePath, entry.metadata, false);
					// Masking with 0x1ff keeps only the rwx bits (0777) and drops setuid, setgid
					// and sticky.
					sftp.chmod(entry.attrs.getPermissions() & 0x1ff, RemotePathUtil.escapeGlob(target));
					var targetAttrs = sftp.lstat(RemotePathUtil.escapeGlob(target));
					Objects.requireNonNull(targetAttrs);
					RemotePathUtil.checkAllowedFormat(targetAttrs, entry.attrs.getPermissions() & 0x1ff, false);
				} finally {
					// The temporary file is deleted whether or not the copy succeeded.
					temporary.delete();
				}
			}
			// The changed count goes up once for every entry, including directories and links.
			status.put("changed", status.getInt("changed") + 1);
		}
		// Directory modes are applied from the last entry to the first, so children come before their parents.
		Iterator iterator = new ReverseIterable(entries, (byte) 1).iterator();
		while (true) {
			ListIterator cursor = ((ReverseIterator) iterator).cursor;
			if (!cursor.hasPrevious()) break;
			var entry = (FileEntry) cursor.previous();
			check();
			var remotePath = entry.path;
			var attrs = entry.attrs;
			RemotePathUtil.statIfMatches(sftp, remotePath, entry.metadata, false);
			// Only real directories get their final mode in this pass; files and links already
			// have theirs.
			if (!attrs.isDir() || attrs.isLink()) continue;
			var drop = stagingData + PathUtils.relativePath(entry.path, path);
			sftp.chmod(attrs.getPermissions() & 0x1ff, RemotePathUtil.escapeGlob(drop));
			var haveDrop = sftp.lstat(RemotePathUtil.escapeGlob(drop));
			Objects.requireNonNull(haveDrop);
			RemotePathUtil.checkAllowedFormat(haveDrop, attrs.getPermissions() & 0x1ff, true);
		}
		// Right before the commit, the destination's parent must resolve as a directory and the
		// destination itself must not exist.
		RemotePathUtil.resolveDirectory(sftp, RemotePathUtil.normalizeDirPath(destination));
		RemotePathUtil.checkNotExists(sftp, destination);
		check();
		staging = true;
		update("正在提交已校验的目标…", true);
		var renameS2D = RemotePathUtil.escapeGlob(stagingData);
		var renameD2D = RemotePathUtil.escapeGlob(destination);
		// A single rename moves the whole verified tree into place.
		sftp.rename(renameS2D, renameD2D);
		// After the rename the destination must exist and stagingData must be gone; otherwise the
		// outcome is reported as unknown.
		if (!RemotePathUtil.exists(sftp, destination) || RemotePathUtil.exists(sftp, stagingData)) ErrorReporter.fail("FILE_UNKNOWN", "复制提交结果待核实。");
		// Removes the now-empty staging root and then forgets the created paths, since they now
		// belong to the destination.
		sftp.rmdir(RemotePathUtil.escapeGlob(stagingRoot));
		createdPaths.clear();
		stagingDir = null;
		staging = false;
	}

	/**
	 * Stores the final status and changed count as a receipt. If that fails, the status becomes
	 * unknown with a warning instead. The session entry is removed either way.
	 */
	public final void saveResult() throws JSONException {
		var receipts = context.receipts;
		try {
			var state = status.getString("status");
			receipts.completeFileTask(status.getInt("changed"), taskId, state);
		} catch (Exception ignored) {
			status.put("status", "unknown");
			status.put("message", "文件任务回执未能保存，请核实源、目标及暂存位置；不会自动重试。");
		} finally {
			receipts.removeSession(taskId);
		}
	}

	/**
	 * Emits at most one event per 100 ms unless force is set. For example, calls at 0, 50 and 120
	 * ms after the last event send events only at 0 and 120. The event carries a copy of status
	 * made through its string form.
	 */
	public final void update(final String message, final boolean force) {
		try {
			status.put("message", message);
			var now = System.currentTimeMillis();
			if (force || now - lastEmitMillis > 100) {
				lastEmitMillis = now;
				var events = context.events;
				events.send(session.toJson().put("type", "file-operation").put("operation", new JSONObject(status.toString())));
			}
		} catch (Throwable thrown) {
			throw sneakyThrow(thrown);
		}
	}

	/**
	 * Walks the tree depth-first and adds each path before its children. The limits are checked
	 * before adding, so the list never exceeds 10,000 entries, and the walk fails once depth 64 is
	 * reached, with the start path at depth 0.
	 */
	public final void scan(final ChannelSftp channel, final String path, final ArrayList<FileEntry> collector, final int currentDepth) throws JSONException {
		try {
			check();
			if (currentDepth >= 64 || collector.size() >= 10000) ErrorReporter.fail("FILE_LIMIT", "超过 10,000 项或 64 层限制，尚未开始修改。");
			var attrs = channel.lstat(RemotePathUtil.escapeGlob(path));
			collector.add(new FileEntry(path, Objects.requireNonNull(attrs), RemotePathUtil.toMetadataJson(attrs)));
			var scannedCount = collector.size();
			status.put("scanned", scannedCount);
			update("正在检查 " + collector.size() + " 个项目…", false);
			// Files and links end the recursion, so linked directories are never followed.
			if (!attrs.isDir() || attrs.isLink()) return;
			RemotePathUtil.resolveDirectory(channel, path);
			var entries = channel.ls(RemotePathUtil.escapeGlob(path));
			Objects.requireNonNull(entries);
			var names = (ArrayList) new ArrayList<>();
			for (final var entry : entries) {
				if (entry instanceof ChannelSftp.LsEntry) names.add(entry);
			}
			var actual = (ArrayList) new ArrayList<>();
			for (final var element : ((ArrayList<ChannelSftp.LsEntry>) names)) {
				var name = element.getFilename();
				// The . and .. entries are skipped so the walk does not loop back onto itself or
				// its parent.
				if (!FileUtils.equal(name, ".") && !FileUtils.equal(name, "..")) actual.add(element);
			}
			for (final var item : ((ArrayList<ChannelSftp.LsEntry>) actual)) {
				var name = item.getFilename();
				Objects.requireNonNull(name);
				scan(channel, RemotePathUtil.joinPath(path, name), collector, currentDepth + 1);
			}
		} catch (Throwable thrown) {
			throw sneakyThrow(thrown);
		}
	}

	/**
	 * Hashes a remote file, expecting the size recorded for the source entry. copyTo uses it on
	 * both the staged target and the source, comparing each result with the local digest.
	 */
	public static String readBackHash(final ProgressTracker tracker, final FileEntry entry, final ChannelSftp channel, final FileOperationTask task, final String targetPath, String message) throws IOException, NoSuchAlgorithmException {
		try {
			var attrs = entry.attrs;
			var size = attrs.getSize();
			tracker.begin(size, message);
			var expectedSize = attrs.getSize();
			var check = new CheckAction(0, task, FileOperationTask.class, "check", "check()V", 0, (byte) 6);
			var progress = new ProgressCallbacks(tracker, (byte) 5);
			check.invoke();
			// A negative size from the server is rejected before any read.
			if (expectedSize < 0L) ErrorReporter.fail("FILE_METADATA", "服务器返回的文件大小无效，请先核实。");
			String hash;
			try (final var input = channel.get(RemotePathUtil.escapeGlob(targetPath))) {
				Objects.requireNonNull(input);
				hash = StreamUtils.hash(input, expectedSize, check, progress);
			}
			tracker.listener.invoke(tracker.message(), true);
			return hash;
		} catch (Throwable thrown) {
			throw sneakyThrow(thrown);
		}
	}

	// Rethrows any throwable without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
