/*
 * Adapts Android's SSLSockets support to SslSocketHandler, choosing behaviour by variant. Variant
 * 0 targets API 29 or later. The other variant targets API 37 or later and also applies an ECH
 * config list. configure sets the ALPN list before the handshake, and getSelectedProtocol reads
 * the negotiated protocol afterwards.
 */
package unnamed;

import android.net.ssl.EchConfigList;
import android.net.ssl.InvalidEchDataException;
import android.net.ssl.SSLSockets;
import android.os.Build;

import java.io.IOException;
import java.util.List;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;

public final class PlatformSocketAdapter implements SslSocketHandler {
	/**
	 * 0 selects the API 29 behaviour; any other value selects the API 37 behaviour with ECH.
	 */
	public final byte variant;

	@Override
	public final String getSelectedProtocol(SSLSocket socket) {
		var variant = this.variant;
		switch (variant) {
			case 0: {
				String applicationProtocol = null;
				try {
					applicationProtocol = socket.getApplicationProtocol();
					// An empty protocol string is treated as null, meaning nothing was negotiated.
					return (applicationProtocol == null || applicationProtocol.equals("")) ? null : applicationProtocol;
				} catch (UnsupportedOperationException e) {
					// Not supported by this socket: no protocol.
					return applicationProtocol;
				}
			}
			default: {
				// Unlike variant 0, this path does not catch UnsupportedOperationException.
				String applicationProtocol = socket.getApplicationProtocol();
				return (applicationProtocol == null || applicationProtocol.equals("")) ? null : applicationProtocol;
			}
		}
	}

	@Override
	public final boolean matchesSocket(SSLSocket socket) {
		var variant = this.variant;
		switch (variant) {
			case 0:
				// Both variants use the same support check.
				return SSLSockets.isSupportedSocket(socket);
			default: {
				return SSLSockets.isSupportedSocket(socket);
			}
		}
	}

	@Override
	public final void configure(SSLSocket socket, String host, List protocols, EchConfigSource echConfig) {
		try {
			var variant = this.variant;
			switch (variant) {
				case 0: {
					try {
						SslSupport.prepareSocket(socket);
						SSLParameters sslParameters;
						try {
							sslParameters = socket.getSSLParameters();
						} catch (IllegalArgumentException e) {
							throw new IOException("Android internal error", e);
						}
						Defaults defaults = Defaults.INSTANCE;
						sslParameters.setApplicationProtocols(RemotePathUtil.toProtocolNames(protocols).toArray(new String[0]));
						socket.setSSLParameters(sslParameters);
						return;
					} catch (IllegalArgumentException e) {
						throw new IOException("Android internal error", e);
					}
				}
				default: {
					SslSupport.prepareSocket(socket);
					SSLParameters sslParameters;
					try {
						sslParameters = socket.getSSLParameters();
					} catch (IllegalArgumentException e) {
						throw new IOException("Android internal error", e);
					}
					Defaults defaults = Defaults.INSTANCE;
					sslParameters.setApplicationProtocols(RemotePathUtil.toProtocolNames(protocols).toArray(new String[0]));
					socket.setSSLParameters(sslParameters);
					// ECH is applied only when both a host and a config are given.
					if (host == null || echConfig == null) {
						return;
					}
					EchConfigList echConfigList = null;
					try {
						// Invalid ECH bytes leave echConfigList null, so the connection goes ahead
						// without ECH.
						echConfigList = EchConfigList.fromBytes(echConfig.toByteArray());
					} catch (InvalidEchDataException e) {
						// Invalid ECH data: continue without ECH.
					}
					if (echConfigList != null) {
						SslSupport.setEchConfigList(socket, echConfigList);
					}
					return;
				}
			}
		} catch (Throwable thrown) {
			throw sneakyThrow(thrown);
		}
	}

	// Variant 0 needs API 29 or later, the other variant API 37 or later.
	@Override
	public final boolean isSupported() {
		var variant = this.variant;
		switch (variant) {
			case 0: {
				Defaults defaults = Defaults.INSTANCE;
				if (Build.VERSION.SDK_INT >= 29) {
					return true;
				}
				return false;
			}
			default: {
				Defaults defaults = Defaults.INSTANCE;
				if (Build.VERSION.SDK_INT < 37) return false;
				return true;
			}
		}
	}

	public PlatformSocketAdapter(byte variant) {
		this.variant = variant;
	}

	// Rethrows any throwable without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
