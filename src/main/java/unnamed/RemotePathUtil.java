package unnamed;

import android.util.Log;

import app.sydator.android.RustWebView;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.SftpATTRS;
import com.jcraft.jsch.SftpException;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;
import java.util.regex.Pattern;

import javax.net.ssl.SSLSocket;

import org.chromium.support_lib_boundary.StaticsBoundaryInterface;
import org.chromium.support_lib_boundary.WebViewProviderBoundaryInterface;
import org.json.JSONObject;

public class RemotePathUtil implements SocketAdapter, TlsProvider, TlsSocketAdapter, ProfileSource, ProfileResultCallback {
	public static void checkAbsolutePath(String path, boolean allowRoot) {
		boolean valid = path.length() >= 1 && path.length() < 4097 && PathChecks.startsWith(path, '/') && !PathChecks.contains(path, '\u0000') && (allowRoot || !path.equals("/"));
		if (valid && !path.equals("/")) {
			List<String> parts = ByteArrays.drop(PathChecks.split(path, new char[]{'/'}, 6), 1);
			if (!parts.isEmpty()) {
				for (String part : parts) {
					if (!(part.length() == 0) && !part.equals(".") && !part.equals("..")) {
					} else {
						valid = false;
						break;
					}
				}
			}
		}
		if (valid) {
		} else {
			ErrorReporter.fail("FILE_TARGET", "请选择明确的绝对路径，不能修改根目录或含跳转的路径。");
		}
	}

	public static void checkFileName(String name) {
		boolean valid = name.length() >= 1 && name.length() < 241 && !name.equals(".") && !name.equals("..") && !Pattern.compile("[/\\\\\\x00-\\x1f\\x7f]").matcher(name).find();
		if (valid) {
		} else {
			ErrorReporter.fail("FILE_NAME", "名称不能含路径分隔符或控制字符。");
		}
	}

	public static boolean exists(ChannelSftp sftp, String path) throws SftpException {
		try {
			sftp.lstat(escapeGlob(path));
			return true;
		} catch (SftpException e) {
			if (e.id == 2) {
				return false;
			}
			throw e;
		}
	}
	public static void checkNotExists(ChannelSftp sftp, String path) throws SftpException {
		if (exists(sftp, path)) {
			ErrorReporter.fail("FILE_EXISTS", "目标已有同名项目，请更换名称；原项目未覆盖。");
		}
	}
	// 关闭 posix-rename 扩展，重命名时不覆盖已存在的同名目标
	public static void disablePosixRename(ChannelSftp sftp) {
		try {
			Field field = ChannelSftp.class.getDeclaredField("extension_posix_rename");
			field.setAccessible(true);
			field.setBoolean(sftp, false);
		} catch (Exception unused) {
			ErrorReporter.fail("SFTP_RENAME_UNAVAILABLE", "当前 SFTP 组件无法保证不覆盖同名目标，已停止操作。");
		}
	}

	public static String joinPath(String parent, String child) {
		StringBuilder builder = new StringBuilder(parent.equals("/") ? "" : parent).append('/');
		checkFileName(child);
		String absolutePath = builder.append(child).toString();
		checkAbsolutePath(absolutePath, false);
		return absolutePath;
	}

	public static String resolveDirectory(ChannelSftp sftp, String path) throws SftpException {
		checkAbsolutePath(path, true);
		String realpath = sftp.realpath(path);
		if (Check.areEqual(realpath, path)) {
			SftpATTRS resolvedAttrs = sftp.lstat(escapeGlob(path));
			if (!resolvedAttrs.isDir() || resolvedAttrs.isLink()) {
				ErrorReporter.fail("FILE_CHANGED", "目录已改变，请重新选择。");
				return null;
			} else {
				return realpath;
			}
		} else {
			ErrorReporter.fail("FILE_CHANGED", "目录指向已改变，请刷新后重新选择。");
			return null;
		}
	}

	public static String normalizeDirPath(String path) {
		String parent = PathChecks.parentOf(path, path);
		return parent.length() == 0 ? "/" : parent;
	}

