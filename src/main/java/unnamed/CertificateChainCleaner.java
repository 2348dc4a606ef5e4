package unnamed;

/**
 * okhttp's CertificateChainCleaner: the base of the helpers that reduce a server's certificate
 * chain to the path that ends at a trusted root.
 */
public abstract class CertificateChainCleaner {
}
