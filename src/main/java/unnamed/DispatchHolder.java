/*
 * Acts as a multi-role holder: the kind byte, set by whichever constructor ran, decides what
 * primary and secondary hold and which methods apply. The remote text editor is one role (kind
 * 14). runSftpTask reserves the ClientSession, opens an SFTP channel and runs openFile or saveFile
 * on it. Those methods keep open edits in the ConcurrentHashMap held in secondary, keyed by a
 * random UUID, and closeInstance drops them. Other roles cover emoji support on an EditText,
 * saved-state registry calls on a SavedStateHolder, rounding of progress-bar drawables,
 * action-mode callbacks, adapter cache lookups and plain value pairs such as gradient colors and
 * offsets.
 */
package unnamed;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Shader;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.KeyListener;
import android.text.method.NumberKeyListener;
import android.util.AttributeSet;
import android.view.ActionMode;
import android.view.Menu;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.AbsSeekBar;
import android.widget.EditText;

import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpATTRS;
import com.jcraft.jsch.SftpException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.lang.ref.ReferenceQueue;
import java.lang.reflect.Type;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.json.JSONException;
import org.json.JSONObject;

public class DispatchHolder
		implements TypeResolver,
		EmojiFilter,
		StreamPair,
		CacheListener {
	/**
	 * loadAttributes reads these by position: getCachedDrawable(0) is the indeterminate drawable
	 * and getCachedDrawable(1) the progress drawable, so the order must stay as it is.
	 */
	public static final int[] drawableAttrs = new int[]{
					android.R.attr.indeterminateDrawable,
					android.R.attr.progressDrawable
	};
	// Selects which role this holder plays; primary and secondary are interpreted accordingly.
	public final byte kind;
	/**
	 * Its meaning depends on kind. For example, kind 14 keeps the SshSessionManager here, kind 7
	 * the EditText, and kind 17 the SavedStateHolder.
	 */
	public Object primary;
	/**
	 * Also depends on kind. Kind 14 keeps the open-edit map here, kind 7 the EmojiTextWatcher, and
	 * kind 2 the ActionBarDelegate.
	 */
	public Object secondary;

	/**
	 * Kind 7 installs the emoji text watcher and the shared editable factory. Any other kind wraps
	 * the EditText in a TaggedHolder.
	 */
	public DispatchHolder(EditText editText, byte kind) {
		this.kind = kind;
		switch (kind) {
			case 7: {
				this.primary = editText;
				EmojiTextWatcher watcher = new EmojiTextWatcher(editText);
				secondary = watcher;
				editText.addTextChangedListener(watcher);
				// Double-checked creation under CustomEditableFactory.LOCK, so holders built at
				// the same time share a single factory instance.
				if (CustomEditableFactory.INSTANCE == null) {
					Object lock = CustomEditableFactory.LOCK;
					synchronized (lock) {
						if (CustomEditableFactory.INSTANCE == null) {
							CustomEditableFactory factory = new CustomEditableFactory();
							try {
								// Class.forName with initialize=false only loads the class. If the
								// lookup fails, editableClass stays unset and the factory is still
								// published.
								CustomEditableFactory.editableClass = Class.forName(
										"android.text.DynamicLayout$ChangeWatcher",
										false,
										CustomEditableFactory.class.getClassLoader());
							} catch (Throwable e) {
								// the change watcher class is optional
							}
							CustomEditableFactory.INSTANCE = factory;
						}
					}
				}
				editText.setEditableFactory(CustomEditableFactory.INSTANCE);
				return;
			}
			default:
				// setWatcherEnabled and wrapInputConnection read this TaggedHolder's holder field
				// as a DispatchHolder whose primary is an EditText and whose secondary is an
				// EmojiTextWatcher.
				this.primary = editText;
				secondary = new TaggedHolder(editText);
				return;
		}
	}

	/**
	 * Runs before each remote step in this file. With a null hub only the session check happens;
	 * otherwise the hub's StateListener is invoked as well.
	 */
	public static final void prepareTask(ClientSession clientSession, SessionHub sessionHub) {
		clientSession.ensureOpen();
		if (sessionHub != null) {
			StateListener taskOperation = (StateListener) sessionHub.secondary;
			taskOperation.invoke();
		}
	}

	/**
	 * Confirms the file at source is still the one opened: permissions, uid and gid must match,
	 * and the SHA-256 hex of its first remoteAttrs.bytes bytes must equal remoteAttrs.hash. Any
	 * mismatch is reported as EDITOR_CONFLICT. A FILE_CHANGED error raised while hashing is turned
	 * into the same conflict, and every other TransferException propagates. On success it returns
	 * the fresh lstat result.
	 */
	public static final SftpATTRS verifyRemoteFile(ChannelSftp channelSftp, String source, DispatchHolder verifier, JSONObject remoteAttrs, CachedEdit expected, ClientSession session, SessionHub sessionHub) throws IOException, NoSuchAlgorithmException, JSONException, TransferException, SftpException {
		prepareTask(session, sessionHub);
		// getClass() on an argument only forces a NullPointerException when that argument is null;
		// the same holds wherever it appears below.
		source.getClass();
		String normalizeDirPath = RemotePathUtil.normalizeDirPath(source);
		RemotePathUtil.resolveDirectory(channelSftp, normalizeDirPath);
		verifier.getClass();
		SftpATTRS stat = statTextFile(channelSftp, source);
		// Mode comes from remoteAttrs while uid and gid come from expected. saveFile builds
		// remoteAttrs from the same CachedEdit, so all three reflect the recorded open or the last
		// save.
		if (stat.getPermissions() == remoteAttrs.getInt("mode") && stat.getUId() == expected.uid && stat.getGId() == expected.gid) {
			String remoteHash;
			try {
				ContentReader contentReader = new ContentReader(session, sessionHub, (byte) 3);
				remoteHash = RemotePathUtil.hashFile(channelSftp, source, remoteAttrs.getLong("bytes"), contentReader, null);
			} catch (TransferException err) {
				if (!err.code.equals("FILE_CHANGED")) {
					throw err;
				}
				ErrorReporter.fail("EDITOR_CONFLICT", "远程文件已被修改，未覆盖。请保留本地副本后重新载入核对。");
				return null;
			}
			if (remoteHash.equals(remoteAttrs.getString("hash"))) {
				return stat;
			}
		}
		ErrorReporter.fail("EDITOR_CONFLICT", "远程文件已被修改，未覆盖。请保留本地副本后重新载入核对。");
		return null;
	}

	/**
	 * Order is checkNotExists, flag, put, verify, restore permissions. The flag chosen by
	 * toTemporary is set before the put, so it is already recorded if the upload or hashing throws.
	 */
	public static final void uploadAndVerify(
			ChannelSftp channelSftp,
			StepFlag staleRisk,
			StepFlag unknownCommit,
			SftpATTRS sftpATTRS,
			ClientSession clientSession,
			SessionHub sessionHub,
			String source, byte[] content, boolean toTemporary) throws SftpException, IOException, NoSuchAlgorithmException {
		prepareTask(clientSession, sessionHub);
		// This runs before either flag is set, so a failure here leaves both StepFlags false and
		// the caller has nothing to clean up.
		RemotePathUtil.checkNotExists(channelSftp, source);
		if (toTemporary) {
			staleRisk.value = true;
		} else {
			unknownCommit.value = true;
		}
		ByteArrayInputStream inputStream = new ByteArrayInputStream(content);
		try {
			channelSftp.put(inputStream, RemotePathUtil.escapeGlob(source));
		} catch (Throwable err) {
			// On failure the stream is closed through Check.closeFinally before the original error
			// is rethrown; on success it is closed explicitly below.
			Check.closeFinally(inputStream, err);
			throw err;
		}
		inputStream.close();
		// The remote copy is re-read for content.length bytes and compared with the hex SHA-256 of
		// the local bytes. The two sides must produce the same hex form to match.
		String remoteHash = RemotePathUtil.hashFile(channelSftp, source, content.length, new ContentReader(clientSession, sessionHub, (byte) 4), null);
		MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
		byte[] digest = sha256.digest(content);
		digest.getClass();
		if (remoteHash.equals(SyncUtils.toHex(digest))) {
			// Only a verified upload gets the attributes of sftpATTRS. In saveFile these are the
			// original file's attributes, so the temporary file carries them before it is renamed
			// over the original.
			RemotePathUtil.restorePermissions(channelSftp, source, sftpATTRS);
			return;
		}
		ErrorReporter.fail("EDITOR_INTEGRITY", "上传校验不一致，未替换原文件。");
	}

	/**
	 * Uses lstat, so a symbolic link is seen as itself and refused rather than followed. The limit
	 * 5242880 is 5 × 1024 × 1024 bytes: a size of exactly 5242880 passes, while 5242881 is
	 * reported as EDITOR_LIMIT.
	 */
	public static SftpATTRS statTextFile(ChannelSftp channelSftp, String source) throws SftpException {
		SftpATTRS stat = channelSftp.lstat(RemotePathUtil.escapeGlob(source));
		if (!stat.isReg() || stat.isLink()) {
			ErrorReporter.fail("EDITOR_FILE_TYPE", "只支持普通文本文件，请定位原文件后再编辑。");
			return null;
		}
		RemotePathUtil.checkSizeAndKind(stat);
		if (stat.getSize() <= 5242880L) {
			return stat;
		}
		ErrorReporter.fail("EDITOR_LIMIT", "编辑器最多打开 5 MiB 文本。");
		return null;
	}

	/**
	 * The lookup runs while holding this object's monitor, against the Options cache built by the
	 * default branch of the byte-only constructor. The key is an AnnotationKey with its flag
	 * false, and a miss returns null.
	 */
	public Sink findAdapterFor(AnnotationMap annotations) {
		synchronized (this) {
			Options map = (Options) this.primary;
			AnnotationKey key = new AnnotationKey(annotations, false);
			return (Sink) map.cache.get(key);
		}
	}

	/**
	 * Same locked cache lookup as findAdapterFor, but keyed by a Class instead of an
	 * AnnotationMap.
	 */
	public Sink findAdapterForClass(Class cls) {
		synchronized (this) {
			Options map = (Options) this.primary;
			AnnotationKey key = new AnnotationKey(cls, false);
			return (Sink) map.cache.get(key);
		}
	}

	@Override
	public AnnotationMap resolve(Type type) {
		return ((EmptyAnnotations) primary)
				.resolve(null, type, (TypeArguments) secondary);
	}

	//  implements StreamPair
	@Override
	public DataSink writeStream() {
		return (SocketWriter) secondary;
	}

	@Override
	public ReadStream readStream() {
		return (SocketReader) primary;
	}

	@Override
	public Object getCache() {
		return (EmojiSpannable) primary;
	}

	@Override
	public void onValueChanged(int newPageNumber, float positionOffset) {
		// nothing to do
	}

	/**
	 * Both ids are capped at 36 characters, the length of a UUID string. The entry is removed only
	 * when its instanceId matches. remove(key, value) leaves the map alone if the id was remapped
	 * in the meantime. The reply is {closed: true} even when nothing was removed.
	 */
	public JSONObject closeInstance(final JSONObject request) {
		String instanceId = SyncUtils.getBoundedString(request, "instanceId", 36);
		String fileId = SyncUtils.getBoundedString(request, "id", 36);
		ConcurrentHashMap<String, CachedEdit> sessions = (ConcurrentHashMap<String, CachedEdit>) this.secondary;
		CachedEdit session = sessions.get(fileId);
		if (session != null && (session == null || session.instanceId.equals(instanceId))) {
			sessions.remove(fileId, session);
		}
		KeyValuePair[] keyValues = new KeyValuePair[1];
		keyValues[0] = new KeyValuePair("closed", Boolean.TRUE);
		return SyncUtils.buildJsonObject(keyValues);
	}

	/**
	 * The open body run by runSftpTask: reads the text file {path, encoding?} (utf8 by default),
	 * which must decode without loss, and records it as an open edit. Returns {id, path, text,
	 * hash, bytes, mode, modified, encoding}; id names the edit for save and closeInstance.
	 */
	public JSONObject openFile(ClientSession session, ChannelSftp channelSftp, JSONObject request, SessionHub sessionHub) throws IOException, NoSuchAlgorithmException, JSONException, SftpException {
		String path = SyncUtils.getBoundedString(request, "path", 4096);
		RemotePathUtil.checkAbsolutePath(path, false);
		// With no encoding given, utf8 is used; saveFile encodes with the same name stored in
		// CachedEdit.
		String encoding = request.optString("encoding", "utf8");
		java.nio.charset.Charset charset = TextEncodings.charsetFor(encoding);
		// The path and encoding are validated before the hub listener runs and before any remote
		// call.
		prepareTask(session, sessionHub);
		RemotePathUtil.resolveDirectory(channelSftp, RemotePathUtil.normalizeDirPath(path));
		SftpATTRS stat = statTextFile(channelSftp, path);
		byte[] content = RemotePathUtil.readFileBytes(channelSftp, path, new ContentReader(session, sessionHub, (byte) 4));
		// The length read must be the length stat'ed, or the file changed while it was read.
		if (content.length != stat.getSize()) {
			ErrorReporter.fail("FILE_CHANGED", "文件在读取期间已改变，请重新打开。");
			return null;
		}
		String text;
		try {
			// With REPORT, a malformed or unmappable byte throws CharacterCodingException instead
			// of being replaced by U+FFFD. Text that decodes therefore maps back to the same
			// bytes.
			text = charset.newDecoder()
					.onMalformedInput(java.nio.charset.CodingErrorAction.REPORT)
					.onUnmappableCharacter(java.nio.charset.CodingErrorAction.REPORT)
					.decode(java.nio.ByteBuffer.wrap(content)).toString();
		} catch (java.nio.charset.CharacterCodingException e) {
			ErrorReporter.fail("EDITOR_ENCODING", "文件内容不是所选编码，请更换编码后重试。");
			return null;
		}
		TextEncodings.checkTextForLoss(text);
		// The hash covers the raw bytes, not the decoded text, because verifyRemoteFile and
		// saveFile compare it against hashes of remote bytes.
		String hash = SyncUtils.toHex(MessageDigest.getInstance("SHA-256").digest(content));
		// The record keeps the opening session's instanceId; saveFile refuses the id from any
		// other instance, and closeInstance removes it only for a matching instanceId.
		String id = UUID.randomUUID().toString();
		((ConcurrentHashMap<String, CachedEdit>) this.secondary).put(id, new CachedEdit(session.instanceId, path, encoding,
				stat.getUId(), stat.getGId(), stat.getPermissions(), content.length, hash));
		// getMTime is an int of seconds, widened to long for the reply.
		return SyncUtils.buildJsonObject(new KeyValuePair("id", id), new KeyValuePair("path", path), new KeyValuePair("text", text),
				new KeyValuePair("hash", hash), new KeyValuePair("bytes", content.length), new KeyValuePair("mode", stat.getPermissions()),
				new KeyValuePair("modified", (long) stat.getMTime()), new KeyValuePair("encoding", encoding));
	}

	/**
	 * The save body run by runSftpTask: writes {change: {id, text, backup?}} over the opened file,
	 * only while the file is as it was opened. The text goes to a hidden temporary file beside it
	 * first and is verified there; the original is then moved to a backup (or removed) and the
	 * temporary file takes its name. Returns {saved, path, hash, backupPath?}.
	 */
	public JSONObject saveFile(ClientSession session, ChannelSftp channelSftp, JSONObject request, SessionHub sessionHub) throws IOException, NoSuchAlgorithmException, JSONException, SftpException {
		JSONObject change = request.getJSONObject("change");
		String id = SyncUtils.getBoundedString(change, "id", 36);
		CachedEdit edit = ((ConcurrentHashMap<String, CachedEdit>) this.secondary).get(id);
		// A missing id, such as one already closed, and an id opened by another session instance
		// are both rejected as EDITOR_STALE.
		if (edit == null || !edit.instanceId.equals(session.instanceId)) {
			ErrorReporter.fail("EDITOR_STALE", "编辑会话已失效，请重新打开文件。");
			return null;
		}
		String text = change.getString("text");
		TextEncodings.checkTextForLoss(text);
		byte[] content;
		try {
			// REPORT makes characters that the chosen charset cannot represent throw, rather than
			// being written as a substitute byte.
			java.nio.ByteBuffer encoded = TextEncodings.charsetFor(edit.encoding).newEncoder()
					.onMalformedInput(java.nio.charset.CodingErrorAction.REPORT)
					.onUnmappableCharacter(java.nio.charset.CodingErrorAction.REPORT)
					.encode(java.nio.CharBuffer.wrap(text));
			// The encoder's backing array can be larger than its output, so only the bytes from
			// position up to limit are kept.
			content = Arrays.copyOfRange(encoded.array(), encoded.position(), encoded.limit());
		} catch (java.nio.charset.CharacterCodingException e) {
			ErrorReporter.fail("EDITOR_ENCODING_LOSS", "所选编码无法保存全部字符，请更换编码。");
			return null;
		}
		// This is the same 5 MiB limit that statTextFile applies when a file is opened, checked
		// here on the encoded size.
		if (content.length > 5242880) {
			ErrorReporter.fail("EDITOR_LIMIT", "编辑器最多打开 5 MiB 文本。");
			return null;
		}
		String path = edit.path;
		// Rebuilt from CachedEdit, so each save checks against the state recorded at open or at
		// the last successful save.
		JSONObject opened = SyncUtils.buildJsonObject(new KeyValuePair("mode", edit.mode), new KeyValuePair("bytes", edit.bytes), new KeyValuePair("hash", edit.hash));
		// The returned stat supplies the permissions and owner that uploadAndVerify copies onto
		// the temporary file.
		SftpATTRS stat = verifyRemoteFile(channelSftp, path, this, opened, edit, session, sessionHub);
		// The temporary file sits in the same directory as the target, under a random UUID name,
		// so the final rename stays within one directory.
		String temporary = RemotePathUtil.joinPath(RemotePathUtil.normalizeDirPath(path), ".up-shell-" + UUID.randomUUID() + ".edit");
		boolean backup = change.optBoolean("backup", false);
		// The backup name is the base name followed by .up-shell-, the current milliseconds and
		// .bak, in the same directory. It is built only when backup is requested.
		String backupPath = backup ? RemotePathUtil.joinPath(RemotePathUtil.normalizeDirPath(path),
				PathUtils.baseName(path) + ".up-shell-" + System.currentTimeMillis() + ".bak") : null;
		// While this is true, a temporary file may exist on the server and the catch below tries
		// to remove it.
		StepFlag staleRisk = new StepFlag();
		// While this is true, the original may already be moved or removed, so a failure is
		// reported as EDITOR_UNKNOWN instead of being rethrown.
		StepFlag unknownCommit = new StepFlag();
		String hash = SyncUtils.toHex(MessageDigest.getInstance("SHA-256").digest(content));
		try {
			uploadAndVerify(channelSftp, staleRisk, unknownCommit, stat, session, sessionHub, temporary, content, true);
			// The original is checked once more right before it is moved away.
			verifyRemoteFile(channelSftp, path, this, opened, edit, session, sessionHub);
			// This is set before the original is touched: if the rename or rm throws, the caller
			// is told the result is unverified, not that nothing happened.
			unknownCommit.value = true;
			if (backup) {
				RemotePathUtil.checkNotExists(channelSftp, backupPath);
				channelSftp.rename(RemotePathUtil.escapeGlob(path), RemotePathUtil.escapeGlob(backupPath));
			} else {
				channelSftp.rm(RemotePathUtil.escapeGlob(path));
			}
			channelSftp.rename(RemotePathUtil.escapeGlob(temporary), RemotePathUtil.escapeGlob(path));
			// Cleared once the temporary name has been renamed away, so a later failure does not
			// try to remove it.
			staleRisk.value = false;
			if (!RemotePathUtil.hashFile(channelSftp, path, content.length, new ContentReader(session, sessionHub, (byte) 4), null).equals(hash)) {
				ErrorReporter.fail("EDITOR_INTEGRITY", "保存后校验不一致，请核实目标和备份。");
			}
			unknownCommit.value = false;
		} catch (TransferException | IOException | SftpException failure) {
			// Example: if the put fails, staleRisk is true and unknownCommit false, so the
			// temporary file is removed and the original failure is rethrown unchanged.
			if (staleRisk.value) {
				try {
					channelSftp.rm(RemotePathUtil.escapeGlob(temporary));
				} catch (Exception ignored) {
					// The message below names the leftover.
				}
			}
			if (unknownCommit.value) {
				// The message names the backup path when there is one, so the leftover files can
				// be found.
				throw new TransferException("EDITOR_UNKNOWN", "保存结果待核实，请核实目标" + (backup ? "和备份 " + backupPath : "") + "；不会自动重试。");
			}
			throw failure;
		}
		// The mode is re-read after the rename, and CachedEdit is updated so the next save on this
		// id verifies against the newly written content.
		SftpATTRS saved = channelSftp.lstat(RemotePathUtil.escapeGlob(path));
		edit.mode = saved.getPermissions();
		edit.bytes = content.length;
		edit.hash = hash;
		JSONObject result = SyncUtils.buildJsonObject(new KeyValuePair("saved", true), new KeyValuePair("path", path), new KeyValuePair("hash", hash));
		if (backupPath != null) {
			result.put("backupPath", backupPath);
		}
		return result;
	}

	/**
	 * A null connection stays null, and a connection that is already an EmojiInputConnection is
	 * returned as it is, so it is never wrapped twice.
	 */
	public EmojiInputConnection wrapInputConnection(InputConnection inputConnection, EditorInfo editorInfo) {
		InputConnection wrapped;
		TaggedHolder emojiHolder = (TaggedHolder) this.secondary;
		if (inputConnection != null) {
			DispatchHolder holder = (DispatchHolder) emojiHolder.holder;
			if (!(inputConnection instanceof EmojiInputConnection)) {
				wrapped = new EmojiInputConnection(
						editorInfo,
						inputConnection,
						(EditText) holder.primary
				);
			} else {
				wrapped = inputConnection;
			}
		} else {
			wrapped = null;
		}
		return (EmojiInputConnection) wrapped;
	}

	/**
	 * Each key can be read once: it is removed after the read, and once the bundle is empty
	 * restoredState becomes null. Example: restored {a, b}; consuming a leaves {b}, and consuming
	 * b then clears the field. Calling this before performRestore reports an error.
	 */
	public Bundle consumeRestoredState(String key) {
		Bundle bundle;
		SavedStateHolder holder = (SavedStateHolder) primary;
		if (!holder.restored) {
			Require.error("You can 'consumeRestoredStateForKey' only after the corresponding component has moved to the 'CREATED' state");
			return null;
		}
		Bundle restoredState = holder.restoredState;
		if (restoredState == null) {
			return null;
		}
		if (restoredState.containsKey(key)) {
			bundle = Check.getBundle(key, restoredState);
		} else {
			bundle = null;
		}
		restoredState.remove(key);
		if (restoredState.isEmpty()) {
			holder.restoredState = null;
		}
		return bundle;
	}

	/**
	 * NumberKeyListener and EmojiKeyListener instances are returned unchanged, null stays null,
	 * and any other listener is wrapped once.
	 */
	public KeyListener wrapKeyListener(KeyListener keyListener) {
		if (!(keyListener instanceof NumberKeyListener)) {
			if (keyListener instanceof EmojiKeyListener) {
				return keyListener;
			}
			if (keyListener == null) {
				return null;
			}
			if (keyListener instanceof NumberKeyListener) {
				return keyListener;
			}
			return new EmojiKeyListener(keyListener);
		}
		return keyListener;
	}

	/**
	 * A linear scan under holder.lock for the provider registered under the
	 * SavedStateHandlesProvider key; it returns null when that key is absent.
	 */
	public SavedStateProvider findSavedStateHandles() {
		SavedStateHolder holder = (SavedStateHolder) this.primary;
		synchronized (holder.lock) {
			Iterator iterator = holder.providers.entrySet().iterator();
			while (iterator.hasNext()) {
				Map.Entry entry = (Map.Entry) iterator.next();
				String key = (String) entry.getKey();
				SavedStateProvider provider = (SavedStateProvider) entry.getValue();
				if (Check.areEqual(key, "androidx.lifecycle.internal.SavedStateHandlesProvider")) {
					return provider;
				}
			}
			return null;
		}
	}

	/**
	 * The compareAndSet on busy allows one file task per ClientSession, and a second caller gets
	 * EDITOR_BUSY. That check sits before the try, so the rejected caller does not clear the
	 * running task's flag. The channel is registered under taskId, and a duplicate id raises
	 * TASK_BUSY. Without a hub the TaskWrapper runs at once; with one it is registered with the
	 * hub's ProgressCallbacks. The finally block disconnects the channel, removes only this
	 * channel's mapping and clears busy.
	 */
	public Object runSftpTask(JSONObject jsonObject, SessionHub sessionHub, ComputeStep computeStep) throws IOException, NoSuchAlgorithmException, JSONException, TransferException, JSchException {
		String taskId;
		ComputeStep computeFunction = computeStep;
		ClientSession findSession = ((SshSessionManager) this.primary).findSession(jsonObject);
		findSession.ensureOpen();
		if (!findSession.busy.compareAndSet(false, true)) {
			ErrorReporter.fail("EDITOR_BUSY", "此连接有文件任务正在处理，请稍后。");
			return null;
		}
		DocumentRef channelRef = new DocumentRef();
		if (sessionHub != null) {
			taskId = (String) sessionHub.primary;
		} else {
			taskId = UUID.randomUUID().toString();
			taskId.getClass();
		}
		try {
			Session session = findSession.session;
			session.getClass();
			Channel openChannel = session.openChannel("sftp");
			openChannel.getClass();
			channelRef.value = (ChannelSftp) openChannel;
			if (!(findSession.operations.putIfAbsent(taskId, (ChannelSftp) channelRef.value) == null)) {
				throw new TransferException("TASK_BUSY", "任务编号已在运行。");
			}
			TaskWrapper taskNode = new TaskWrapper(findSession, channelRef, (byte) 3);
			if (sessionHub != null) {
				((StateListener) sessionHub.secondary).invoke();
			}
			if (sessionHub == null) {
				taskNode.invoke();
			} else {
				((ProgressCallbacks) sessionHub.tertiary).register(taskNode);
			}
			if (sessionHub != null) {
				((StateListener) sessionHub.secondary).invoke();
			}
			return computeFunction.apply(findSession, channelRef.value);
		} finally {
			if (((ChannelSftp) channelRef.value) != null) {
				((ChannelSftp) channelRef.value).disconnect();
			}
			if (((ChannelSftp) channelRef.value) != null) {
				// remove(key, value) leaves in place a channel that another task holds under the
				// same id, which matters in the TASK_BUSY case.
				findSession.operations.remove(taskId, (ChannelSftp) channelRef.value);
			}
			findSession.busy.set(false);
		}
	}

	public void loadAttributes(AttributeSet attrs, int resId) {
		int kind = this.kind;
		switch (kind) {
			// Kind 0 holds an AbsSeekBar: animation frames and progress layers are passed through
			// toRoundedDrawable.
			case 0:
				AbsSeekBar absSeekBar = (AbsSeekBar) this.primary;
				int defStyleAttr = resId;
				SessionHub tintTypedArray = SessionHub.fromStyledAttributes(
						absSeekBar.getContext(),
						attrs,
						drawableAttrs,
						defStyleAttr
				);
				Drawable cachedDrawable = tintTypedArray.getCachedDrawable(0);
				if (cachedDrawable != null) {
					if (cachedDrawable instanceof AnimationDrawable) {
						AnimationDrawable animationDrawable = (AnimationDrawable) cachedDrawable;
						int numberOfFrames = animationDrawable.getNumberOfFrames();
						AnimationDrawable roundedAnimation = new AnimationDrawable();
						roundedAnimation.setOneShot(animationDrawable.isOneShot());
						int i = 0;
						while (i < numberOfFrames) {
							Drawable roundedDrawable = toRoundedDrawable(
									animationDrawable.getFrame(i),
									true
							);
							// 10000 is the maximum drawable level, so a ClipDrawable frame is
							// shown in full rather than clipped away.
							roundedDrawable.setLevel(10000);
							roundedAnimation.addFrame(roundedDrawable, animationDrawable.getDuration(i));
							i++;
						}
						roundedAnimation.setLevel(10000);
						cachedDrawable = roundedAnimation;
					}
					absSeekBar.setIndeterminateDrawable(cachedDrawable);
				}
				Drawable cachedDrawable2 = tintTypedArray.getCachedDrawable(1);
				if (cachedDrawable2 != null) {
					absSeekBar.setProgressDrawable(toRoundedDrawable(cachedDrawable2, false));
				}
				tintTypedArray.recycleArray();
				break;
			default:
				// Any other kind holds an EditText. The boolean at index 14 of
				// AttrIds.EMOJI_EDIT_TEXT defaults to true when absent, and the array is recycled
				// even if reading it throws.
				EditText editText = (EditText) this.primary;
				TypedArray typedArray = editText.getContext()
						.obtainStyledAttributes(attrs, AttrIds.EMOJI_EDIT_TEXT, resId, 0);
				boolean emojiEnabled = true;
				try {
					if (typedArray.hasValue(14)) {
						emojiEnabled = typedArray.getBoolean(14, true);
					}
				} finally {
					typedArray.recycle();
				}
				setWatcherEnabled(emojiEnabled);
				return;
		}
	}

	/**
	 * Attaches the holder if needed, and may run only before the owner reaches STARTED and only
	 * once. The restored state is the sub-bundle under the registry key, or null when the key is
	 * missing or the bundle is null.
	 */
	public void performRestore(Bundle bundle) {
		SavedStateHolder holder = (SavedStateHolder) this.primary;
		ValueProvider lifecycle = holder.owner;
		if (!holder.attached) {
			holder.performAttach();
		}
		if (lifecycle.provide().currentState.compareTo(LifecycleState.STARTED) < 0) {
			if (!holder.restored) {
				holder.restoredState = (bundle == null || !bundle.containsKey("androidx.lifecycle.BundlableSavedStateRegistry.key")) ? null : Check.getBundle("androidx.lifecycle.BundlableSavedStateRegistry.key", bundle);
				holder.restored = true;
				return;
			}
			Require.error("SavedStateRegistry was already restored.");
			return;
		}
		ErrorReporter.failWithState(lifecycle.provide().currentState, "performRestore cannot be called when owner is ");
	}

	/**
	 * Unconsumed restored state is copied first and provider output is written afterwards, so a
	 * provider overrides an old entry with the same key. Example: restored {x} plus provider y
	 * gives {x, y}. Nothing is written when the result is empty.
	 */
	public void performSave(Bundle bundle) {
		SavedStateHolder holder = (SavedStateHolder) this.primary;
		String registryKey = "androidx.lifecycle.BundlableSavedStateRegistry.key";
		Bundle bundle2 = CollectionBase.bundleOf(Arrays.copyOf(new KeyValuePair[0], 0));
		Bundle restoredState = holder.restoredState;
		if (restoredState != null) {
			bundle2.putAll(restoredState);
		}
		synchronized (holder.lock) {
			for (Map.Entry entry : (Set<Map.Entry>) holder.providers.entrySet()) {
				String key = (String) entry.getKey();
				SavedStateProvider savedStateProvider = (SavedStateProvider) entry.getValue();
				Bundle saved = savedStateProvider.saveState();
				key.getClass();
				bundle2.putBundle(key, saved);
			}
		}
		if (!bundle2.isEmpty()) {
			bundle.putBundle(registryKey, bundle2);
		}
	}

	/**
	 * The duplicate check and the put both run under holder.lock, so two concurrent registrations
	 * of one key cannot both succeed.
	 */
	public void registerProvider(String key, SavedStateProvider savedStateProvider) {
		SavedStateHolder holder = (SavedStateHolder) this.primary;
		synchronized (holder.lock) {
			if (holder.providers.containsKey(key)) {
				throw new IllegalArgumentException("SavedStateProvider with the given key is already registered");
			}
			holder.providers.put(key, savedStateProvider);
		}
	}

	/**
	 * Works only while recreationAllowed is set. A holder built with the two-argument constructor,
	 * as the kind 17 constructor does for its inner holder, starts with a null secondary, so the
	 * RecreationRecord is created on the first call. The reflection call only confirms that a
	 * no-argument constructor exists before the class name is recorded.
	 */
	public void enableRecreation() {
		if (((SavedStateHolder) primary).recreationAllowed) {
			RecreationRecord current = (RecreationRecord) this.secondary;
			this.secondary = current == null ? new RecreationRecord(this) : current;
			try {
				RecreatableComponent.class.getDeclaredConstructor(new Class[0]);
				RecreationRecord recreationRecord = (RecreationRecord) secondary;
				if (recreationRecord != null) {
					recreationRecord.classNames.add(RecreatableComponent.class.getName());
					return;
				}
				return;
			} catch (NoSuchMethodException e) {
				StringBuilder append = new StringBuilder().append("Class ");
				throw new IllegalArgumentException(append
						.append(RecreatableComponent.class.getSimpleName())
						.append(" must have default constructor in order to be automatically recreated")
						.toString(), e);
			}
		}
		Require.error("Can not perform this action after onSaveInstanceState");
	}

	/**
	 * Does nothing when the state is unchanged. Otherwise a pending initCallback is removed from
	 * the registry under its write lock. When enabling, the existing text is processed against the
	 * registry's current load state.
	 */
	public void setWatcherEnabled(boolean newEnabled) {
		EmojiTextWatcher emojiTextWatcher = (EmojiTextWatcher) ((DispatchHolder) ((TaggedHolder) secondary).holder).secondary;
		if (emojiTextWatcher.enabled != newEnabled) {
			if (emojiTextWatcher.initCallback != null) {
				EmojiRegistry registry = EmojiRegistry.get();
				InitCallback initCallback = emojiTextWatcher.initCallback;
				registry.getClass();
				AppStorageUtils.requireNotNull(initCallback, "initCallback cannot be null");
				ReentrantReadWriteLock reentrantReadWriteLock = registry.lock;
				reentrantReadWriteLock.writeLock().lock();
				try {
					registry.callbacks.remove(initCallback);
				} finally {
					reentrantReadWriteLock.writeLock().unlock();
				}
			}
			emojiTextWatcher.enabled = newEnabled;
			if (newEnabled) {
				EmojiTextWatcher.processOnEnable(emojiTextWatcher.editText, EmojiRegistry.get().getLoadState());
			}
		}
	}

	/**
	 * LayerDrawables are rebuilt layer by layer, with clipping only on the progress and
	 * secondaryProgress layers. A BitmapDrawable becomes a rounded rectangle with radius 5 on each
	 * corner (eight floats, x and y per corner), whose bitmap repeats across and clamps down, and
	 * which keeps the original color filter. Any other drawable is returned unchanged. The first
	 * bitmap seen is kept in secondary.
	 */
	public Drawable toRoundedDrawable(Drawable drawable, boolean clip) {
		if (!(drawable instanceof LayerDrawable)) {
			if (drawable instanceof BitmapDrawable) {
				BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
				Bitmap bitmap = bitmapDrawable.getBitmap();
				if (this.secondary == null) {
					this.secondary = bitmap;
				}
				ShapeDrawable shape = new ShapeDrawable(
						new RoundRectShape(
								new float[]{5, 5, 5, 5, 5, 5, 5, 5},
								null,
								null
						)
				);
				Shader.TileMode tileX = Shader.TileMode.REPEAT;
				Shader.TileMode tileY = Shader.TileMode.CLAMP;
				shape.getPaint().setShader(new BitmapShader(bitmap, tileX, tileY));
				shape.getPaint().setColorFilter(bitmapDrawable.getPaint().getColorFilter());
				// Gravity 3 is Gravity.LEFT and orientation 1 is ClipDrawable.HORIZONTAL, so the
				// drawable's level reveals it from the left.
				return clip ? new ClipDrawable(shape, 3, 1) : shape;
			} else {
				return drawable;
			}
		} else {
			LayerDrawable layers = (LayerDrawable) drawable;
			Drawable[] rounded = new Drawable[layers.getNumberOfLayers()];
			for (int i = 0; i < rounded.length; i++) {
				int id = layers.getId(i);
				rounded[i] = toRoundedDrawable(
						layers.getDrawable(i),
						id == android.R.id.progress || id == android.R.id.secondaryProgress
				);
			}
			LayerDrawable layerDrawable2 = new LayerDrawable(rounded);
			// The copied layers need the original ids, gravity, sizes and insets, or the progress
			// layers would no longer be found by id or placed as before.
			for (int i2 = 0; i2 < rounded.length; i2++) {
				layerDrawable2.setId(i2, layers.getId(i2));
				layerDrawable2.setLayerGravity(i2, layers.getLayerGravity(i2));
				layerDrawable2.setLayerWidth(i2, layers.getLayerWidth(i2));
				layerDrawable2.setLayerHeight(i2, layers.getLayerHeight(i2));
				layerDrawable2.setLayerInsetLeft(i2, layers.getLayerInsetLeft(i2));
				layerDrawable2.setLayerInsetRight(i2, layers.getLayerInsetRight(i2));
				layerDrawable2.setLayerInsetTop(i2, layers.getLayerInsetTop(i2));
				layerDrawable2.setLayerInsetBottom(i2, layers.getLayerInsetBottom(i2));
				layerDrawable2.setLayerInsetStart(i2, layers.getLayerInsetStart(i2));
				layerDrawable2.setLayerInsetEnd(i2, layers.getLayerInsetEnd(i2));
			}
			return layerDrawable2;
		}
	}

	@Override
	public boolean filterText(CharSequence charSequence, int start, int end, GlyphMetadata emojiCheck) {
		// Glyphs with flag bit 4 get no span, and true is still returned so the scan goes on.
		if ((emojiCheck.flags & 4) > 0) {
			return true;
		}
		if (primary == null) {
			// Text that is not already Spannable is copied into a SpannableString before spans can
			// be set on it.
			primary = new EmojiSpannable(charSequence instanceof Spannable
					? (Spannable) charSequence
					: new SpannableString(charSequence));
		}
		((RemotePathUtil) secondary).getClass();
		EmojiSpan emojiSpan = new EmojiSpan(emojiCheck);
		((EmojiSpannable) primary).setSpan(emojiSpan, start, end, 33);
		return true;
	}

	/**
	 * A result of 0 posts the typeface callback; any other value posts a failure task carrying
	 * that code. Both go through the executor in secondary.
	 */
	public void onTypefaceResult(FontResult fontResult) {
		TaskExecutor taskExecutor = (TaskExecutor) secondary;
		CheckThrottle mted = (CheckThrottle) this.primary;
		int i = fontResult.result;
		if (i == 0) {
			taskExecutor.execute(new CallbackRunnable(mted, fontResult.typeface, (byte) 1));
		} else {
			taskExecutor.execute(new FontFailureTask(mted, i));
		}
	}

	/**
	 * The wrapped callback is told first. Then a pending popup show is cancelled, the action mode
	 * view fades to alpha 0 after any running fade is cancelled, and actionMode is cleared before
	 * the decor is refreshed.
	 */
	public void onDestroyActionMode(ActionModeBase actionModeBase) {
		CallDispatcher callDispatcher = (CallDispatcher) this.primary;
		((ActionMode.Callback) callDispatcher.executor)
				.onDestroyActionMode(callDispatcher.wrapperFor(actionModeBase));
		ActionBarDelegate actionBarDelegate = (ActionBarDelegate) this.secondary;
		if (actionBarDelegate.actionModePopup != null) {
			actionBarDelegate.window.getDecorView().removeCallbacks(actionBarDelegate.showActionModePopup);
		}
		if (actionBarDelegate.actionModeView != null) {
			ViewAnimation viewAnimation = actionBarDelegate.fadeAnim;
			if (viewAnimation != null) {
				viewAnimation.cancel();
			}
			ViewAnimation fadeOut = ViewHelper.animate(actionBarDelegate.actionModeView);
			fadeOut.alpha(0.0F);
			actionBarDelegate.fadeAnim = fadeOut;
			fadeOut.setListener(new ActionModeListener(
					this,
					(byte) 2
			));
		}
		actionBarDelegate.actionMode = null;
		ViewGroup viewGroup = actionBarDelegate.subDecor;
		ViewUpdater.refresh(viewGroup);
		actionBarDelegate.refreshState();
	}

	/**
	 * The MenuWrapper for each menu is cached in the dispatcher's CompactMap, so repeated prepares
	 * pass the callback the same wrapper object.
	 */
	public boolean onPrepareActionMode(ActionModeBase actionModeBase, Menu menu) {
		ViewGroup viewGroup = ((ActionBarDelegate) secondary).subDecor;
		ViewUpdater.refresh(viewGroup);
		CallDispatcher callDispatcher = (CallDispatcher) this.primary;
		ActionMode.Callback callback = (ActionMode.Callback) callDispatcher.executor;
		ActionModeWrapper actionMode = callDispatcher.wrapperFor(actionModeBase);
		CompactMap menuCache = (CompactMap) callDispatcher.queue;
		Menu wrapped = (Menu) menuCache.get(menu);
		if (wrapped == null) {
			wrapped = new MenuWrapper(
					(Context) callDispatcher.buffer,
					(ActionModeHost) menu
			);
			menuCache.put(menu, wrapped);
		}
		return callback.onPrepareActionMode(actionMode, wrapped);
	}

	public DispatchHolder(Object primary, Object secondary, byte kind) {
		this.kind = kind;
		this.primary = primary;
		this.secondary = secondary;
	}

	/**
	 * Editor host: secondary starts as an empty map of open edits, shared by openFile, saveFile
	 * and closeInstance.
	 */
	public DispatchHolder(SshSessionManager manager) {
		kind = 14;
		this.primary = manager;
		secondary = new ConcurrentHashMap<>();
	}

	/**
	 * The inner kind 16 holder has a null secondary, which enableRecreation fills on first use.
	 */
	public DispatchHolder(SavedStateHolder holder) {
		kind = 17;
		this.primary = holder;
		secondary = new DispatchHolder(holder, (byte) 16);
	}

	public DispatchHolder(Context context, WorkbenchStore source) {
		kind = 1;
		this.primary = source;
		// Mode 0 is Context.MODE_PRIVATE.
		secondary = context.getSharedPreferences("account-restriction-v1", 0);
	}

	public DispatchHolder(byte kind) {
		this.kind = kind;
		switch (kind) {
			case 19:
				primary = new ConcurrentHashMap<>();
				secondary = new ReferenceQueue<>();
				return;
			default: {
				// Math.min(64, 1000) is 64, so the adapter cache is built as Options(64, 4000).
				int min = Math.min(64, 1000);
				primary = new Options(min, 4000);
				secondary = new AtomicReference<>();
				return;
			}
		}
	}

	public DispatchHolder(Object primary, byte kind) {
		this.kind = kind;
		this.primary = primary;
	}

	public DispatchHolder(MethodNameSpec spec) {
		kind = 12;
		String methodName = spec.buildMethodName();
		String prefix = spec.withPrefix();
		primary = methodName;
		secondary = prefix;
	}

	public DispatchHolder(SocketConnection connection) {
		kind = 9;
		SocketTransport transport = connection.transport;
		primary = new SocketReader(connection, transport.getSocket().readStream(), -1L, true);
		this.secondary = new SocketWriter(connection, transport.getSocket().writeStream(), -1L, true);
	}

	/**
	 * The two lists are read in parallel up to colors.size(), so offsets needs at least that many
	 * elements and neither may hold nulls, which cannot be unboxed.
	 */
	public DispatchHolder(ArrayList colors, ArrayList offsets) {
		kind = 10;
		int size = colors.size();
		primary = new int[size];
		secondary = new float[size];
		for (int i = 0; i < size; i++) {
			((int[]) primary)[i] = (Integer) colors.get(i);
			((float[]) secondary)[i] = (Float) offsets.get(i);
		}
	}

	/**
	 * Two color stops at offsets 0 and 1.
	 */
	public DispatchHolder(int startColor, int endColor) {
		kind = 10;
		primary = new int[]{startColor, endColor};
		secondary = new float[]{0.0F, 1.0F};
	}

	/**
	 * Three color stops at offsets 0, 0.5 and 1.
	 */
	public DispatchHolder(int startColor, int centerColor, int endColor) {
		kind = 10;
		primary = new int[]{startColor, centerColor, endColor};
		secondary = new float[]{0.0F, 0.5F, 1.0F};
	}

	/**
	 * Both fields hold the same target.
	 */
	public DispatchHolder(CallbackTarget target) {
		kind = 4;
		this.secondary = target;
		primary = target;
	}

	/**
	 * onDestroyActionMode and onPrepareActionMode read the dispatcher from primary and the
	 * delegate from secondary.
	 */
	public DispatchHolder(ActionBarDelegate delegate, CallDispatcher dispatcher) {
		kind = 2;
		this.secondary = delegate;
		this.primary = dispatcher;
	}
}