	public static void checkSizeAndKind(SftpATTRS attrs) {
		checkPermissionFlags(attrs);
		if ((attrs.getFlags() & 9) == 9) {
			if (attrs.getSize() >= 0) {
			} else {
				ErrorReporter.fail("FILE_METADATA", "服务器返回的文件大小无效，请先核实。");
				return;
			}
		} else {
			ErrorReporter.fail("FILE_METADATA", "服务器未提供完整的文件大小或时间，操作已停止，请先核实。");
			return;
		}
		if (attrs.isReg() && !attrs.isLink()) {
		} else {
			ErrorReporter.fail("FILE_KIND", "目标必须是普通文件，未覆盖目录或链接。");
		}
	}

	public static void checkPermissionFlags(SftpATTRS attrs) {
		if ((attrs.getFlags() & 6) == 6) {
		} else {
			ErrorReporter.fail("FILE_METADATA", "服务器未提供完整的文件权限或所有者，操作已停止，请先核实。");
		}
	}

	public static String fingerprint(SftpATTRS attrs) {
		checkSizeAndKind(attrs);
		return attrs.getSize() + ":" + attrs.getMTime() + ":" + attrs.getPermissions() + ":" + attrs.getUId() + ":" + attrs.getGId();
	}


	public static boolean isPlainFile(SftpATTRS attrs) {
		return (attrs.getFlags() & 4) != 0 && attrs.isReg() && !attrs.isLink() && (attrs.getPermissions() & 4095) == 384;
	}


	public static boolean isPlainDirectory(SftpATTRS attrs) {
		return (attrs.getFlags() & 4) != 0 && attrs.isDir() && !attrs.isLink() && (attrs.getPermissions() & 4095) == 448;
	}


	public static SftpATTRS statUnchanged(ChannelSftp sftp, String path, JSONObject expected) throws SftpException {
		return statIfMatches(sftp, path, expected, false);
	}

	public static SftpATTRS statIfMatches(ChannelSftp sftp, String path, JSONObject expected, boolean allowPartialSize) throws SftpException {
		checkAbsolutePath(path, false);
		resolveDirectory(sftp, normalizeDirPath(path));
		SftpATTRS stat = sftp.lstat(escapeGlob(path));
		JSONObject metadataJson = toMetadataJson(stat);
		if (sameMetadata(metadataJson, expected, allowPartialSize)) {
			return stat;
		}
		ErrorReporter.fail("FILE_CHANGED", "文件或目录已改变，请刷新后重新选择；未自动重试。");
		return null;
	}


	public static boolean sameMetadata(JSONObject actual, JSONObject expected, boolean ignoreDirectorySize) {
		if (!Check.areEqual(actual.optString("kind"), expected.optString("kind")) || actual.optInt("mode") != expected.optInt("mode")) {
			return false;
		}
		if (ignoreDirectorySize && Check.areEqual(actual.optString("kind"), "directory")) {
			return true;
		}
		return actual.optLong("size") == expected.optLong("size") && actual.optLong("modified") == expected.optLong("modified");
	}


	public static JSONObject readLinkInfo(ChannelSftp sftp, String path) throws SftpException {
		String escaped = escapeGlob(path);
		if (sftp.lstat(escaped).isLink()) {
			String readlink = sftp.readlink(escaped);
			String realpath = sftp.realpath(path);
			SftpATTRS lstat = sftp.lstat(escapeGlob(realpath));
			if (sftp.lstat(escaped).isLink() && Check.areEqual(sftp.readlink(escaped), readlink)) {
				return SyncUtils.buildJsonObject(new KeyValuePair("target", readlink), new KeyValuePair("resolved", realpath), new KeyValuePair("kind", lstat.isDir() ? "directory" : lstat.isReg() ? "file" : "other"));
			}
			ErrorReporter.fail("LINK_CHANGED", "链接在检查期间发生变化，请刷新后重试。");
			return null;
		}
		ErrorReporter.fail("LINK_CHANGED", "此项目不再是符号链接，请刷新目录。");
		return null;
	}


