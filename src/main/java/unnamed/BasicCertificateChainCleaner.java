package unnamed;

/**
 * okhttp's BasicCertificateChainCleaner: cleans chains with the trusted roots of a TrustRootIndex.
 */
public final class BasicCertificateChainCleaner extends CertificateChainCleaner {
    public final TrustRootFinder trustRootIndex;

    public BasicCertificateChainCleaner(TrustRootFinder trustRootIndex) {
        this.trustRootIndex = trustRootIndex;
    }
}
