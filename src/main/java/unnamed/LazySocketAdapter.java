/*
 * Wraps a TlsSocketAdapter factory as an SslSocketHandler whose real handler is built lazily. The
 * first socket the factory matches produces a delegate. That delegate is cached and serves later
 * configure and getSelectedProtocol calls.
 */
package unnamed;

import java.io.EOFException;
import java.util.List;

import javax.net.ssl.SSLSocket;

public final class LazySocketAdapter implements SslSocketHandler {
   public final TlsSocketAdapter factory;
   public SslSocketHandler delegate;

   public LazySocketAdapter(TlsSocketAdapter factory) {
      this.factory = factory;
   }

   // Creates the delegate on first use, once the factory accepts a socket.
   public synchronized SslSocketHandler resolveDelegate(SSLSocket socket) throws NoSuchMethodException {
      // Once set, the delegate is returned for any later socket without checking the factory
      // again; until then a rejected socket leaves it null.
      if (this.delegate == null && this.factory.matchesSocket(socket)) {
         this.delegate = this.factory.getSocketAdapter(socket);
      }

      return this.delegate;
   }

   @Override
   public boolean matchesSocket(SSLSocket socket) {
      return this.factory.matchesSocket(socket);
   }

   @Override
   public void configure(SSLSocket socket, String hostname, List protocols, EchConfigSource options) throws EOFException, NoSuchMethodException {
      SslSocketHandler handler = this.resolveDelegate(socket);
      // With no delegate, configuration is skipped without error.
      if (handler != null) {
         handler.configure(socket, hostname, protocols, options);
      }

   }

   @Override
   public String getSelectedProtocol(SSLSocket socket) throws NoSuchMethodException {
      SslSocketHandler handler = this.resolveDelegate(socket);
      // With no delegate there is no protocol to report, so null is returned.
      return handler != null ? handler.getSelectedProtocol(socket) : null;
   }

   @Override
   public boolean isSupported() {
      return true;
   }
}