	public static void checkAllowedFormat(SftpATTRS attrs, int mode, boolean directory) {
		if (mode >= 0 && mode < 512 && (attrs.getFlags() & 4) != 0 && !attrs.isLink() && (directory ? attrs.isDir() : attrs.isReg()) && (attrs.getPermissions() & 4095) == mode) {
		} else {
			ErrorReporter.fail("TRANSFER_PERMISSIONS", "服务器未保留复制项目的权限，未提交目标。");
		}
	}



	public static String hashFile(ChannelSftp sftp, String path, long size, StateListener stateListener, Function function) throws IOException, NoSuchAlgorithmException, SftpException {
		stateListener.invoke();
		if (size >= 0) {
			InputStream inputStream = sftp.get(escapeGlob(path));
			String hash;
			try {
				hash = StreamUtils.hash(inputStream, size, stateListener, function);
			} catch (Throwable e) {
				Check.closeFinally(inputStream, e);
				throw e;
			}
			inputStream.close();
			return hash;
		} else {
			ErrorReporter.fail("FILE_METADATA", "服务器返回的文件大小无效，请先核实。");
			return null;
		}
	}
	public static long sizeIfUnchanged(String expectedFingerprint, SftpATTRS attrs) {
		if (fingerprint(attrs).equals(expectedFingerprint)) {
			return attrs.getSize();
		}
		ErrorReporter.fail("FILE_CONFLICT", "文件属性已变化，请先核实后重试。");
		return 0;
	}


	public static byte[] readFileBytes(ChannelSftp sftp, String path, StateListener stateListener) throws IOException, SftpException {
		stateListener.invoke();
		InputStream inputStream = sftp.get(escapeGlob(path));
		byte[] bytes;
		try {
			bytes = StreamUtils.readAll(inputStream, stateListener);
		} catch (Throwable e) {
			Check.closeFinally(inputStream, e);
			throw e;
		}
		inputStream.close();
		return bytes;
	}

	public static String escapeGlob(String path) {
		return StringOps.replace(StringOps.replace(StringOps.replace(path, "\\", "\\\\"), "*", "\\*"), "?", "\\?");
	}
	public static void restorePermissions(ChannelSftp sftp, String path, SftpATTRS attrs) throws SftpException {
		String escaped = escapeGlob(path);
		checkSizeAndKind(attrs);
		SftpATTRS lstat = sftp.lstat(escaped);
		checkSizeAndKind(lstat);
		if (lstat.getUId() != attrs.getUId()) {
			sftp.chown(attrs.getUId(), escaped);
		}
		if (lstat.getGId() != attrs.getGId()) {
			sftp.chgrp(attrs.getGId(), escaped);
		}
		sftp.chmod(attrs.getPermissions() & 4095, escaped);
		SftpATTRS lstat2 = sftp.lstat(escaped);
		checkSizeAndKind(lstat2);
		if (lstat2.getUId() == attrs.getUId() && lstat2.getGId() == attrs.getGId() && (lstat2.getPermissions() & 4095) == (attrs.getPermissions() & 4095)) {
		} else {
			ErrorReporter.fail("TRANSFER_PERMISSIONS", "无法保留原文件权限或所有者，原文件未改动。");
		}
	}
	public static JSONObject toMetadataJson(SftpATTRS attrs) {
		if ((attrs.getFlags() & 13) == 13 && attrs.getSize() >= 0) {
			KeyValuePair[] pairs = new KeyValuePair[4];
			pairs[0] = new KeyValuePair("kind", attrs.isLink() ? "link" : attrs.isDir() ? "directory" : attrs.isReg() ? "file" : "other");
			pairs[1] = new KeyValuePair("size", attrs.getSize());
			pairs[2] = new KeyValuePair("modified", (long) attrs.getMTime());
			pairs[3] = new KeyValuePair("mode", attrs.getPermissions());
			return SyncUtils.buildJsonObject(pairs);
		}
		ErrorReporter.fail("FILE_METADATA", "服务器未提供完整有效的文件属性，操作已停止，请先核实。");
		return null;
	}

	public static final RemotePathUtil TAG_ONE = new RemotePathUtil((byte) 1);
	public static final RemotePathUtil TAG_TWO = new RemotePathUtil((byte) 2);
	public static final RemotePathUtil TAG_THREE = new RemotePathUtil((byte) 3);
	public static final RemotePathUtil TAG_FOUR = new RemotePathUtil((byte) 4);

	public static final RemotePathUtil TAG_SIX = new RemotePathUtil((byte) 6);
	public static final RemotePathUtil TAG_SEVEN = new RemotePathUtil((byte) 7);
	public static final RemotePathUtil TAG_NINE = new RemotePathUtil((byte) 9);
	public static final String[] EMPTY_STRINGS = new String[0];
	public final byte tag;
	public RemotePathUtil(byte tag) {
		this.tag = tag;
	}

	private final void doNothing() {}

	private final void ignoreResult(int code, Object data) {}

	/**
	 * 由字符串的 UTF-8 字节创建 EchConfigSource，并保存原字符串
	 */
	public static EchConfigSource encodeUtf8(String text) {
		EchConfigSource bs = new EchConfigSource(Objects.requireNonNull(text.getBytes(Charsets.UTF_8)));
		bs.utf8 = text;
		return bs;
	}
	public static EchConfigSource hexDecode(String hex) {
		if (hex.length() % 2 != 0) {
			Require.fail("Unexpected hex string: ".concat(hex));
			return null;
		}
		int length = hex.length() / 2;
		byte[] arr = new byte[length];

		for (int i = 0; i < length; i++) {
			int high = JsonMerger.hexDigit(hex.charAt(i * 2)) << 4;
			int low  = JsonMerger.hexDigit(hex.charAt(i * 2 + 1));
			arr[i] = (byte) (high + low);
		}
		return new EchConfigSource(arr);
	}
	/**
	 * 从原始字节数组构造 EchConfigSource（拷贝）
	 */
	public static EchConfigSource fromBytes(byte[] data) {
		EchConfigSource empty = EchConfigSource.EMPTY;
		AppUtils.checkOffsetAndCount(data.length, 0L, data.length);
		return new EchConfigSource(ArrayUtils.copyOfRange(data, 0, data.length));
	}

	public static CipherSuite createCipherSuite(String javaName) {
		CipherSuite cipherSuite = new CipherSuite(javaName);
		CipherSuite.INSTANCES.put(javaName, cipherSuite);
		return cipherSuite;
	}
	// =============== ALPN：生成 TLS exts ===============

	public static byte[] encodeProtocols(List protocols) throws EOFException {
		Buffer out = new Buffer();
		for (String protocol : toProtocolNames(protocols)) {
			out.writeByte(protocol.length()); // Length prefix.
			out.writeUtf8(protocol);
		}
		return out.readByteArray(out.size);
	}

	public static ArrayList<String> toProtocolNames(List protocols) {
		List selected = new ArrayList();
		for (Object protocol : protocols) {
			if (protocol == Protocol.HTTP_1_0 )continue; // Drop HTTP_1_0.

			selected.add(protocol);
		}

		ArrayList<String> result = new ArrayList<>(CollectionSizing.sizeOf(selected));
		for (Object protocol : selected) {
			result.add(((Protocol) protocol).protocol);
		}
		return result;
	}


	public static Protocol parseProtocol(String protocolString) {
		if (protocolString.equals("http/1.0")) return Protocol.HTTP_1_0;
		if (protocolString.equals("http/1.1")) return Protocol.HTTP_1_1;
		if (protocolString.equals("h2_prior_knowledge")) return Protocol.H2_PRIOR_KNOWLEDGE;
		if (protocolString.equals("h2")) return Protocol.HTTP_2;
		if (protocolString.equals("spdy/3.1")) return Protocol.SPDY_3;
		if (protocolString.equals("quic")) return Protocol.QUIC;
		if (PathChecks.startsWith(protocolString, "h3",false)) return Protocol.HTTP_3;
		ArgumentChecks.invalidValue("Unexpected protocol: ".concat(protocolString)); return null;
	}
	@Override public String[] getNoProtocols() {
		return EMPTY_STRINGS;
	}
	@Override public void onConfigChanged(ActionModeHost host, boolean value) {}


	@Override public boolean matchesSocket(SSLSocket sslSocket) {
		return PathChecks.startsWith(sslSocket.getClass().getName(), "com.google.android.gms.org.conscrypt.",false);
	}
	@Override public SslSocketHandler getSocketAdapter(SSLSocket sslSocket) throws NoSuchMethodException {
		Class<?> clazz = sslSocket.getClass();
		Class<?> openSSLSocketImpl = clazz;
		while (!(openSSLSocketImpl.getSimpleName().equals("OpenSSLSocketImpl"))) {
			openSSLSocketImpl = openSSLSocketImpl.getSuperclass();
			if (openSSLSocketImpl == null) {
				throw new AssertionError("No OpenSSLSocketImpl superclass of socket of type " + clazz);
			}
		}
		return new BaseConstructorAccess(openSSLSocketImpl);
	}
	@Override public boolean isSupported(ActionModeHost host) {
		return false;
	}
	@Override public WebViewProviderBoundaryInterface getWebViewProvider(RustWebView webView) {
		throw new UnsupportedOperationException("This should never happen, if this method was called it means we're trying to reach into WebView APK code on an incompatible device. " +
				"This most likely means the current method is being called too early, or is being called on start-up rather than lazily");
	}
	@Override public StaticsBoundaryInterface getStatics() {
		throw new UnsupportedOperationException("This should never happen, if this method was called it means we're trying to reach into WebView APK code on an incompatible device. " +
				"This most likely means the current method is being called too early, or is being called on start-up rather than lazily");
	}
	@Override public void logDiagnostic() {
		switch (this.tag) {
			case 25:
				return;
			default:
				Log.d("ProfileInstaller", "DIAGNOSTIC_PROFILE_IS_COMPRESSED");
		}
	}
	@Override public void logResult(int resultCode, Object errorObject) {
		switch (this.tag) {
			case 25:
				return;
			default:
				String resultMessage = "";
				switch (resultCode) {
					case 1:
						resultMessage = "RESULT_INSTALL_SUCCESS";
						break;
					case 2:
						resultMessage = "RESULT_ALREADY_INSTALLED";
						break;
					case 3:
						resultMessage = "RESULT_UNSUPPORTED_ART_VERSION";
						break;
					case 4:
						resultMessage = "RESULT_NOT_WRITABLE";
						break;
					case 5:
						resultMessage = "RESULT_DESIRED_FORMAT_UNSUPPORTED";
						break;
					case 6:
						resultMessage = "RESULT_BASELINE_PROFILE_NOT_FOUND";
						break;
					case 7:
						resultMessage = "RESULT_IO_EXCEPTION";
						break;
					case 8:
						resultMessage = "RESULT_PARSE_EXCEPTION";
						break;
					case 10:
						resultMessage = "RESULT_INSTALL_SKIP_FILE_SUCCESS";
						break;
					case 11:
						resultMessage = "RESULT_DELETE_SKIP_FILE_SUCCESS";
						break;
				}
				if (resultCode == 6 || resultCode == 7 || resultCode == 8) {
					Log.e("ProfileInstaller", resultMessage, (Throwable) errorObject);
				} else {
					Log.d("ProfileInstaller", resultMessage);
				}
		}
	}
	@Override public String toString() {
		switch (tag) {
			case 4:
				return "{}";
			default:
				return super.toString();
		}
	}
	public synchronized CipherSuite lookupProtocol(String name) {
		LinkedHashMap map = CipherSuite.INSTANCES;
		CipherSuite cipherSuite = (CipherSuite) map.get(name);
		if (cipherSuite == null) {
			// Try the same suite under the other TLS_/SSL_ prefix.
			String alternateName = name;
			if (PathChecks.startsWith(name, "TLS_", false)) {
				alternateName = "SSL_".concat(name.substring(4));
			} else if (PathChecks.startsWith(name, "SSL_", false)) {
				alternateName = "TLS_".concat(name.substring(4));
			}
			cipherSuite = (CipherSuite) map.get(alternateName);
			if (cipherSuite == null) {
				cipherSuite = new CipherSuite(name);
			}
			map.put(name, cipherSuite);
		}
		return cipherSuite;
	}
}
